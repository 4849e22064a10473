package com.qq.e.comm.util;

/**
 * Stand-in for the native ad SDK's error (not the SDK's code): made with a code and a message, which nothing reads.
 */
public class AdError {

    public AdError(int errorCode, String errorMsg) {
    }
}
