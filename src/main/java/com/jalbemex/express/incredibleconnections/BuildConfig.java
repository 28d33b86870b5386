package com.jalbemex.express.incredibleconnections;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
