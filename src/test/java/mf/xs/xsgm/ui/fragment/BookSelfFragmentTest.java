/*
 * Drives the bookshelf through MainActivity against the StubServer, which serves a per-test copy
 * of the data folder. Tests seed the shelf with save before calling start, then act through
 * helpers that tap the more-menu popup, long-press rows, confirm dialogs and fake a
 * pull-to-refresh gesture. Most of these helpers end with an await, so queued work settles before
 * the next check. Results are read back from visible text, BookDbManager, the started-activity
 * queue, the server's request log and ShadowLog. startWithAds rewrites the server's data and
 * requests the remote config before starting, so the ad tests begin with an ad source already
 * chosen.
 */
package mf.xs.xsgm.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.stream.Collectors;

import app.utils.DateUtils;
import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import mf.xs.xsgm.R;
import mf.xs.xsgm.RxBus;
import mf.xs.xsgm.TestEnv;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.TaskJumpBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.ui.activity.*;
import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mf.xs.xsgm.TestEnv.await;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf's jobs, from the start (MainActivity) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BookSelfFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private PrefsHelper prefs;
    private StubServer server;
    /**
     * The copied data folder the server reads; tests rename or rewrite its files to change the
     * server's answers.
     */
    private File data;
    /**
     * Controller of the current MainActivity; start replaces it, so tests that restart destroy the
     * old one first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        data = TestEnv.copyData(tmp.newFolder());
        server = TestEnv.start(data);
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsHelper.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shelfListsBooksRemembersModeAndOpensBooks() throws Exception {
        // A network book, and a local book whose file path does not exist.
        save("b01", "青锋问道", "", "2026-01-02", null);
        save("local1", "旧文件", null, "2026-01-01", "/gone/旧文件.txt");
        start();
        see("旧文件");
        // The default mode shows no latest-chapter line.
        assertFalse(screen().contains("最新："));
        // Switching the display mode shows each book's latest chapter, and the mode survives the
        // restart below.
        menu(R.id.dilao_modeset);
        see("最新：第三章 入宗");
        main.pause().stop().destroy();
        start();
        see("最新：第三章 入宗");
        item("青锋问道").performClick();
        // Tapping a network book opens the reader with that book as its serialized extra.
        assertEquals("b01", ((CollBookBean) opened(ReadActivity.class).getSerializableExtra(ReadActivity.EXTRA_COLL_BOOK)).get_id());
        item("旧文件").performClick();
        // A local book whose file is missing asks twice, then disappears from the shelf and the
        // database, and nothing is opened.
        confirm();
        confirm();
        await(() -> !screen().contains("旧文件"));
        assertNull(BookDbManager.getInstance().getCollBook("local1"));
        assertNull(next());
    }

    @Test
    public void longPressMenuPinsUnpinsDeletesAndOpensDetail() throws Exception {
        // Their lastRead values order the shelf as b01, b02, b03 until a book is pinned.
        save("b01", "青锋问道", "", "2099-01-03", null);
        save("b02", "星河机甲录", "", "2099-01-02", null);
        save("b03", "寒江剑影", "", "2099-01-01", null);
        start();
        // Pinning the last row moves that book to the top with the pin mark.
        bookMenu(2, R.id.pop_bookshelf_settop);
        await(() -> title(0).equals("寒江剑影") && item(0).findViewById(R.id.item_bs_to_top).isShown());
        bookMenu(1, R.id.pop_bookshelf_settop);
        // Only one book may be pinned at a time, so the second pin is refused with a toast.
        assertTrue(ShadowToast.showedToast("只能置顶一本"));
        // The pinned book's menu entry reads as unpin; tapping it restores the lastRead order and
        // removes the mark.
        assertEquals("取消置顶", bookMenu(0, R.id.pop_bookshelf_settop));
        await(() -> title(0).equals("青锋问道") && !item(2).findViewById(R.id.item_bs_to_top).isShown());
        bookMenu(1, R.id.pop_bookshelf_settop);
        await(() -> title(0).equals("星河机甲录"));
        // Deletes the pinned book, which is now at the top, once the dialog is confirmed.
        bookMenu(0, R.id.pop_bookshelf_delect);
        confirm();
        await(() -> !screen().contains("星河机甲录"));
        assertNull(BookDbManager.getInstance().getCollBook("b02"));
        bookMenu(1, R.id.pop_bookshelf_settop); // the pinned book is gone: another may be pinned
        await(() -> title(0).equals("寒江剑影"));
        // Row 1 is b01 again, because the newly pinned book sits above it.
        bookMenu(1, R.id.pop_bookshelf_detial);
        // The detail page receives the book id under the extra_book_id key.
        assertEquals("b01", opened(BookDetialActivity.class).getStringExtra("extra_book_id"));
    }

    @Test
    public void pullToRefreshChecksUpdatesWithToast() throws Exception {
        save("b01", "青锋问道", "2020-01-01T00:00:00.000Z", "2026-01-02", null);
        save("b02", "星河机甲录", "2026-12-08T12:30:00.000Z", "2026-01-01", null);
        start();
        // The first load's update check finds one book with news and then stores the server's
        // update time for b01.
        await(() -> ShadowToast.showedToast("有1本书有更新章节"));
        assertEquals("2026-12-10T08:00:00.000Z", BookDbManager.getInstance().getCollBook("b01").getUpdated());
        pull();
        // A second check right after finds nothing new.
        await(() -> ShadowToast.showedToast("您追的书暂无更新"));
        // the book API fails: the error state, whose reload lists the books once the API answers again
        File books = new File(data, "books.json"), gone = new File(data, "gone.json");
        // With books.json renamed the book API fails, so the pull ends in the error page instead
        // of the list.
        assertTrue(books.renameTo(gone));
        pull();
        View reload = view(R.id.refresh_reload);
        await(reload::isShown);
        assertTrue(screen().contains("加载失败") && !screen().contains("青锋问道"));
        assertTrue(gone.renameTo(books));
        // Reload lists the books again once the file is back.
        reload.performClick();
        see("青锋问道\n");
        see("星河机甲录\n");
    }

    @Test
    public void emptyShelfLeadsToSearchWhichOpensDetail() throws Exception {
        start();
        menu(R.id.dialog_manage);
        // Managing an empty shelf only shows a toast.
        assertTrue(ShadowToast.showedToast("您的书架上没有可管理的书"));
        view(R.id.bookself_search).performClick();
        // The search button opens the search screen; this call also takes its intent off the
        // queue.
        opened(SearchBookActivity.class);
        pull();
        View add = view(R.id.refresh_add_books);
        // After a pull, an empty shelf offers the add-books button, which also leads to search.
        await(add::isShown);
        add.performClick();
        Activity s = Robolectric.buildActivity(SearchBookActivity.class, opened(SearchBookActivity.class)).setup().get();
        ((EditText) s.findViewById(R.id.search_edit)).setText("墨远舟");
        s.findViewById(R.id.search_btn).performClick();
        RecyclerView results = s.findViewById(R.id.search_list);
        await(() -> TestEnv.visibleTexts(results).contains("九州山海志"));
        // The first search result opens its detail page.
        results.getChildAt(0).performClick();
        assertEquals("b01", opened(BookDetialActivity.class).getStringExtra("extra_book_id"));
    }

    @Test
    public void localImportAddsTxtBook() throws Exception {
        // The file is placed under external storage, and the file list below is expected to hold
        // exactly this one file.
        File txt = new File(Environment.getExternalStorageDirectory(), "小说/三体.txt");
        txt.getParentFile().mkdirs();
        Files.write(txt.toPath(), "第一章 科学边界".getBytes(UTF_8));
        start();
        menu(R.id.dialog_localimport);
        // The import first asks for READ_EXTERNAL_STORAGE; the grant and the result callback are
        // delivered by hand, because Robolectric shows no permission prompt.
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Activity files = Robolectric.buildActivity(FileSystemActivity.class, opened(FileSystemActivity.class)).setup().get();
        RecyclerView fileList = files.findViewById(R.id.file_list);
        await(() -> fileList.getChildCount() == 1);
        // Tapping the file adds it to the shelf as a local book whose cover is the file's absolute
        // path.
        fileList.getChildAt(0).performClick();
        see("三体");
        CollBookBean book = BookDbManager.getInstance().getCollBooks().get(0);
        assertTrue(book.isLocal());
        assertEquals(txt.getAbsolutePath(), book.getCover());
        item(0).performClick();
        opened(ReadActivity.class);
    }

    @Test
    public void batchManageDeletesCheckedBooks() throws Exception {
        save("b01", "青锋问道", "", "2026-01-02", null);
        save("b02", "星河机甲录", "", "2026-01-01", null);
        start();
        see("星河机甲录");
        menu(R.id.dialog_manage);
        Activity m = Robolectric.buildActivity(ManageBookActivity.class, opened(ManageBookActivity.class)).setup().get();
        RecyclerView books = m.findViewById(R.id.manage_list);
        await(() -> books.getChildCount() == 2);
        // Checks only the second book, so the delete removes just that one.
        books.getChildAt(1).performClick();
        m.findViewById(R.id.manage_delete).performClick();
        await(() -> !screen().contains("星河机甲录"));
        assertNull(BookDbManager.getInstance().getCollBook("b02"));
        assertTrue(screen().contains("青锋问道"));
    }

    @Test
    public void weeklyMinutesAndRecommendationsOnlyOnTheFirstRun() throws Exception {
        // Gender 2 decides which recommendations are requested.
        prefs.putInt("guide1_gender", 2);
        // Seven days ago still counts as the same reading week, so the stored seconds are shown as
        // minutes: 750 s gives 12, with the fraction dropped.
        prefs.putString("READ_WEEK_DATE", daysAgo(7));
        prefs.putLong("_end_user_read", 750);
        start();
        assertEquals("12", minutes());
        // TaskJumpBean id 6 makes the shelf read the counter again, and 1800 s shows as 30.
        prefs.putLong("_end_user_read", 1800);
        TaskJumpBean event = new TaskJumpBean();
        event.setId(6);
        RxBus.getInstance().post(event);
        await(() -> minutes().equals("30"));
        main.pause().stop().destroy();
        // Eight days ago is past the week, so the next start resets both the display and the
        // stored counter to 0.
        prefs.putString("READ_WEEK_DATE", daysAgo(8));
        start();
        assertEquals("0", minutes());
        assertEquals(0L, (long) prefs.getLong("_end_user_read", 0L));
        // Across both starts the gender recommendations were fetched only once.
        assertEquals(Collections.singletonList("/book/gender?gender=2"),
                server.requests().stream().filter(r -> r.startsWith("/book/gender")).collect(Collectors.toList()));
    }

    @Test
    public void promotionServerAds() throws Exception {
        // the header picks a32 or a33 (download, no brief: the banner skips them), the banner a31 (web page)
        String ads = "[{'id':'a32','adType':2,'adAppName':'听书助手','adBrief':''},"
                + "{'id':'a33','adType':2,'adAppName':'听书助手','adBrief':''},"
                + "{'id':'a31','adType':1,'adAppName':'书友活动','adBrief':'签到七天'}]";
        // The same list sits under keys 3 and 2, with single quotes turned into double quotes to
        // make valid JSON.
        ads = ("{'3':" + ads + ",'2':" + ads + "}").replace('\'', '"');
        // Only the third weight is non-zero in this test, which is the one built around the
        // server's own ads.
        startWithAds("[0, 0, 10]", ads);
        await(() -> screen().contains("听书助手") && banner().contains("签到七天"));
        // Each shown ad is reported to the server, and the pattern a3[23] accepts either header
        // ad.
        await(() -> reported("a3[23]", "show") && reported("a31", "show"));
        view(R.id.bookself_ad_list).performClick();
        Activity web = Robolectric.buildActivity(ADWebActivity.class, opened(ADWebActivity.class)).setup().get();
        // The banner opens the web page for a31 and reports the click.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.ad_web)).getLastLoadedUrl().endsWith("/page/a31.html"));
        await(() -> reported("a31", "click"));
        item(0).performClick();
        // Tapping the header ad downloads its apk, reports start with a time, then end, install
        // and click, and starts an install intent.
        await(() -> server.requests().stream().anyMatch(r -> r.matches("/download/a3[23]\\.apk"))
                && reported("a3[23]", "download_start&time=\\d+") && reported("a3[23]", "download_end")
                && reported("a3[23]", "install") && reported("a3[23]", "click"));
        assertEquals("application/vnd.android.package-archive", next().getType());
        // Renames the app in ads.json, so the next pull shows the header ad under the new name.
        Files.write(new File(data, "ads.json").toPath(), ads.replace("听书助手", "新书助手").getBytes(UTF_8));
        pull();
        see("新书助手"); // a new header ad replaces the old one
    }

    @Test
    public void feedSdkAds() throws Exception {
        // Only the second weight is non-zero, and ads.json is left as copied.
        startWithAds("[0, 10, 0]", null);
        await(() -> screen().contains("信息流广告1的介绍") && banner().contains("信息流广告2的介绍"));
        view(R.id.bookshelf_ad_title).performClick();
        // The banner holds the second feed ad, so its click toast names that ad.
        assertEquals("点击：信息流广告2", ShadowToast.getTextOfLatestToast());
        item(0).performClick();
        // Showing and clicking the header ad are both logged as events.
        assertTrue(logged("event ad_bookcover_Show {type=穿山甲}"));
        assertTrue(logged("event ad_bookcover_Click {type=穿山甲}"));
    }

    @Test
    public void nativeSdkAds() throws Exception {
        // Only the first weight is non-zero, and ads.json is left as copied.
        startWithAds("[10, 0, 0]", null);
        await(() -> screen().contains("原生广告1的介绍") && banner().contains("原生广告1"));
        view(R.id.bookself_ad_list).performClick();
        item(0).performClick();
        // Clicking the banner and then the header logs an exposure, a Promotion click and a
        // bookcover click.
        assertTrue(logged("exposured 原生广告1"));
        assertTrue(logged("event ad_Promotion_Click {type=广点通}"));
        assertTrue(logged("event ad_bookcover_Click {type=广点通}"));
    }

    private void startWithAds(String weights, String ads) throws Exception {
        // Writes both weight lists into the copied data before anything reads them.
        TestEnv.copyData(data, "[4, 3, 3]", weights);
        if (ads != null) {
            Files.write(new File(data, "ads.json").toPath(), ads.getBytes(UTF_8));
        }
        prefs.putBoolean("APP_OPEN_DAY_OK", true);
        save("b01", "青锋问道", "", "2026-01-02", null);
        // Requests the remote config and waits for its bottom data log before start, so the
        // shelf's first load sees the ad settings.
        RemoteConfig.getInstance().requestConfig();
        await(() -> logged("bottom data:"));
        start();
    }

    /** A book on the shelf; a local one has its file path as cover. */
    private void save(String id, String title, String updated, String lastRead, String file) {
        // A null file gives a network book with a null cover; any path gives a local book whose
        // cover is that path.
        CollBookBean book = new CollBookBean();
        book.set_id(id);
        book.setTitle(title);
        book.setUpdated(updated);
        book.setLastRead(lastRead);
        book.setLocal(file != null);
        book.setCover(file);
        BookDbManager.getInstance().saveCollBook(book);
    }

    /** Starts the app and waits for the update check that the first shelf load runs. */
    private void start() throws Exception {
        // Counts toasts before building, so the wait below needs a new toast, the one from the
        // first load's update check.
        int toasts = ShadowToast.shownToastCount();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowToast.shownToastCount() > toasts);
    }

    private String screen() {
        // All visible text of the main window, with each text ending in a newline.
        return TestEnv.visibleTexts(main.get().getWindow().getDecorView());
    }

    private void see(String text) throws Exception {
        await(() -> screen().contains(text));
    }

    private <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    private View item(int i) {
        // Counts only the rows currently laid out in the shelf list.
        return TestEnv.shelfList(main.get()).getChildAt(i);
    }

    /** The shelf item showing this title (the second start may show an ad header first). */
    private View item(String title) {
        // Scans with no upper bound, so the title must be among the rows on screen.
        for (int i = 0; ; i++) {
            if (TestEnv.visibleTexts(item(i)).contains(title)) {
                return item(i);
            }
        }
    }

    private String title(int i) {
        return ((TextView) item(i).findViewById(R.id.item_bs_gride_title)).getText().toString();
    }

    private String minutes() {
        return ((TextView) view(R.id.bookshelf_minute)).getText().toString();
    }

    private String banner() {
        return TestEnv.visibleTexts(view(R.id.bookself_ad_list));
    }

    private void menu(int id) throws Exception {
        view(R.id.bookself_more).performClick();
        // The more button opens a popup, and the entry is looked up in the latest popup window.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        await(() -> true);
    }

    /** Long-presses a book and taps an entry of its menu; returns the entry's text. */
    private String bookMenu(int position, int id) throws Exception {
        // A long press opens a dialog menu; the entry's text is read after the tap, for example
        // the unpin wording on a pinned book.
        item(position).performLongClick();
        TextView entry = ShadowDialog.getLatestDialog().findViewById(id);
        entry.performClick();
        await(() -> true);
        return entry.getText().toString();
    }

    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    /** A finger pulls the list down; Robolectric ends no view animation, so the spinner's end is signalled. */
    private void pull() throws Exception {
        ViewGroup swipe = view(R.id.bookself_book_list);
        // Presses at y=10, moves a little to 60, drags far to 900 and releases, all at x=100, so
        // the refresh layout sees a full pull.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The refresh layout holds the shelf list and the spinner; whichever child is not the list
        // receives the animation end.
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) == TestEnv.shelfList(main.get()) ? 1 : 0));
    }

    private Intent next() throws Exception {
        // Lets pending starts happen first; a null result means nothing was started.
        await(() -> true);
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent opened(Class<?> screen) throws Exception {
        Intent next = next();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private boolean reported(String ad, String event) {
        // ad and event are regex pieces, and the whole request path must match, so a request with
        // extra query parameters does not count.
        return server.requests().stream().anyMatch(r -> r.matches("/report\\?ad=" + ad + "&event=" + event));
    }

    private static boolean logged(String prefix) {
        // Prefix match against every log message captured in this test.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    private static String daysAgo(int days) {
        // The long literal keeps days times a day's milliseconds from overflowing int.
        return DateUtils.format(System.currentTimeMillis() - days * 86400000L, "yyyy-MM-dd");
    }
}
