package com.jalnebex.quanminkuaidi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
