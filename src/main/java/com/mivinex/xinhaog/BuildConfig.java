package com.mivinex.xinhaog;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
