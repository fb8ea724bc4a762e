package com.zalrevio.plugin.rongyun.common;

/**
 * What the page gets: {result: …}.
 */
public class RongResult<T> {

    private T result;

    public void setResult(T result) {
        this.result = result;
    }
}
