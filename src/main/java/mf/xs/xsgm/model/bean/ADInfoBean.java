/*
 * Holds one ad's image path, text, type flags, download URL and the report URLs for each stage.
 * RemoteRepository.getPromotionAds fills every field except isGdt.
 */
package mf.xs.xsgm.model.bean;

/**
 * 一条广告：推广服务器的数据，或者广告 SDK 的数据
 */
public class ADInfoBean {

    private String adImgPath;
    private String adBrief;
    private String adAppName;
    /**
     * Parsed with optInt, so a missing value becomes 0.
     */
    private int adType;
    /**
     * getPromotionAds never sets this, so it stays 0 for ads from the promotion server.
     */
    private int isGdt;
    private String downloadUrl;
    /**
     * A missing report URL is parsed as "", and AdHelper.report skips that value without sending a
     * request.
     */
    private String showReport;
    private String clickReport;
    private String downloadStartReport;
    private String downloadEndReport;
    private String appInstallReport;

    public String getAdImgPath() {
        return adImgPath;
    }

    public void setAdImgPath(String adImgPath) {
        this.adImgPath = adImgPath;
    }

    public String getAdBrief() {
        return adBrief;
    }

    public void setAdBrief(String adBrief) {
        this.adBrief = adBrief;
    }

    public String getAdAppName() {
        return adAppName;
    }

    public void setAdAppName(String adAppName) {
        this.adAppName = adAppName;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getIsGdt() {
        return isGdt;
    }

    public void setIsGdt(int isGdt) {
        this.isGdt = isGdt;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getShowReport() {
        return showReport;
    }

    public void setShowReport(String showReport) {
        this.showReport = showReport;
    }

    public String getClickReport() {
        return clickReport;
    }

    public void setClickReport(String clickReport) {
        this.clickReport = clickReport;
    }

    public String getDownloadStartReport() {
        return downloadStartReport;
    }

    public void setDownloadStartReport(String downloadStartReport) {
        this.downloadStartReport = downloadStartReport;
    }

    public String getDownloadEndReport() {
        return downloadEndReport;
    }

    public void setDownloadEndReport(String downloadEndReport) {
        this.downloadEndReport = downloadEndReport;
    }

    public String getAppInstallReport() {
        return appInstallReport;
    }

    public void setAppInstallReport(String appInstallReport) {
        this.appInstallReport = appInstallReport;
    }
}
