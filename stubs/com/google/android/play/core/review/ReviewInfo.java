// Stand-in for Play Core's ReviewInfo: a token for launching the review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
