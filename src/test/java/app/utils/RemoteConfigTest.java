/*
 * Checks RemoteConfig against a config served by the stub server from a per-test copy of the stub
 * data, in which given text pairs are replaced before each fetch. fetch starts the server on its
 * first call, rewrites the copy, calls requestConfig and waits for one more fetch log line, so
 * later answers come from the newest config. The first test reads the switches, weighted picks,
 * alert text and ids of one edited config. The second checks that a later fetch replaces an
 * earlier one and that the ad switches go off when one channel entry is removed or altered.
 */
package app.utils;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import mf.xs.xsgm.TestEnv;
import stubserver.StubServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The operating config fetched from the stub server (a copy, edited per fetch) drives RemoteConfig's answers. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File dir;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the config with the edits (pairs: old, new) and fetches it once more, in the same process. */
    private RemoteConfig fetch(String... edits) throws Exception {
        // The server and its folder are created once per test; later fetches only rewrite the
        // files in that same folder, which the running server serves.
        if (server == null) {
            dir = tmp.newFolder();
            server = TestEnv.start(dir);
        }
        TestEnv.copyData(dir, edits);
        // The count is taken before the request, so the wait needs a new log line rather than one
        // left by an earlier fetch in the same test.
        long before = fetches();
        RemoteConfig.getInstance().requestConfig();
        TestEnv.await(() -> fetches() > before);
        return RemoteConfig.getInstance();
    }

    private static long fetches() {
        // The test takes each line under this tag that starts with "bottom data:" as one completed
        // fetch.
        return ShadowLog.getLogsForTag("1111").stream().filter(l -> l.msg.startsWith("bottom data:")).count();
    }

    @Test
    public void fetchedConfigDrivesSwitchesPicksAndChecks() throws Exception {
        // Turns kbookbanner and ShareBtn to 0, sets the audit flag to "1", and sets the weights to
        // screen [0, 10] and bookcover [0, 0, 10]. Only one slot then has weight, so pickScreenAd
        // must return 1 and pickBookCoverAd 2.
        RemoteConfig config = fetch("\"kbookbanner\": 1", "\"kbookbanner\": 0", "\"ShareBtn\": 1", "\"ShareBtn\": 0",
                "\"开启任阅审核\": \"0\"", "\"开启任阅审核\": \"1\"",
                "\"screen\": [5, 5]", "\"screen\": [0, 10]", "\"bookcover\": [4, 3, 3]", "\"bookcover\": [0, 0, 10]");
        PrefsHelper prefs = PrefsHelper.getInstance();
        // With APP_OPEN_DAY_OK false the shelf ad and reward video read false; once it is true
        // they follow the config.
        prefs.putBoolean("APP_OPEN_DAY_OK", false);
        assertEquals(asList(false, false), asList(config.isBookShelfAdOn(), config.isRewardVideoOpen()));
        prefs.putBoolean("APP_OPEN_DAY_OK", true);
        assertEquals(asList(true, false, true, true), asList(config.isBookShelfAdOn(), config.isBookBannerAdOn(),
                config.isRewardVideoOpen(), config.isBookDetailAdOn()));
        // Fifty draws make it very likely that any stray weight on another slot would show up.
        for (int i = 0; i < 50; i++) {
            assertEquals(asList(1, 2), asList(config.pickScreenAd(), config.pickBookCoverAd()));
        }
        assertTrue(config.isAlertChannelOn() && config.hasValidAlertConfig());
        // getAlertText returns the whole pipe-separated entry and getFirstAlertChannel its first
        // field.
        assertEquals(asList("XiaoMiMarket|新版本已上线|前往应用市场更新即可体验", "XiaoMiMarket"),
                asList(config.getAlertText(), config.getFirstAlertChannel()));
        assertEquals(asList(true, false), asList(config.isAuditXiaoMi(), config.isShareBtnOn()));
        assertEquals(asList("1100000001", "2000000001", "1100000002", "3000000002"), asList(config.getGdtAppId(),
                config.getGdtNativeAdId(), config.getGdtId(), config.getGdtBookCoverKey()));
    }

    /** The last fetched config is the one that counts: the same one twice, then one without the channel. */
    @Test
    public void lastFetchedConfigCountsAndChannelWithoutVersion10TurnsTheAdsOff() throws Exception {
        // The same config is fetched twice; after the second fetch the answers must still be
        // right. Weights [3, 3, 3] allow only picks 0, 1 or 2, which is checked over 300 draws.
        fetch("\"screen\": [5, 5]", "\"screen\": [3, 3, 3]");
        RemoteConfig config = fetch("\"screen\": [5, 5]", "\"screen\": [3, 3, 3]");
        PrefsHelper.getInstance().putBoolean("APP_OPEN_DAY_OK", true);
        assertTrue(config.isBookShelfAdOn());
        for (int i = 0; i < 300; i++) {
            assertTrue(config.pickScreenAd() < 3);
        }
        // Deletes one channel/version object together with its trailing comma so the list stays
        // valid, and sets kbookdetail to 0 and bookcover to [10, 0, 0]. The config reference from
        // before is read again, so its answers must change in place.
        fetch("{\"channel\": \"XiaoMiMarket\", \"version\": \"1.0|1.1\"}, ", "",
                "\"kbookdetail\": 1", "\"kbookdetail\": 0", "\"bookcover\": [4, 3, 3]", "\"bookcover\": [10, 0, 0]");
        assertEquals(asList(false, false, false, false, false), asList(config.isBookShelfAdOn(),
                config.isBookBannerAdOn(), config.isRewardVideoOpen(), config.isBookDetailAdOn(), config.isAlertChannelOn()));
        assertEquals(asList(false, true), asList(config.isAuditXiaoMi(), config.isShareBtnOn()));
        for (int i = 0; i < 50; i++) {
            assertEquals(0, config.pickBookCoverAd());
        }
        // copyData always starts from the original stub data, so the entry deleted before is back
        // here with its version list narrowed to 1.1, and the shelf ad still reads off.
        fetch("\"version\": \"1.0|1.1\"", "\"version\": \"1.1\"");
        assertFalse(config.isBookShelfAdOn());
    }
}
