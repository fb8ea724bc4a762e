package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Meta data as the meta server answers it and as default_meta.json holds it: the parameters it is
 * for, and the data (with publish_time and tenant_id) that the page gets.
 */
public class MetaEntity {

    private int code;
    private String msg;
    private LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
    private LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public LinkedTreeMap<String, String> getParams() {
        return params;
    }

    public LinkedTreeMap<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "MetaEntity{code=" + code + ", msg='" + msg + "'}";
    }
}
