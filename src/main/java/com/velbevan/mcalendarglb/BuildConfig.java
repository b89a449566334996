package com.velbevan.mcalendarglb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
