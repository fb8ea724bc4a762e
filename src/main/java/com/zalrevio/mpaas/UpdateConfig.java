/*
 * Both nested configs and every parameter map start empty rather than null, so reading the params
 * of a config never set gives an empty map. The url fields have no default and may be null.
 */
package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * checkAppUpgrade's argument: the version server's URL and parameters, and the meta server's.
 */
public class UpdateConfig {

    private VersionConfig version = new VersionConfig();
    private MetaConfig meta = new MetaConfig();

    public VersionConfig getVersion() {
        return version;
    }

    public MetaConfig getMeta() {
        return meta;
    }

    /**
     * Only params is initialised, so a version config read before its url is set has a null url.
     */
    public static class VersionConfig {
        private String url;
        private LinkedTreeMap<String, String> params = new LinkedTreeMap<>();

        public String getUrl() {
            return url;
        }

        public LinkedTreeMap<String, String> getParams() {
            return params;
        }
    }
}
