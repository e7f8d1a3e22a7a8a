// Stand-in for com.google.android.play.core.review.ReviewInfo: the handle of a review flow, issued by the
// review manager stand-in.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
