/*
 * Stand-in for Google Play In-App Review (com.google.android.play:review), an
 * app-store service that the registries reached here don't serve. Only the
 * calls that StableGeniusReview makes. As with the real service, a review flow
 * can be requested only where the Play Store app is installed; launching it
 * completes without telling what the user did.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

public final class ReviewManagerFactory {
    private static final String PLAY_STORE = "com.android.vending";

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                try {
                    context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
                    return new Task<>(true, new ReviewInfo());
                } catch (PackageManager.NameNotFoundException e) {
                    return new Task<>(false, null);
                }
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                return new Task<>(true, null);
            }
        };
    }
}
