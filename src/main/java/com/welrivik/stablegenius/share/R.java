package com.welrivik.stablegenius.share;

public final class R {
    private R() {
    }
}
