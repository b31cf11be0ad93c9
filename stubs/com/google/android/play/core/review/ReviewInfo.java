// Stand-in for Play Core's ReviewInfo: the type only, as no store ever hands one out here.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
