package app.utils;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import mf.xs.xsgm.TestEnv;
import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The operating config fetched from the stub server (a copy, edited per test) drives RemoteConfig's answers. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves config.json with the edits (pairs: old, new) and fetches it once. */
    private RemoteConfig fetch(String... edits) throws Exception {
        String json = new String(Files.readAllBytes(new File(TestEnv.DATA, "config.json").toPath()), UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(edits[i], json.contains(edits[i]));
            json = json.replace(edits[i], edits[i + 1]);
        }
        File dir = tmp.newFolder();
        Files.write(new File(dir, "config.json").toPath(), json.getBytes(UTF_8));
        server = TestEnv.start(dir);
        RemoteConfig config = RemoteConfig.getInstance();
        config.requestConfig();
        TestEnv.await(() -> ShadowLog.getLogsForTag("1111").stream().anyMatch(l -> l.msg.startsWith("bottom data:")));
        return config;
    }

    @Test
    public void fetchedConfigDrivesSwitchesPicksAndChecks() throws Exception {
        RemoteConfig config = fetch("\"kbookbanner\": 1", "\"kbookbanner\": 0", "\"ShareBtn\": 1", "\"ShareBtn\": 0",
                "\"开启任阅审核\": \"0\"", "\"开启任阅审核\": \"1\"",
                "\"screen\": [5, 5]", "\"screen\": [0, 10]", "\"bookcover\": [4, 3, 3]", "\"bookcover\": [0, 0, 10]");
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.putBoolean("APP_OPEN_DAY_OK", false);
        assertEquals(asList(false, false), asList(config.isBookShelfAdOn(), config.isRewardVideoOpen()));
        prefs.putBoolean("APP_OPEN_DAY_OK", true);
        assertEquals(asList(true, false, true, true), asList(config.isBookShelfAdOn(), config.isBookBannerAdOn(),
                config.isRewardVideoOpen(), config.isBookDetailAdOn()));
        for (int i = 0; i < 50; i++) {
            assertEquals(asList(1, 2), asList(config.pickScreenAd(), config.pickBookCoverAd()));
        }
        assertTrue(config.isAlertChannelOn() && config.hasValidAlertConfig());
        assertEquals(asList("XiaoMiMarket|新版本已上线|前往应用市场更新即可体验", "XiaoMiMarket"),
                asList(config.getAlertText(), config.getFirstAlertChannel()));
        assertEquals(asList(true, false), asList(config.isAuditXiaoMi(), config.isShareBtnOn()));
        assertEquals(asList("1100000001", "2000000001", "1100000002", "3000000002"), asList(config.getGdtAppId(),
                config.getGdtNativeAdId(), config.getGdtId(), config.getGdtBookCoverKey()));
    }

    @Test
    public void channelWithoutVersion10AndSlotOffTurnTheAdsOff() throws Exception {
        RemoteConfig config = fetch("\"version\": \"1.0|1.1\"", "\"version\": \"1.1\"",
                "\"kbookdetail\": 1", "\"kbookdetail\": 0");
        PrefsHelper.getInstance().putBoolean("APP_OPEN_DAY_OK", true);
        assertEquals(asList(false, false, false, false, false), asList(config.isBookShelfAdOn(),
                config.isBookBannerAdOn(), config.isRewardVideoOpen(), config.isBookDetailAdOn(), config.isAlertChannelOn()));
        assertEquals(asList(false, true), asList(config.isAuditXiaoMi(), config.isShareBtnOn()));
    }
}
