package com.zalrevio.apploglib.bean;

import com.zalrevio.core.utils.GsonInit;

/**
 * A plugin call or its answer: class, method, arguments (kept only at level 1) and time.
 */
public class LogDataWithPlugin extends LogData {

    private String className;
    private String method;
    private String args;
    private String time;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String dataToString() {
        return GsonInit.toJson(this);
    }
}
