package com.welrivik.stablegenius.audio;

public final class R {
    private R() {
    }
}
