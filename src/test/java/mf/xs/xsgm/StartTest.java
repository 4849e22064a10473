/*
 * Starts MainActivity against the stub server after setting guide1_gender to 1, waits until the
 * shelf list has six child rows, then prints every visible text on the screen. It then checks that
 * each book title in the book database appears in that text. The database is read only after the
 * list has filled, so the check covers the books stored during the start.
 */
package mf.xs.xsgm;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.utils.PrefsHelper;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.local.BookDbManager;
import mf.xs.xsgm.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * The start, as the README runs it: a first start with guide1_gender 1 shows the six recommended books;
 * it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsRecommendedBooks() throws Exception {
        server = TestEnv.start(TestEnv.DATA);
        // This preference must be set before the activity starts, since the start reads it.
        PrefsHelper.getInstance().putInt("guide1_gender", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = TestEnv.shelfList(controller.get());
        // The wait idles the main looper for up to 10 s; six attached children means six book rows
        // have been laid out.
        TestEnv.await(() -> list.getChildCount() == 6);
        // visibleTexts skips anything not visible, so titles in hidden views do not count.
        String screen = TestEnv.visibleTexts(controller.get().getWindow().getDecorView());
        System.out.println(screen);
        for (CollBookBean book : BookDbManager.getInstance().getCollBooks()) {
            assertTrue(screen.contains(book.getTitle()));
        }
    }
}
