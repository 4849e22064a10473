package app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 运营配置的响应是 UTF-8 JSON 的 Base64 编码，这里还原成 JSON 文本
 */
public class ResponseDecoder {

    public static String decode(String body) {
        // body must not be null. Invalid Base64 throws IllegalArgumentException.
        return new String(Base64.decode(body.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
