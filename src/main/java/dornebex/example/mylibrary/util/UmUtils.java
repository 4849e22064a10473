package dornebex.example.mylibrary.util;

/**
 * 统计回调：由应用实现，RegulateActivity 在点击和生命周期中调用
 */
public interface UmUtils {

    /** 点击去评价 */
    void sureGoToMarket();

    /** 点击取消 */
    void unGoToMarket();

    /** 页面暂停 */
    void umPause();

    /** 页面恢复 */
    void umResume();
}
