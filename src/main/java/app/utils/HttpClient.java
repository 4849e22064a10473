/*
 * Wraps one OkHttpClient with 5-second connect, read and write timeouts, and builds GET, form
 * POST, multipart upload and file download calls on it. getInstance lazily creates a shared
 * instance with double-checked locking, but the constructor is public, so separate clients can
 * also exist. The async methods enqueue on OkHttp's dispatcher and keep the newest call in
 * currentCall, which each new request overwrites. executeGet only builds the call and leaves
 * running it to the caller.
 */
package app.utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 网络工具类
 */

public class HttpClient {
    /**
     * volatile makes the unsynchronized first check see a fully constructed client once another
     * thread has published it.
     */
    private static volatile HttpClient instance;
    private OkHttpClient client;
    private Call currentCall;
    /**
     * All three timeouts are in seconds, applied through TimeUnit.SECONDS in the constructor.
     */
    public static final int connectTimeout = 5;
    public static final int readTimeout = 5;
    public static final int writeTimeout = 5;

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public HttpClient() {
        client = new OkHttpClient.Builder()
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The interceptor passes every request through unchanged.
                        Request request = chain.request();
                        return chain.proceed(request);
                    }
                })
                .build();
    }

    /**
     * http  get 请求
     */
    public Call executeGet(String url) {

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        return client.newCall(request);
    }

    /**
     * 取消所有网络请求
     */
    public void cancelAll() {
        // Cancels every queued and running call on this client's dispatcher, including calls
        // started by other holders of the same instance.
        client.dispatcher().cancelAll();
    }

    /**
     * Get请求
     */
    public void getAsync(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        currentCall = client.newCall(request);
        currentCall.enqueue(callback);
    }

    /**
     * Post表单请求
     */
    public void getWithParams(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        //添加参数
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        currentCall = client.newCall(request);
        currentCall.enqueue(callback);
    }


    /**
     * 上传文件
     *
     * @param url      地址
     * @param filePath 文件路径
     */
    public void uploadFile(String url, String filePath, String name, Callback callback) {
        // guessContentType never returns null, so parse always receives a content type string.
        final MediaType mediaType = MediaType.parse(guessContentType(filePath));
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(mediaType.type(), name, RequestBody.create(mediaType, new File(filePath)));
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + "YOUR_CLIENT_ID")
                .url(url)
                .post(requestBodyBuilder.build())
                .build();
        currentCall = client.newCall(request);
        currentCall.enqueue(callback);
    }

    private static String guessContentType(String fileName) {
        // The lookup uses only the file name's extension through the JDK's FileNameMap; unknown
        // extensions give null.
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);

        return contentType == null ? "application/octet-stream" : contentType;
    }

    /**
     * 下载文件
     *
     * @param url          下载地址
     * @param savePath     保存目录
     * @param saveFileName 文件名（包括后缀）
     */
    public void downloadFile(String url, final String savePath, final String saveFileName) {
        // Downloads with no completion callback.
        downloadFile(url, savePath, saveFileName, null);
    }

    /**
     * 下载文件，保存完成后在网络线程执行 onSaved（可为 null）
     */
    public void downloadFile(String url, final String savePath, final String saveFileName, final Runnable onSaved) {
        Request request = new Request.Builder().url(url).build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {

            // Network failures are ignored here, so no file is written and onSaved does not run.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // The body is copied in chunks of 2048 bytes.
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // A non-success HTTP status closes the response and writes nothing, so onSaved
                    // is never called in that case.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    is = response.body().byteStream();
                    // savePath must be an existing directory. FileOutputStream truncates any
                    // existing file of that name, and an open failure throws IOException, which
                    // the catch below handles.
                    File file = new File(savePath, saveFileName);
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // onSaved runs on OkHttp's callback thread after the flush but before the
                    // finally block closes both streams.
                    if (onSaved != null) onSaved.run();
                } catch (IOException e) {
                    // An IOException during the copy is printed, and onSaved is skipped.
                    e.printStackTrace();
                } finally {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                }
            }


        });

    }

}
