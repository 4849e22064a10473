package mf.xs.xsgm;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.utils.PrefsHelper;
import app.utils.RemoteConfig;
import mf.xs.xsgm.model.local.BookDbManager;
import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' start: the stub server on this machine, the app pointed at it, the app's singletons new. */
public class TestEnv {

    public static final File DATA = new File("stubs/data");

    public static StubServer start(File dataDir) throws Exception {
        // Nulls each static field whose type is the class itself, so getInstance builds a new
        // instance bound to this test's server.
        for (Class<?> c : new Class<?>[]{PrefsHelper.class, RemoteConfig.class, BookDbManager.class, RxBus.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        StubServer server = new StubServer(dataDir);
        // Port 0 takes any free port.
        server.start(0);
        server.useForApp();
        return server;
    }

    /** Writes the stub data into dir with the edits (pairs: old, new) made in every file; each must match somewhere. */
    public static File copyData(File dir, String... edits) throws Exception {
        boolean[] matched = new boolean[edits.length];
        // Always reads the stub data, not dir, so edits never stack across calls.
        for (File f : DATA.listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), UTF_8);
            // Pairs apply in order, and later ones see the earlier replacements. An odd count runs
            // past the end of edits.
            for (int i = 0; i < edits.length; i += 2) {
                // A pair counts as matched if it is found in any one file.
                matched[i] |= text.contains(edits[i]);
                text = text.replace(edits[i], edits[i + 1]);
            }
            Files.write(new File(dir, f.getName()).toPath(), text.getBytes(UTF_8));
        }
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(edits[i], matched[i]);
        }
        return dir;
    }

    /** The shelf's list of books (inside its pull-to-refresh layout). */
    public static RecyclerView shelfList(Activity main) {
        ViewGroup refresh = main.findViewById(R.id.bookself_book_list);
        // SwipeRefreshLayout keeps its own progress view among its children, so the list is found
        // by type rather than by index.
        for (int i = 0; ; i++) {
            if (refresh.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) refresh.getChildAt(i);
            }
        }
    }

    /** Runs the main looper until the condition holds (work on other threads may post to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds overall. The condition is tested before the timeout, so a late match still
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The texts a person sees under a view, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        // An invisible view hides its whole subtree; empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Depth first, in child order, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
