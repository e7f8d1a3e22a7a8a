// Stand-in for com.google.android.play.core.review.ReviewInfo: the handle of a review flow. The store
// stand-in offers no review flow, so none is ever issued.
package com.google.android.play.core.review;

public final class ReviewInfo {

    private ReviewInfo() {
    }
}
