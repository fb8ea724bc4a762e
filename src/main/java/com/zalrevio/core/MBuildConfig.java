package com.zalrevio.core;

import com.zalrevio.core.utils.BuildEnv;

/**
 * The older name of the build environment: the same setting as BuildEnv.
 */
public class MBuildConfig {

    public static boolean isRemote() {
        return BuildEnv.index() == 0;
    }

    public static boolean isBeta() {
        return BuildEnv.index() == 2;
    }

    public static boolean isRelease() {
        return BuildEnv.index() == 3;
    }
}
