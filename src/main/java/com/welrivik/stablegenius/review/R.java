package com.welrivik.stablegenius.review;

public final class R {
    private R() {
    }
}
