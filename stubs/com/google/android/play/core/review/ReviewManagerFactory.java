// Stand-in for com.google.android.play.core.review.ReviewManagerFactory: create gives the review manager of
// the store stand-in (a review flow that shows nothing).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
