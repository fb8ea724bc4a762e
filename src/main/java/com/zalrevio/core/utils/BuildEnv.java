package com.zalrevio.core.utils;

import com.zalrevio.core.APPContext;

/**
 * The build environment, from the string resource build_env: remote (0), beta (2), release (3),
 * any other (1).
 */
public class BuildEnv {

    public static int index() {
        switch (ResFinder.string(APPContext.get(), "build_env")) {
            case "remote":
                return 0;
            case "beta":
                return 2;
            case "release":
                return 3;
            default:
                return 1;
        }
    }
}
