// Stand-in for com.google.android.play.core.review.ReviewManager of a store that offers no in-app review:
// requestReviewFlow fails, and launchReviewFlow ends at once without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;

import w2.l_2;

public class ReviewManager {

    ReviewManager() {
    }

    public l_2<ReviewInfo> requestReviewFlow() {
        return new l_2<>(null, new UnsupportedOperationException("in-app review is not offered"));
    }

    public l_2<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new l_2<>(null, null);
    }
}
