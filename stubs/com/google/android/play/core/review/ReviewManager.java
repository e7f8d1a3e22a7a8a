// Stand-in for com.google.android.play.core.review.ReviewManager: requestReviewFlow answers with a ReviewInfo,
// and launchReviewFlow completes at once without showing anything, as a store may.
package com.google.android.play.core.review;

import android.app.Activity;

import w2.l_2;

public class ReviewManager {

    ReviewManager() {
    }

    public l_2<ReviewInfo> requestReviewFlow() {
        return new l_2<>(new ReviewInfo(), null);
    }

    public l_2<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new l_2<>(null, null);
    }
}
