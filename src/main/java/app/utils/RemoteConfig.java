/*
 * Fetches a remote operations config, decodes it and splits it between two stores. Ad switches, ad
 * unit keys and counters go into PrefsHelper and survive restarts. Traffic, alert, popup, audit
 * and channel-version settings and the per-slot weight lists live only in memory and stay empty
 * until requestConfig succeeds. Most ad getters need three things at once: the APP_OPEN_DAY_OK
 * preference, which this class only reads, their own stored switch equal to 1, and a "1.0" entry
 * in one hard-coded channel's version list. The pick methods choose an ad source index by a
 * weighted random draw.
 */
package app.utils;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运营控制
 */

public class RemoteConfig {

    private volatile static RemoteConfig instance;
    private HttpClient httpClient;
    private PrefsHelper prefs;
    private String sessionId;

    /**
     * Cleared and refilled on each successful response. Because the map is concurrent, readers
     * iterating during the rebuild get no ConcurrentModificationException, but they may see a
     * partial map.
     */
    private static Map<String, String> channelVersions = new ConcurrentHashMap<>();
    private static String alertContent = "";
    private static String popupChannel = "";//开启弹窗渠道
    private static String channelVersion = "";
    private static String trafficSetting = "";
    private static String auditSwitch = "";//开启任阅审核
    private static String auditChannel = "";//任阅审核渠道
    /**
     * Stays null until a response reaches the point where these arrays are split.
     */
    private static String[] alertChannels;//弹窗内容按|拆分
    private static String[] popupChannels;//弹窗渠道
    private static String[] auditChannels;//任阅审核渠道
    private final String logTag = "OnlineParameterRequest";
    /**
     * Each entry gives how many of the ten possible draws in getAdPosition go to that list index.
     */
    private List<Integer> screenAdWeights;
    private List<Integer> bookCoverWeights;
    private List<Integer> bookFlowWeights;
    private List<Integer> bookBannerWeights;
    private List<Integer> readerBottomWeights;
    private List<Integer> readPageWeights;

