/*
 * Tests the app's utility classes under Robolectric: HttpClient against the stub server and a
 * local JDK HttpServer, NetworkUtils against shadowed connectivity states, PermissionChecker
 * against granted permissions, DisplayUtils at xhdpi with a larger font scale, and RxUtils'
 * threading and zip. Async HTTP outcomes reach one shared Callback, which turns each into a string
 * on a blocking queue, so the tests poll with a timeout instead of sleeping. Each test restarts
 * the stub server through TestEnv, which also resets the app's singletons.
 */
package app.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import io.reactivex.Single;
import mf.xs.xsgm.TestEnv;
import mf.xs.xsgm.model.bean.CommentBean;
import mf.xs.xsgm.model.bean.DetailBean;
import okhttp3.*;
import okio.Okio;
import stubserver.StubServer;

import static android.net.ConnectivityManager.*;
import static app.utils.DisplayUtils.*;
import static app.utils.NetworkUtils.*;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each util's job under Robolectric; HttpClient against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpClient http = HttpClient.getInstance();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * A failure becomes "canceled" or "failed" depending on isCanceled, and a response becomes the
     * code and body; a 200 with body ok gives "200 ok".
     */
    private final Callback callback = new Callback() {
        public void onFailure(Call call, IOException e) {
            results.add(call.isCanceled() ? "canceled" : "failed");
        }

        public void onResponse(Call call, Response response) throws IOException {
            results.add(response.code() + " " + response.body().string());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestEnv.start(TestEnv.DATA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void httpClientGetsPostsUploadsDownloadsAndCancels() throws Exception {
        String base = server.baseUrl();
        assertEquals("ok", http.executeGet(base + "/report?event=get").execute().body().string());
        http.getAsync(base + "/report?event=async", callback);
        assertEquals("200 ok", results.poll(5, SECONDS));
        File missing = new File(tmp.getRoot(), "none.apk"), apk = new File(tmp.getRoot(), "a.apk");
        // Both downloads run in the background; once the good file holds its full content, the
        // missing one is checked, and the error page must not have been saved as none.apk.
        http.downloadFile(base + "/download/none.apk", missing.getParent(), "none.apk");
        http.downloadFile(base + "/download/a32.apk", apk.getParent(), "a.apk");
        TestEnv.await(() -> apk.exists() && new String(Files.readAllBytes(apk.toPath())).equals("stub apk a32"));
        assertFalse("an error page is no download", missing.exists());
        // This socket listens with a backlog of 1 but never accepts or answers, so the request
        // hangs. The 300 ms sleep lets the call get under way before cancelAll, and the callback
        // must then report canceled rather than failed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            http.getAsync("http://127.0.0.1:" + silent.getLocalPort() + "/", callback);
            Thread.sleep(300);
            http.cancelAll();
            assertEquals("canceled", results.poll(3, SECONDS));
        }
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Echoes each request's Content-Type and raw body onto received, so the client's encoding
        // can be checked as sent.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", ex -> {
            received.add(ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + Okio.buffer(Okio.source(ex.getRequestBody())).readUtf8());
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        local.start();
        String url = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
        // The parameters must arrive as a form-encoded body, with the space as %20 and the Chinese
        // character as its percent-encoded UTF-8 bytes.
        http.getWithParams(url, Collections.singletonMap("book", "书 1"), callback);
        assertEquals("application/x-www-form-urlencoded\nbook=%E4%B9%A6%201", received.poll(5, SECONDS));
        File note = tmp.newFile("note.txt");
        Files.write(note.toPath(), "第一章".getBytes("UTF-8"));
        // The upload must arrive as multipart, with the file under the form field "text", the
        // given filename, and its UTF-8 text intact.
        http.uploadFile(url, note.getPath(), "note.txt", callback);
        String upload = received.poll(5, SECONDS);
        assertTrue(upload, upload.startsWith("multipart/form-data; boundary=")
                && upload.contains("name=\"text\"; filename=\"note.txt\"") && upload.contains("第一章"));
        local.stop(0);
    }

    @Test
    public void networkUtilsFollowTheActiveNetwork() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Connected Wi-Fi gives all three true; a disconnected mobile network still counts as
        // available but not connected; no active network makes all three false.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED));
        assertEquals(asList(true, true, true), network());
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_MOBILE, 0, true, State.DISCONNECTED));
        assertEquals(asList(true, false, false), network());
        cm.setActiveNetworkInfo(null);
        assertEquals(asList(false, false, false), network());
    }

    private List<Boolean> network() {
        // The order is available, connected, Wi-Fi, which the expected lists above follow.
        return asList(isNetworkAvailable(), isNetworkConnected(), isWifiConnected(app));
    }

    @Test
    public void permissionCheckerTellsGrantedFromMissing() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Only read access is granted, so asking for it alone finds nothing missing, while adding
        // write access reports a missing permission.
        shadowOf(app).grantPermissions(read);
        assertFalse(new PermissionChecker(app).isAnyPermissionMissing(read));
        assertTrue(new PermissionChecker(app).isAnyPermissionMissing(read, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayUtilsFollowTheDisplayMetrics() {
        // xhdpi gives density 2 and font scale 1.5 gives a scaled density of 3: 10 dp is 20 px, 20
        // px is 10 dp, 10 sp is 30 px and 30 px is 10 sp. The status bar is expected to read 48
        // px.
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals(asList(20, 10, 30, 10, 48), asList(dpToPx(10), pxToDp(20), spToPx(10), pxToSp(30), getStatusBarHeight()));
    }

    @Test
    public void rxUtilsWorkOnIoDeliverOnMainAndZipTheDetail() throws Exception {
        // threads[0] records where the callable ran and threads[1] where the result arrived; the
        // wait idles the main looper so that the delivery posted to it can run.
        Thread[] threads = new Thread[2];
        Single.wrap(RxUtils.applyIoToMain(Single.fromCallable(() -> threads[0] = Thread.currentThread())))
                .subscribe(t -> threads[1] = Thread.currentThread());
        TestEnv.await(() -> threads[1] != null);
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
        List<CommentBean> comments = asList(new CommentBean()), highlights = asList(new CommentBean());
        // All three inputs are plain values, so blockingGet returns at once with the zipped
        // DetailBean.
        DetailBean<String> bean = RxUtils.zipDetailBean(Single.just("d"), Single.just(comments), Single.just(highlights))
                .blockingGet();
        assertEquals(asList("d", comments, highlights), asList(bean.detail, bean.comments, bean.highlights));
    }
}
