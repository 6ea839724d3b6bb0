package com.mivovel.hamsterhopbeta2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
