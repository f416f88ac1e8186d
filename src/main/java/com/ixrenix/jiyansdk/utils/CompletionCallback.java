package com.ixrenix.jiyansdk.utils;

/**
 * The caller's callback: data on success, or the exception with its code, message and detail.
 */
public interface CompletionCallback {
    <T> void handler(T data, JiYanException exception);
}
