package mf.xs.xsgm;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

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
 * The start, as the README runs it: a first start with guide1_gender 1 shows the six recommended books
 * once the app comes back from the background; it prints what the screen shows.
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
        PrefsHelper.getInstance().putInt("guide1_gender", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = findRecycler(controller.get().findViewById(R.id.bookself_book_list));
        TestEnv.await(() -> BookDbManager.getInstance().getCollBooks().size() == 6);
        controller.pause().resume();
        TestEnv.await(() -> list.getChildCount() == 6);
        String screen = TestEnv.visibleTexts(controller.get().getWindow().getDecorView());
        System.out.println(screen);
        for (CollBookBean book : BookDbManager.getInstance().getCollBooks()) {
            assertTrue(screen.contains(book.getTitle()));
        }
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
