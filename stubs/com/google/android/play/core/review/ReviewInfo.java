/* Stand-in for Google Play In-App Review: see ReviewManagerFactory.java. */
package com.google.android.play.core.review;

/** Handed out by a successful review flow request. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