    private RemoteConfig() {
        super();
        screenAdWeights = new ArrayList<>();
        bookCoverWeights = new ArrayList<>();
        bookFlowWeights = new ArrayList<>();
        bookBannerWeights = new ArrayList<>();
        readerBottomWeights = new ArrayList<>();
        readPageWeights = new ArrayList<>();
        // Both singletons are obtained here, so App.getContext() must already be usable when
        // getInstance is first called.
        httpClient = HttpClient.getInstance();
        prefs = PrefsHelper.getInstance();
    }

    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }


    /**
     * 请求配置
     */
    public void requestConfig() {
        httpClient.getAsync(ServerUrls.config(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw body is read in full on OkHttp's callback thread and passed through
                // ResponseDecoder.decode before JSON parsing.
                String result = response.body().string();
                // Any exception, such as a missing or malformed section, stops the update at that
                // step. Fields assigned earlier keep their new values, and later ones keep their
                // old values.
                try {
                    String data = ResponseDecoder.decode(result);
                    JSONObject nodes = new JSONObject(data);
                    JSONObject obj = nodes.getJSONObject("data");
                    // 导量设置
                    trafficSetting = obj.optString("导量设置").trim();

                    // This section is a JSON object stored as a string, so it needs a second
                    // parse. Missing int fields are stored as 0, the optInt default.
                    JSONObject adType = new JSONObject(obj.optString("广告设置"));
                    prefs.putInt("AdType", adType.optInt("adType"));//广告类型
                    prefs.putInt("SplashAD", adType.optInt("splashAd"));//开屏广告是否开启
                    prefs.putInt("bookstoreAD", adType.optInt("kbookstore"));//书城广告是否开启
                    prefs.putInt("bookListAD", adType.optInt("kbookList"));//书库广告是否开启
                    prefs.putInt("bookdetailAD", adType.optInt("kbookdetail"));//书详情广告是否开启
                    prefs.putInt("bookShelfAD", adType.optInt("kbookshelf"));//书架广告是否开启
                    prefs.putInt("bookbannerAD", adType.optInt("kbookbanner"));//集合页广告是否开启
                    prefs.putInt("readBottomAD", adType.optInt("readbottom"));//阅读底部广告是否开启
                    prefs.putInt("readPageAD", adType.optInt("readpage"));//阅读页广告是否开启
                    prefs.putInt("rankBookListAD", adType.optInt("krankbooklist"));
                    prefs.putInt("readbannerAd", adType.optInt("kreadbanner"));

                    prefs.putString("ALERT", obj.optString("弹窗开").trim());
                    // alertContent is read back from preferences right after the write, so it
                    // equals the trimmed value just stored.
                    alertContent = prefs.getString("ALERT");

                    //开启弹窗渠道
                    popupChannel = obj.optString("开启弹窗渠道").trim();
                    // The split treats "|" as a literal character: "a|b|c" gives three elements,
                    // and an empty string gives one empty element, so these arrays are never empty
                    // afterwards.
                    alertChannels = alertContent.split("\\|");
                    popupChannels = popupChannel.split("\\|");

                    JSONObject gdtConfig = new JSONObject(obj.optString("广点通参数"));
                    prefs.putString("GDT_APP_ID", gdtConfig.optString("appId"));
                    prefs.putString("GDT_NATIVE_AD_ID", gdtConfig.optString("nativeId"));
                    prefs.putInt("ShareBtn", obj.optInt("ShareBtn"));
                    //任阅审核
                    auditSwitch = obj.optString("开启任阅审核").trim();
                    auditChannel = obj.optString("任阅审核渠道").trim();
                    auditChannels = auditChannel.split("\\|");
                    // 广告渠道
                    JSONArray channels = new JSONArray(obj.optString("广告渠道"));
                    // Clearing first drops channels missing from the new list. If a channel
                    // appears twice, the later version wins, and channelVersion ends up holding
                    // the last item's version.
                    channelVersions.clear();
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject channelItem = channels.optJSONObject(i);
                        String channel = channelItem.optString("channel").trim();
                        channelVersion = channelItem.optString("version").trim();
                        channelVersions.put(channel, channelVersion);
                    }
                    prefs.putInt("Reward_Video", obj.optInt("开始阅读"));
                    prefs.putInt("AD_OPEN_DATE", obj.optInt("广告天数"));
                    JSONObject gdtIdConfig = new JSONObject(obj.optString("广点通配置V1.1"));
                    prefs.putString("GDT_ID", gdtIdConfig.optString("ID"));
                    JSONObject gdtKey = gdtIdConfig.optJSONObject("KEY");
                    prefs.putString("GDT_SPLASH_KEY", gdtKey.optString("screen"));
                    prefs.putString("GDT_BOOKCOVER_KEY", gdtKey.optString("bookcover"));
                    prefs.putString("GDT_BOOKFLOW_KEY", gdtKey.optString("bookflow"));
                    prefs.putString("GDT_READBOTTOM_KEY", gdtKey.optString("banner"));
                    prefs.putString("GDT_READBANNER_KEY", gdtKey.optString("readerbottom"));
                    prefs.putString("GDT_READPAGE_KEY", gdtKey.optString("readpage"));

                    JSONObject gdtProbabilisticConfig = new JSONObject(obj.optString("广告调配"));
                    // Every list is cleared before refilling, so a response replaces the old
                    // weights instead of appending. A pick made in between sees an empty list and
                    // gets index 0.
                    screenAdWeights.clear();
                    bookCoverWeights.clear();
                    bookFlowWeights.clear();
                    bookBannerWeights.clear();
                    readerBottomWeights.clear();
                    readPageWeights.clear();
                    JSONArray screenAds = gdtProbabilisticConfig.optJSONArray("screen");
                    for (int i = 0; i < screenAds.length(); i++) {
                        int weight = screenAds.optInt(i);
                        screenAdWeights.add(weight);
                    }

                    JSONArray bookCoverAds = gdtProbabilisticConfig.optJSONArray("bookcover");
                    for (int i = 0; i < bookCoverAds.length(); i++) {
                        int weight = bookCoverAds.optInt(i);
                        bookCoverWeights.add(weight);
                    }

                    JSONArray bookFlowAds = gdtProbabilisticConfig.optJSONArray("bookflow");
                    for (int i = 0; i < bookFlowAds.length(); i++) {
                        int weight = bookFlowAds.optInt(i);
                        bookFlowWeights.add(weight);
                    }

                    JSONArray bookBannerAds = gdtProbabilisticConfig.optJSONArray("bookbanner");
                    for (int i = 0; i < bookBannerAds.length(); i++) {
                        int weight = bookBannerAds.optInt(i);
                        bookBannerWeights.add(weight);
                    }

                    JSONArray readerBottomAds = gdtProbabilisticConfig.optJSONArray("readerbottom");
                    for (int i = 0; i < readerBottomAds.length(); i++) {
                        int weight = readerBottomAds.optInt(i);
                        readerBottomWeights.add(weight);
                    }

                    JSONArray readPageAds = gdtProbabilisticConfig.optJSONArray("readpage");
                    for (int i = 0; i < readPageAds.length(); i++) {
                        int weight = readPageAds.optInt(i);
                        readPageWeights.add(weight);
                    }
                    Log.d("1111", "bottom data:" + data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }


    public int getSosTimes() {
        // Defaults to 3 when unset; requestConfig never writes this key.
        return prefs.getInt("SOS", 3);
    }

    public int getBackstageOpen() {
        return prefs.getInt("Backstage_open", 0);
    }

    public int getBackstageUseTime() {
        return prefs.getInt("Backstage_usentime", 0);
    }

    public int getAdOpenDate() {
        // Filled from the response's ad-day count, with a default of 3 before any response has
        // been stored.
        return prefs.getInt("AD_OPEN_DATE", 3);
    }

    /**
     * 判断小米渠道是否开启了1.0版本
     */
    private boolean hasXiaoMiChannel() {
        // Looks for one hard-coded channel key, splits its version string on "|" and returns true
        // if any piece is exactly "1.0". For example, "0.9|1.0" gives true and "1.0.1" gives
        // false. An empty map gives false.
        boolean isBanner = false;
        //versions小米可否的版本
        for (Map.Entry<String, String> entry : channelVersions.entrySet()) {
            if (entry.getKey().equals("XiaoMiMarket")) {
                String[] versions = entry.getValue().split("\\|");
                if (versions.length > 0) {
                    for (int i = 0; i < versions.length; i++) {
                        if ("1.0".equals(versions[i])) {
                            isBanner = true;
                        }
                    }
                }
            }
        }
        return isBanner;
    }

    /**
     * 判断小米渠道是否处于任阅审核
     */
    public boolean isAuditXiaoMi() {
        boolean isAudit = false;
        // Requires the audit switch to be exactly "1" and the channel key to appear among
        // auditChannels. Before any response, auditSwitch is "" and the result is false.
        if (auditSwitch.equals("1")) {
            if (auditChannels != null && auditChannels.length > 0) {
                for (int i = 0; i < auditChannels.length; i++) {
                    if ("XiaoMiMarket".equals(auditChannels[i])) {
                        isAudit = true;
                    }
                }
            }
        }
        return isAudit;
    }

    private int getAdPosition(List<Integer> adWeights) {
        int result = 0;
        // The truncated product is a whole number from 0 to 9, each equally likely.
        int probabilistic = (int) (Math.random() * 10);
        int frontNumber = 0;
        for (int i = 0; i < adWeights.size(); i++) {
            int backNumber = adWeights.get(i);
            // Weights are used as consecutive ranges: with [3, 7], draws 0 to 2 pick index 0 and
            // draws 3 to 9 pick index 1. If the weights add up to less than 10, the leftover draws
            // fall back to 0, a weight of 0 is never chosen, and an empty list always gives 0.
            if (probabilistic >= frontNumber && probabilistic < frontNumber + backNumber) {
                result = i;
                break;
            }
            frontNumber = frontNumber + backNumber;
        }
        return result;
    }

    public int pickScreenAd() {
        return getAdPosition(screenAdWeights);
    }

    public int pickBookCoverAd() {
        return getAdPosition(bookCoverWeights);
    }

    public int pickBookFlowAd() {
        return getAdPosition(bookFlowWeights);
    }

    public int pickBookBannerAd() {
        return getAdPosition(bookBannerWeights);
    }

    public int pickReaderBottomAd() {
        return getAdPosition(readerBottomWeights);
    }

    public int pickReadPageAd() {
        return getAdPosition(readPageWeights);
    }


    /**
     * 激励视频广告
     */
    public boolean isRewardVideoOpen() {
        boolean isRewardVideoOpen = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            // Reward_Video holds the response's start-reading flag. The channel check only runs
            // when both stored conditions hold.
            if (prefs.getInt("Reward_Video", 0) == 1) {
                isRewardVideoOpen = hasXiaoMiChannel();
            }
        }
        return isRewardVideoOpen;
    }

    /**
     * 导量
     */
    public Boolean isTrafficGuideOn() {
        Boolean isTrafficGuideOn = false;
        // trafficSetting lives only in memory, so this returns false after a restart until
        // requestConfig succeeds again.
        if (trafficSetting.equals("1")) {
            isTrafficGuideOn = hasXiaoMiChannel();
        }
        return isTrafficGuideOn;
    }

    /**
     * 广告类型：1或2，其余返回0
     */
    public int getAdType() {
        // Any stored value other than 1 or 2, including an unset key, gives 0.
        int adType = 0;
        if (prefs.getInt("AdType", 0) == 1) {
            adType = 1;
        }
        if (prefs.getInt("AdType", 0) == 2) {
            adType = 2;
        }
        return adType;
    }

    /**
     * 开屏广告
     */
    public Boolean isSplashAdOn() {
        Boolean isSplashAdOn = false;
        // Logs the stored splash switch on every call, before the checks run.
        Log.d("1111", "spUtils.getInt(\"SplashAD\",0)" + prefs.getInt("SplashAD", 0));
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("SplashAD", 0) == 1) {
                isSplashAdOn = hasXiaoMiChannel();
            }
        }
        return isSplashAdOn;
    }

    /**
     * 书架广告
     */
    public Boolean isBookShelfAdOn() {
        Boolean isBookShelfAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("bookShelfAD", 0) == 1) {
                isBookShelfAdOn = hasXiaoMiChannel();
            }
        }
        return isBookShelfAdOn;
    }

    /**
     * 集合页
     */
    public Boolean isBookBannerAdOn() {
        Boolean isBookBannerAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("bookbannerAD", 0) == 1) {
                isBookBannerAdOn = hasXiaoMiChannel();
            }
        }
        return isBookBannerAdOn;
    }

    /**
     * 阅读页底部
     */
    public Boolean isReadBottomAdOn() {
        Boolean isReadBottomAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("readBottomAD", 0) == 1) {
                isReadBottomAdOn = hasXiaoMiChannel();
            }
        }
        return isReadBottomAdOn;
    }

    /**
     * 阅读页
     */
    public Boolean isReadPageAdOn() {
        Boolean isReadPageAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("readPageAD", 0) == 1) {
                isReadPageAdOn = hasXiaoMiChannel();
            }
        }
        return isReadPageAdOn;
    }

    public Boolean isReadBannerAdOn() {
        Boolean isReadBannerAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("readbannerAd", 0) == 1) {
                isReadBannerAdOn = hasXiaoMiChannel();
            }
        }
        return isReadBannerAdOn;
    }

    /**
     * bookstore页
     */
    public Boolean isBookstoreAdOn() {
        Boolean isBookstoreAdOn = false;
        // Unlike most switches here, this ignores APP_OPEN_DAY_OK and the channel version check
        // and depends only on the stored flag.
        if (prefs.getInt("bookstoreAD", 0) == 1) {
            isBookstoreAdOn = true;
        }
        return isBookstoreAdOn;
    }

    /**
     * booklist页
     */
    public Boolean isBookListAdOn() {
        Boolean isBookListAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("bookListAD", 0) == 1) {
                isBookListAdOn = hasXiaoMiChannel();
            }
        }
        return isBookListAdOn;
    }

    /**
     * 排行榜页booklist
     */
    public Boolean isRankBookListAdOn() {
        Boolean isRankBookListAdOn = false;
        if (prefs.getBoolean("APP_OPEN_DAY_OK", false)) {
            if (prefs.getInt("rankBookListAD", 0) == 1) {
                isRankBookListAdOn = hasXiaoMiChannel();
            }
        }
        return isRankBookListAdOn;
    }

    public Boolean isBookDetailAdOn() {
        Boolean isBookDetailAdOn = false;
        // Uses membership in popupChannels instead of the channel version list and ignores
        // APP_OPEN_DAY_OK. Since popupChannels lives in memory, this is false after a restart
        // until requestConfig succeeds.
        if (prefs.getInt("bookdetailAD", 0) == 1) {
            boolean isBanner = false;
            if (popupChannels != null && popupChannels.length > 0) {
                for (int i = 0; i < popupChannels.length; i++) {
                    if ("XiaoMiMarket".equals(popupChannels[i])) {
                        isBanner = true;
                    }
                }
            }
            isBookDetailAdOn = isBanner;
        }
        return isBookDetailAdOn;
    }

    /**
     * 分享按钮
     */
    public Boolean isShareBtnOn() {
        Boolean isShareBtnOn = false;
        // ShareBtn is copied from the response's top-level field, so this survives restarts.
        if (prefs.getInt("ShareBtn", 0) == 1) {
            isShareBtnOn = true;
        }
        return isShareBtnOn;
    }


    /**
     * 包含此弹窗渠道
     */
    public boolean isAlertChannelOn() {
        // Reads the in-memory alertContent, not the stored ALERT value, so it is false until a
        // response has been processed in this process.
        if (alertContent != null && !"".equals(alertContent)) {
            return hasXiaoMiChannel();
        }
        return false;
    }

    public boolean hasValidAlertConfig() {
        // Requires exactly three pipe-separated segments, as in "a|b|c". When alertContent is "",
        // the check stops before the array is read.
        return !"".equals(alertContent) && alertChannels.length == 3;
    }

    /**
     * 显示内容
     */
    public String getAlertText() {
        // Reads the stored value, so the last alert text is returned even after a restart. An
        // empty or unset value gives null.
        if (!"".equals(prefs.getString("ALERT"))) {
            return prefs.getString("ALERT");
        } else {
            return null;
        }
    }

    /**
     * 弹窗内容的第一段
     */
    public String getFirstAlertChannel() {
        // Needs a processed response first; after that the split guarantees at least one element.
        return alertChannels[0];
    }

    public String getGdtAppId() {
        // These key getters return "" until requestConfig has stored a value.
        return prefs.getString("GDT_APP_ID");
    }

    public String getGdtNativeAdId() {
        return prefs.getString("GDT_NATIVE_AD_ID");
    }

    public String getGdtId() {
        return prefs.getString("GDT_ID");
    }

    public String getGdtSplashKey() {
        return prefs.getString("GDT_SPLASH_KEY");
    }

    public String getGdtBookCoverKey() {
        return prefs.getString("GDT_BOOKCOVER_KEY");
    }

    public String getGdtBookFlowKey() {
        return prefs.getString("GDT_BOOKFLOW_KEY");
    }

    public String getGdtReadBottomKey() {
        return prefs.getString("GDT_READBOTTOM_KEY");
    }

    public String getGdtReadPageKey() {
        return prefs.getString("GDT_READPAGE_KEY");
    }

    public String getGdtReadBannerKey() {
        return prefs.getString("GDT_READBANNER_KEY");
    }
}
