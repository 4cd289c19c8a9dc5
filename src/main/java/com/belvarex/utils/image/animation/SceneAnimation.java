/*
 * Plays frames by chaining Runnables posted on the view: each step shows one frame and, while
 * frames remain, schedules the next one after the delay.
 */
package com.belvarex.utils.image.animation;

import android.widget.ImageView;

/**
 * Frame animation on an ImageView, started by the constructor: each frame is shown for frameMillis,
 * once, and the last frame stays. Nine frames at 100 ms take 900 ms.
 */
public class SceneAnimation {

	private final ImageView mView;
	private final int[] mFrameRess;
	private final int mDuration;

	public SceneAnimation(ImageView view, int[] frameRess, int duration) {
		mView = view;
		mFrameRess = frameRess;
		mDuration = duration;
		play(0);
	}

	private void play(final int i) {
		mView.setImageResource(mFrameRess[i]);
		// Stopping here leaves the last frame on screen; nothing cancels steps already posted.
		if (i + 1 < mFrameRess.length) {
			mView.postDelayed(new Runnable() {
				@Override
				public void run() {
					play(i + 1);
				}
			}, mDuration);
		}
	}
}
