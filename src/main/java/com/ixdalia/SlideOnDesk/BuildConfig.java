package com.ixdalia.SlideOnDesk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
