package com.zalrevio.apploglib.bean;

/**
 * What a log entry holds, written as its content.
 */
public abstract class LogData {

    public abstract String dataToString();
}
