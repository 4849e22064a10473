/*
 * Runs the prompt flow end to end. Starting MainActivity or WidgeActivity leads, after twelve
 * seconds, to an intent for RegulateActivity carrying the prompt text, the package and the served
 * time; a repeat start under the same time starts none. The test taps RegulateActivity's cancel
 * and confirm rows and checks the saved preferences, the toasts and the analytics lines. Changing
 * the time in the served data makes both entry points prompt again. Three waits of at least 12 s
 * each, one extended by 3 s, make the test take at least 39 s.
 */
package dornebex.example.mylibrary;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dornebex.example.mylibrary.util.SharedPrefUtils;
import mf.xs.xsgm.TestEnv;
import mf.xs.xsgm.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prompt library as the app joins it: MainActivity (InitDialog) and WidgeActivity open RegulateActivity
 * 12 s after they start (a real wait), once per server time; its two rows record the state and report.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptLibraryTest {

    private static final String DETAIL = "新版本已上线，阅读更流畅。前往应用市场更新吧！";
    private static final String TIME = "2026-12-01 10:00:00";
    /**
     * The test expects no new prompt while the served time matches the one already saved, and a
     * prompt once it changes to NEWER.
     */
    private static final String NEWER = "2026-12-02 08:00:00";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File data;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // With no edits this only copies the stub data into a fresh folder, so the later time
        // change touches this test's copy alone.
        data = TestEnv.copyData(tmp.newFolder());
        server = TestEnv.start(data);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void promptOpensOncePerServerTime() throws Exception {
        // 启动后等到服务器时间才弹出；取消：记录、吐司、上报
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> shown = awaitPrompts(1);
        assertEquals(1, shown.size());
        assertExtras(shown.get(0), TIME);
        // Clearing the logs leaves reports() with only the lines from the prompt's own lifecycle.
        ShadowLog.clear();
        ActivityController<RegulateActivity> prompt = Robolectric.buildActivity(RegulateActivity.class, shown.get(0)).setup();
        assertEquals(DETAIL, ((TextView) prompt.get().findViewById(R.id.title_text)).getText().toString());
        prompt.get().findViewById(R.id.cancel_layout).performClick();
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.get().isFinishing());
        prompt.pause().stop().destroy();
        // Cancel saves the shown time and text with a count of 1.
        assertState(TIME);
        assertEquals(Arrays.asList("resume", "event regulate_cancel", "pause"), reports());

        // 同一服务器时间：应用和 WidgeActivity 都不再弹出
        startBoth();
        // n = 0 makes awaitPrompts watch the full 3 s after the 12 s, so a late prompt would still
        // be caught.
        assertEquals(0, awaitPrompts(0).size());

        // 更新的服务器时间：两处都再弹出，并带上新的时间
        TestEnv.copyData(data, TIME, NEWER);
        startBoth();
        shown = awaitPrompts(2);
        assertEquals(2, shown.size());
        assertExtras(shown.get(0), NEWER);
        assertExtras(shown.get(1), NEWER);

        // 确认：没有应用市场时吐司；有时打开市场页；都记录新的时间并上报
        shadowOf(app).checkActivities(true);
        ShadowLog.clear();
        prompt = Robolectric.buildActivity(RegulateActivity.class, shown.get(0)).setup();
        prompt.get().findViewById(R.id.confirm_layout).performClick();
        assertEquals("您的手机没有安装应用市场", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.get().isFinishing());
        // The saved time moves to NEWER while the count stays 1.
        assertState(NEWER);
        assertEquals(Arrays.asList("resume", "event regulate_sure"), reports());

        // Registers an activity for this package's market details URI, so the second confirm
        // resolves and opens it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mf.xs.xsgm"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("market.app", "market.app.Details"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, info);
        prompt = Robolectric.buildActivity(RegulateActivity.class, shown.get(1)).setup();
        prompt.get().findViewById(R.id.confirm_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
        assertTrue(prompt.get().isFinishing());
    }

    private void startBoth() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(WidgeActivity.class,
                new Intent(app, WidgeActivity.class).putExtra("channel", "HuaweiMarket")).setup();
    }

    /** Waits the 12 s, then collects the prompts started in the next 3 s (stops early at n). */
    private List<Intent> awaitPrompts(int n) throws Exception {
        // Sleeps the whole 12 s on the test thread, then idles the main looper every 20 ms so that
        // work posted from other threads runs. Each round drains every started activity and keeps
        // only RegulateActivity intents; with n = 2 it returns as soon as two are seen.
        Thread.sleep(12000);
        List<Intent> prompts = new ArrayList<>();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (n == 0 || prompts.size() < n)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (RegulateActivity.class.getName().equals(i.getComponent().getClassName())) {
                    prompts.add(i);
                }
            }
            Thread.sleep(20);
        }
        return prompts;
    }

    private static void assertExtras(Intent intent, String time) {
        assertEquals(DETAIL, intent.getStringExtra("TitleText"));
        assertEquals("mf.xs.xsgm", intent.getStringExtra("package"));
        assertEquals(time, intent.getStringExtra("time"));
    }

    /**
     * Checks the saved count, time and prompt text read back through SharedPrefUtils.
     */
    private void assertState(String time) {
        assertEquals(1, SharedPrefUtils.readIntFromSP(app, "CountSet", 0));
        assertEquals(time, SharedPrefUtils.readStringFromSP(app, "TimeSet", "CurrentTime"));
        assertEquals(DETAIL, SharedPrefUtils.readStringFromSP(app, "TitleSet", "TitleText"));
    }

    /** What the app's UmUtils reported through the analytics stand-in. */
    private static List<String> reports() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            if (item.msg.matches("pause|resume|event regulate_.*")) {
                out.add(item.msg);
            }
        }
        return out;
    }
}
