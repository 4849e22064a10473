/*
 * Exercises the book detail screen and the reader, chapter list and author-works screens it leads
 * to, with data served by the StubServer from a per-test copy of the data folder. Tests change
 * what the server answers by rewriting books.json through edit. Every screen is opened by taking
 * the intent queued by the screen before it and building that intent with Robolectric, so each
 * test follows the chain of taps in order. TaskJumpBean ids posted on RxBus are collected in
 * events, and server.requests() is used to count network calls.
 */
package mf.xs.xsgm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.TestEnv;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.service.DownloadService;
import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** 书籍详情页和它打开的阅读页、目录、作者作品，对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class BookDetialActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * The copied books.json that the server reads; edit rewrites it so later requests get
     * different answers.
     */
    private File books;
    private Application app;
    /**
     * A bare activity that starts the screens under test, so their intents land in the
     * started-activity queue that next() reads.
     */
    private Activity caller;
    private PrefsHelper prefs;
    /**
     * Controller of the most recently opened detail page, kept so a test can drive its lifecycle
     * with pause, stop and destroy.
     */
    private ActivityController<BookDetialActivity> detail;
    /**
     * Ids of every TaskJumpBean posted since setUp; tests compare the whole list, so clear it
     * before the step being checked.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own copy of the data, so edits to books.json never reach another
        // test.
        File dir = TestEnv.copyData(tmp.newFolder());
        books = new File(dir, "books.json");
        server = TestEnv.start(dir);
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so no permission request stands between a tap and
        // the screen it opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        caller = Robolectric.buildActivity(Activity.class).create().get();
        prefs = PrefsHelper.getInstance();
        // The bus is a singleton, so ids posted by any screen in the test end up in events.
        RxBus.getInstance().toObservable(TaskJumpBean.class).subscribe(e -> events.add(e.getId()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void edit(String from, String to) throws Exception {
        // Replaces every occurrence of from with to in books.json; if from is absent the file is
        // rewritten unchanged, and nothing signals that no edit happened.
        Files.write(books.toPath(), new String(Files.readAllBytes(books.toPath()), UTF_8).replace(from, to).getBytes(UTF_8));
    }

    /** 像程序那样打开详情页（每次一个新的下载服务，像重启后） */
    private BookDetialActivity open(String id) throws Exception {
        // start queues the detail intent on caller; the overload below builds the page from that
        // queued intent.
        BookDetialActivity.start(caller, id);
        return open(next());
    }

    private BookDetialActivity open(Intent intent) throws Exception {
        // A new DownloadService on each open, registered as the binder that bindService returns,
        // so a page opened after a destroy shares no download state with the earlier one.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // setup runs create, start, postCreate, resume and visible, so the page's load begins
        // here.
        detail = Robolectric.buildActivity(BookDetialActivity.class, intent).setup();
        BookDetialActivity a = detail.get();
        RecyclerView recommend = a.findViewById(R.id.detial_recomment);
        // Waits for either outcome of the load: content, meaning recommendations drawn and a title
        // set, or the error page's reload button; each test then checks which one it expected.
        TestEnv.await(() -> recommend.getChildCount() > 0 && text(a, R.id.detial_title).length() > 0
                || a.findViewById(R.id.refresh_reload).isShown());
        return a;
    }

    private <T extends Activity> T build(Class<T> c, Intent intent, String content) throws Exception {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        // Ready once the given text appears anywhere on screen, so pass a text that only the
        // loaded content shows.
        TestEnv.await(() -> TestEnv.visibleTexts(a.getWindow().getDecorView()).contains(content));
        return a;
    }

    /** 下一个被打开的页面（所有页面共用一个队列） */
    private Intent next() {
        // Takes the oldest queued start, so successive calls return the screens in the order they
        // were opened.
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // The resource id the ImageView's drawable was loaded from, compared against drawable ids
        // to tell which icon is showing.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void paintsDetailStarsTimeTagsIntroCommentsAndRecommendations() throws Exception {
        // Moves the first timestamp to three days and one minute ago, so the page shows the
        // three-days-ago label; the extra minute keeps it clear of the exact boundary.
        // Instant.toString of whole seconds prints no fraction, hence the added .000 to match the
        // data's format.
        edit("2026-12-10T08:00:00.000Z", Instant.ofEpochSecond(System.currentTimeMillis() / 1000 - 3 * 86400 - 60)
                .toString().replace("Z", ".000Z"));
        // Puts a value that is not a timestamp where a date is expected, for whichever book
        // carries it.
        edit("2026-10-02T23:10:00.000Z", "昨天");
        // Expected stars per book from left to right, coded as in the loop below: A full, H half,
        // G anything else. For example AAAHG means three full stars, one half star and one empty
        // star.
        String[][] cases = {{"b01", "AAAAA"}, {"b07", "AAAAH"}, {"b04", "AAAHG"}, {"b06", "AAHGG"}, {"b09", "AHGGG"}, {"b11", "HGGGG"}};
        for (String[] c : cases) {
            BookDetialActivity a = open(c[0]);
            ViewGroup stars = a.findViewById(R.id.detial_stars);
            String painted = "";
            for (int i = 0; i < 5; i++) {
                int res = shadowOf(stars.getChildAt(i).getBackground()).getCreatedFromResId();
                painted += res == R.drawable.ic_guide3_star_all ? "A" : res == R.drawable.ic_guide3_star_half ? "H" : "G";
            }
            // The book id is the failure message, so a mismatch names the case.
            assertEquals(c[0], c[1], painted);
            String screen = TestEnv.visibleTexts(a.getWindow().getDecorView());
            if (c[0].equals("b01")) {
                assertEquals(8, ((RecyclerView) a.findViewById(R.id.detial_recomment)).getAdapter().getItemCount());
                // The comment section appears later than the title, so the screen is read again
                // once the section shows.
                TestEnv.await(() -> a.findViewById(R.id.detial_comment_ll).isShown());
                screen = TestEnv.visibleTexts(a.getWindow().getDecorView());
                assertTrue(screen, screen.contains("青锋问道\n墨远舟\n仙侠\n125.0万字\n原价格：62元\n9.8\n52310人参与评论\n61.4%\n18452\n"));
                assertTrue(screen, screen.contains("3天前更新\n"));
                assertTrue(screen, screen.contains("最新章节\n第三章 入宗\n"));
                assertTrue(screen, screen.contains("仙侠\n修真\n热血\n少年沈青"));
                assertTrue(screen, screen.contains("剑心通明\n节奏很好，主角成长写得扎实。\n夜读书生\n"));
                TextView intro = a.findViewById(R.id.detial_intro);
                // The intro starts collapsed at four lines with its toggle visible; each tap on
                // the intro row flips between 4 and 8 lines and swaps the arrow icon.
                assertEquals(4, intro.getMaxLines());
                assertTrue(a.findViewById(R.id.detial_intro_show).isShown());
                click(a, R.id.detial_intro_rl);
                assertEquals(8, intro.getMaxLines());
                assertEquals(R.drawable.ic_bookdetial_shang, icon(a, R.id.detial_intro_show));
                click(a, R.id.detial_intro_rl);
                assertEquals(4, intro.getMaxLines());
                assertEquals(R.drawable.ic_bookdetial_up, icon(a, R.id.detial_intro_show));
            } else {
                // For every other case the intro toggle stays hidden.
                assertFalse(a.findViewById(R.id.detial_intro_show).isShown());
            }
            if (c[0].equals("b07")) {
                assertEquals("10000字", text(a, R.id.detial_word_count));
            }
            if (c[0].equals("b06")) {
                assertTrue(screen, screen.contains("雾城诡事·Q档案\n夜半听雨\n悬疑\n8600字\n原价格：0元\n5.4\n"));
                assertFalse(a.findViewById(R.id.detial_update_time).isShown());
            }
            // The tag row shows for every case except b11.
            assertEquals(!c[0].equals("b11"), a.findViewById(R.id.detial_tags_list).isShown());
        }
    }

    @Test
    public void failedLoadShowsErrorAndReloadShowsTheBook() throws Exception {
        // Renaming the id in the data leaves the server without b01, so the first load fails and
        // the page shows its error state.
        edit("\"b01\"", "\"x01\"");
        BookDetialActivity a = open("b01");
        // In the error state the read button stays hidden.
        assertFalse(a.findViewById(R.id.detial_read).isShown());
        edit("\"x01\"", "\"b01\"");
        click(a, R.id.refresh_reload);
        TestEnv.await(() -> a.findViewById(R.id.detial_read).isShown() && text(a, R.id.detial_title).equals("青锋问道"));
        // One failed fetch and one successful fetch, so the reload asks the server again exactly
        // once.
        assertEquals(2, Collections.frequency(server.requests(), "/book/b01"));
    }

    @Test
    public void addsToShelfDownloadsOnceAndTheReaderSaysItIsDownloaded() throws Exception {
        BookDetialActivity a = open("b01");
        // Adding to the shelf saves the book in the database, shows the success toast, posts
        // TaskJumpBean id 3 and swaps the shelf icon.
        click(a, R.id.detial_toshelf_rl);
        TestEnv.await(() -> "成功加入书架！".equals(getTextOfLatestToast()));
        assertEquals("青锋问道", BookDbManager.getInstance().getCollBook("b01").getTitle());
        assertEquals(Arrays.asList(3), events);
        assertEquals(R.drawable.ic_detial_in_bkshelf, icon(a, R.id.detial_toshelf));

        click(a, R.id.detial_download_rl);
        // The download icon switches at once, before any chapter has arrived.
        assertEquals(R.drawable.ic_bookdetial_down_have, icon(a, R.id.detial_download));
        BookDbManager db = BookDbManager.getInstance();
        // Done when all three chapters are stored and the last one has its body.
        TestEnv.await(() -> db.getBookChapters("b01").size() == 3 && db.getBookChapters("b01").get(2).getBody() != null);
        assertTrue(db.getBookChapters("b01").get(2).getBody().startsWith("云岚宗的山门"));
        // A second download tap must not fetch the chapter list again, so the count below stays at
        // one.
        click(a, R.id.detial_download_rl);
        // The always-true await is a settling step, so any request the tap sends is logged before
        // the count is read.
        TestEnv.await(() -> true);
        assertEquals(1, Collections.frequency(server.requests(), "/book/b01/chapters"));

        // 关闭页面时解除绑定；下次打开：下载服务是新的，阅读页从数据库读出整本书，回答详情页“已下载”
        detail.pause().stop().destroy();
        // Destroying the page unbinds it from the download service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        a = open("b01");
        // The reopened page, with a fresh service, shows no finished download until the reader
        // answers.
        assertNotEquals(R.drawable.ic_bookdetial_down_have, icon(a, R.id.detial_download));
        int asked = server.requests().size();
        click(a, R.id.detial_read);
        Intent read = next();
        ReadActivity r = build(ReadActivity.class, read, "青石镇下了一夜的雨");
        // The reader takes the chapters from the database, so the request count does not change.
        assertEquals(asked, server.requests().size());
        // Delivers the reader's result to the detail page by hand, as the system would on return;
        // that result is what marks the book as downloaded.
        shadowOf(a).receiveResult(read, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals(R.drawable.ic_bookdetial_down_have, icon(a, R.id.detial_download));
    }

    @Test
    public void readOpensTheReaderWhichPagesCountsTimeAndAnswersTheDetail() throws Exception {
        BookDetialActivity a = open("b01");
        click(a, R.id.detial_read);
        Intent read = next();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The book is not on the shelf yet, and the reader is told it was opened from the detail
        // page.
        assertFalse(read.getBooleanExtra(ReadActivity.EXTRA_IS_COLLECTED, true));
        assertTrue(read.getBooleanExtra(ReadActivity.EXTRA_IS_RETURN_BOOKDETIAL, false));
        ActivityController<ReadActivity> rc = Robolectric.buildActivity(ReadActivity.class, read).setup();
        ReadActivity r = rc.get();
        TestEnv.await(() -> text(r, R.id.read_content).contains("青石镇下了一夜的雨"));
        click(r, R.id.read_next);
        TestEnv.await(() -> text(r, R.id.read_content).contains("小子，你想不想学剑"));
        assertEquals("第二章 残魂", text(r, R.id.read_chapter_title));
        click(r, R.id.read_prev);
        TestEnv.await(() -> text(r, R.id.read_content).contains("青石镇"));
        assertEquals("第一章 锈剑", text(r, R.id.read_chapter_title));
        click(r, R.id.read_to_shelf);
        TestEnv.await(() -> BookDbManager.getInstance().getCollBook("b01") != null);

        // Seeds the reading counter so its increase can be measured.
        prefs.putLong("_end_user_read", 100);
        // Sleeping just over a second lets the pause add at least one unit to the counter, taking
        // 100 to 101 or more.
        Thread.sleep(1100);
        // Cleared so the check below sees only what the pause posts.
        events.clear();
        rc.pause();
        assertTrue(prefs.getLong("_end_user_read", 0) >= 101);
        // The pause also records today's date in READ_WEEK_DATE and posts TaskJumpBean id 6.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getString("READ_WEEK_DATE"));
        assertEquals(Arrays.asList(6), events);

        click(r, R.id.read_detail);
        assertTrue(r.isFinishing());
        // The detail page keeps the not-on-shelf icon until it receives the reader's result.
        assertEquals(R.drawable.ic_detial_to_bkshelf, icon(a, R.id.detial_toshelf));
        shadowOf(a).receiveResult(read, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals(R.drawable.ic_detial_in_bkshelf, icon(a, R.id.detial_toshelf));

        // 从书架打开的阅读页：“详情”打开详情页，详情页的阅读回到这个阅读页
        ReadActivity.start(caller, BookDbManager.getInstance().getCollBook("b01"), true);
        ReadActivity shelfReader = build(ReadActivity.class, next(), "青石镇");
        click(shelfReader, R.id.read_detail);
        BookDetialActivity d = open(next());
        click(d, R.id.detial_read);
        // The detail page's read button closes the detail page and returns to the reader that is
        // still open, instead of starting another reader.
        assertTrue(d.isFinishing());
        assertFalse(shelfReader.isFinishing());
    }

    @Test
    public void rewardVideoIsOfferedOnceADay() throws Exception {
        prefs.putBoolean("APP_OPEN_DAY_OK", true);
        RemoteConfig.getInstance().requestConfig();
        // After the config request, Reward_Video reads 1, which turns on the video prompt before
        // reading.
        TestEnv.await(() -> prefs.getInt("Reward_Video", 0) == 1);
        BookDetialActivity a = open("b01");
        click(a, R.id.detial_read);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The first read tap shows the prompt and starts nothing.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        prompt.findViewById(R.id.dialog_video_play).performClick();
        // Playing the video stores today's date in VideoDate.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), prefs.getString("VideoDate"));
        TestEnv.await(() -> !prompt.isShowing());
        click(a, R.id.detial_read);
        // The latest dialog is unchanged, so the second tap on the same day shows no new prompt
        // and opens the reader directly.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(ReadActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void chapterListIsBlockedForForbiddenBooksUnlessSosHideAndOpensTheReaderAtAChapter() throws Exception {
        BookDetialActivity a = open("b05");
        // For b05 the chapter list refuses with a toast and opens nothing.
        click(a, R.id.detial_chapter_ll);
        assertEquals("此书暂不支持阅读", getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        // With SOS_HIDE set, the same tap opens the chapter list.
        prefs.putBoolean("SOS_HIDE", true);
        click(a, R.id.detial_chapter_ll);
        ChapterActivity c = build(ChapterActivity.class, next(), "第三章 名声");
        ((RecyclerView) c.findViewById(R.id.list_recycler)).getChildAt(1).performClick();
        // Tapping the second row opens the reader at the second chapter rather than the first.
        ReadActivity r = build(ReadActivity.class, next(), "三针下去");
        assertEquals("第二章 银针", text(r, R.id.read_chapter_title));
    }

    @Test
    public void authorWorksAndRecommendationsOpenTheirDetail() throws Exception {
        BookDetialActivity a = open("b01");
        click(a, R.id.detial_author);
        AuthorWorksActivity w = build(AuthorWorksActivity.class, next(), "九州山海志");
        RecyclerView list = w.findViewById(R.id.list_recycler);
        // The whole screen holds a heading and the author's two works.
        assertEquals("墨远舟的作品\n青锋问道\n九州山海志\n", TestEnv.visibleTexts(w.getWindow().getDecorView()));
        // Row 1 is the second work, and its detail page opens.
        list.getChildAt(1).performClick();
        assertEquals("九州山海志", text(open(next()), R.id.detial_title));

        RecyclerView recommend = a.findViewById(R.id.detial_recomment);
        // visibleTexts ends every text with a newline, which is why the newline is added to the
        // title in the comparison below.
        String title = TestEnv.visibleTexts(recommend.getChildAt(0));
        recommend.getChildAt(0).performClick();
        assertEquals(title, text(open(next()), R.id.detial_title) + "\n");
    }

    @Test
    public void readerReadsALocalTxt() throws Exception {
        File txt = tmp.newFile("book.txt");
        Files.write(txt.toPath(), "第一章 开始\n正文一\n第二章 继续\n正文二\n".getBytes(UTF_8));
        CollBookBean book = new CollBookBean();
        book.set_id("local_1");
        // A local book's cover holds the text file's path, and the reader takes its chapters from
        // that file.
        book.setCover(txt.getPath());
        book.setLocal(true);
        ReadActivity.start(caller, book, true);
        ReadActivity r = build(ReadActivity.class, next(), "正文一");
        assertEquals("第一章 开始", text(r, R.id.read_chapter_title));
        // The reader hides its detail button for this local book.
        assertFalse(r.findViewById(R.id.read_detail).isShown());
        click(r, R.id.read_next);
        // The next tap shows only the second chapter's body.
        assertEquals("正文二\n", text(r, R.id.read_content));
    }
}
