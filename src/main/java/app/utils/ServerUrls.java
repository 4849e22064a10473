/*
 * Each method reads a system property on every call and falls back to a built-in address. A later
 * System.setProperty therefore takes effect the next time a URL is built from it.
 */
package app.utils;

/**
 * 服务器地址：每个地址是一个设置（同名的系统属性），默认是程序自己的地址
 */
public class ServerUrls {

    /** 书籍接口 */
    public static String bookApi() {
        return System.getProperty("xsgm.bookApi", "http://api.zhuishushenqi.com");
    }

    /** 运营配置 */
    public static String config() {
        return System.getProperty("xsgm.config", "http://api.config.example/params/mf.xs.xsgm");
    }

    /** 在线参数 */
    public static String onlineParams() {
        return System.getProperty("xsgm.onlineParams", "http://api.params.example/online/params/mf.xs.xsgm");
    }

    /** 推广广告 */
    public static String promotion() {
        return System.getProperty("xsgm.promotion", "http://api.promotion.example/ads");
    }
}
