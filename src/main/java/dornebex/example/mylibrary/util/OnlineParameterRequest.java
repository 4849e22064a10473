/*
 * Holds popup settings fetched asynchronously from ServerUrls.onlineParams. Until a response is
 * parsed, the getters return "" and false, and a failed or non-2xx request leaves them that way.
 * The callback thread writes the volatile fields while other threads read them. Because dialog is
 * written last, a reader that sees it true also sees the other values.
 */
package dornebex.example.mylibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

import app.utils.HttpClient;
import app.utils.ServerUrls;
import dornebex.example.mylibrary.AppConstant;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 在线参数：异步请求本应用的弹窗参数，结果到达前各项为空（""/false）
 */
public class OnlineParameterRequest extends AppConstant {

    private volatile String createTime = "";
    private volatile String channels = "";
    private volatile String detail = "";
    private volatile String appPackage = "";
    private volatile boolean dialog;

    /**
     * 发起请求，不阻塞
     */
    public void initRequest() {
        HttpClient.getInstance().getAsync(ServerUrls.onlineParams(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    // Malformed JSON throws here, before any field is written, so every value
                    // stays unchanged. optString turns missing keys into "", and optInt gives 0,
                    // so only a dialog value of exactly 1 turns the popup on.
                    JSONObject json = new JSONObject(response.body().string());
                    createTime = json.optString("createTime");
                    channels = json.optString("channels");
                    detail = json.optString("detail");
                    appPackage = json.optString("package");
                    //最后写开关，开关为真时其余各项已就绪
                    dialog = json.optInt("dialog") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }
        });
    }

    /** 服务器时间 yyyy-MM-dd HH:mm:ss */
    public String getCreateTime() {
        return createTime;
    }

    /** 是否打开弹窗 */
    public boolean isDialog() {
        return dialog;
    }

    /** 当前渠道是否在弹窗渠道列表中（以 | 分隔） */
    public boolean isOpenDialog() {
        // The split uses a regex-escaped pipe, so "c1|c2" yields two entries; an empty channels
        // string yields a single "" entry.
        return Arrays.asList(channels.split("\\|")).contains(getUmChannel());
    }

    /** 弹窗文字 */
    public String getDetial() {
        return detail;
    }

    /** 应用市场中要打开的包名 */
    public String getAppPackage() {
        return appPackage;
    }
}
