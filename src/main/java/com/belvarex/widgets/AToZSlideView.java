/*
 * Draws 27 index letters in equal vertical slots and maps a touch's y position to a slot index.
 * The choose field holds the current slot, so the listener hears only about changes; lifting the
 * finger or a cancelled gesture resets it to -1.
 */
package com.belvarex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Letter bar beside the contacts list: "#" (names starting with a digit) then A to Z, stacked from
 * top to bottom in equal slots. Touching or sliding reports the letter under the finger each time
 * it changes; lifting the finger reports onTouchingLetterUp.
 */
public class AToZSlideView extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * -1 means no letter is selected, so any slot touched next counts as a change.
	 */
	private int choose = -1;
	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AToZSlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AToZSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AToZSlideView(Context context) {
		super(context);
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);

		public void onTouchingLetterUp();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets a 1/27 share of the height, so a 540 px view gives 20 px slots.
		float slot = (float) getHeight() / LETTERS.length;
		// The text size is 80% of the slot or of the width, whichever is smaller, so the letters
		// also fit a narrow bar.
		paint.setTextSize(Math.min(slot * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.DKGRAY);
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits 0.8 of a slot down, so letter i is drawn inside slot i; with 20 px
			// slots, "A" is drawn at 36 px.
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// A finger above or below the bar selects nothing.
			int c = (int) Math.floor(event.getY() / getHeight() * LETTERS.length);
			// With a 540 px view, y = 50 gives floor(50 / 540 * 27) = 2, so "B" is reported;
			// further moves within that slot report nothing.
			if (c != choose && c >= 0 && c < LETTERS.length) {
				choose = c;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[c]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			if (listener != null) {
				listener.onTouchingLetterUp();
			}
			break;
		}
		// Returning true keeps the gesture's later MOVE and UP events coming to this view.
		return true;
	}
}
