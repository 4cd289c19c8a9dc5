/*
 * Tracks a finger over nine hit circles and keeps the points touched, in order and without
 * repeats. While the finger is down, lines join the points and run on to the finger. Geometry is
 * recomputed from the current size on every call: a square of side min(width, height), centred and
 * split into 3x3 cells. One clearTask, posted with different delays, erases a finished pattern
 * unless a new stroke starts first. reset cancels it, so two pending clears never stack.
 */
package com.belvarex.ui.gesture.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pattern lock: a 3x3 grid whose points are numbered 1 to 9 from top left to bottom right. The
 * points crossed, in order, make the password, so the top row gives "123". Lifting the finger hands
 * it to the OnCompleteListener. markError and clearPassword clear the pattern a moment later and
 * allow touch again.
 */
public class LocusPassWordView extends View {

	/** How long an error pattern stays shown, in ms. */
	private static final long ERROR_TIME = 1000;
	/** How long clearPassword keeps the pattern shown, in ms. */
	private static final long CLEAR_TIME = 500;

	/**
	 * Zero-based indices 0 to 8, in the order crossed.
	 */
	private final List<Integer> sPoints = new ArrayList<Integer>();
	/**
	 * When false, touches are refused. disableTouch sets it; enableTouch and every reset,
	 * including the delayed clear, set it back.
	 */
	private boolean isTouch = true;
	private boolean isError = false;
	/**
	 * True from ACTION_DOWN to ACTION_UP. The line to the finger is drawn only then.
	 */
	private boolean isDrawing = false;
	/**
	 * The last finger position, the loose end of that line.
	 */
	private float moveX, moveY;
	private String cannotTouch_Str;
	private OnCompleteListener mCompleteListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * A single instance, so removeCallbacks can cancel whatever clear is pending.
	 */
	private final Runnable clearTask = new Runnable() {
		@Override
		public void run() {
			reset();
		}
	};

	public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocusPassWordView(Context context) {
		super(context);
	}

	public interface OnCompleteListener {
		public void onComplete(String password);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.mCompleteListener = listener;
	}

	/** Text shown as a toast when the view is touched while touch is disabled. */
	public void setCannotTouch_Str(String str) {
		this.cannotTouch_Str = str;
	}

	public void enableTouch() {
		isTouch = true;
	}

	public void disableTouch() {
		isTouch = false;
	}

	/** Shows the pattern as wrong, then clears it. */
	public void markError() {
		isError = true;
		invalidate();
		// Cancelling any earlier clear keeps the red pattern up for the full ERROR_TIME.
		removeCallbacks(clearTask);
		postDelayed(clearTask, ERROR_TIME);
	}

	/** Keeps the pattern for a moment, then clears it. */
	public void clearPassword() {
		removeCallbacks(clearTask);
		postDelayed(clearTask, CLEAR_TIME);
	}

	/** Clears the pattern now and allows touch. */
	public void reset() {
		// Cancelling the pending clear here stops a clear posted for an old pattern from wiping a
		// new stroke.
		removeCallbacks(clearTask);
		sPoints.clear();
		isError = false;
		isDrawing = false;
		enableTouch();
		invalidate();
	}

	/** Writes the pattern as drawn now to a PNG file. */
	public void saveToFile(String path) {
		// createBitmap throws if the view has no size yet, so call this only after layout.
		Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the view as it stands, red error colour included, or a half-drawn line if called
		// mid-stroke.
		draw(new Canvas(bm));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private float cell() {
		// The cell side. A 300x450 view gives 100, so the grid is 300x300.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float pointX(int i) {
		// Centres the grid across the width. At 300x450, the centre point i = 4 gets x = 0 + 100 *
		// 1.5 = 150.
		return (getWidth() - cell() * 3) / 2 + cell() * (i % 3 + 0.5f);
	}

	private float pointY(int i) {
		// Centres it down the height. At 300x450 the offset is (450 - 300) / 2 = 75, so point 4 is
		// at y = 75 + 150 = 225.
		return (getHeight() - cell() * 3) / 2 + cell() * (i / 3 + 0.5f);
	}

	/** Index of the point under (x, y), or -1. */
	private int pointAt(float x, float y) {
		// The hit radius is 35% of a cell, 35 px for a 100 px cell. That is wider than the drawn
		// 20%, but neighbouring areas can't overlap, so the first match is the only one.
		float r = cell() * 0.35f;
		for (int i = 0; i < 9; i++) {
			float dx = x - pointX(i), dy = y - pointY(i);
			if (dx * dx + dy * dy <= r * r) {
				return i;
			}
		}
		return -1;
	}

	private void addPoint(float x, float y) {
		int i = pointAt(x, y);
		// A point already in the pattern is skipped, so crossing back over it adds nothing.
		if (i >= 0 && !sPoints.contains(i)) {
			sPoints.add(i);
		}
		// Kept even off a point, for the trailing line.
		moveX = x;
		moveY = y;
	}

	private String toPointString() {
		StringBuilder sb = new StringBuilder();
		for (int i : sPoints) {
			// i + 1 turns the index into its digit: index 0 gives "1", index 8 gives "9".
			sb.append(i + 1);
		}
		return sb.toString();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isTouch) {
			// The toast shows only on the down event, so a blocked touch gives one toast.
			// Returning false there also stops the rest of that gesture from arriving.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !TextUtils.isEmpty(cannotTouch_Str)) {
				Toast.makeText(getContext(), cannotTouch_Str, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke clears the previous pattern.
			reset();
			isDrawing = true;
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// The pattern stays on screen after lifting until markError, clearPassword or reset
			// runs.
			isDrawing = false;
			invalidate();
			if (mCompleteListener != null) {
				// A stroke that hit no point passes "".
				mCompleteListener.onComplete(toPointString());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the pattern without calling the listener.
			reset();
			return true;
		default:
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The circle radius is 20% of a cell, and lines are a third of that. A 100 px cell gives
		// radius 20 and lines about 6.7 px wide.
		float r = cell() * 0.2f;
		int color = isError ? Color.RED : Color.rgb(0x33, 0x99, 0xFF);
		mPaint.setStrokeWidth(r / 3);
		mPaint.setColor(color);
		// Lines go first, so the circles are painted over their ends.
		for (int k = 1; k < sPoints.size(); k++) {
			int a = sPoints.get(k - 1), b = sPoints.get(k);
			canvas.drawLine(pointX(a), pointY(a), pointX(b), pointY(b), mPaint);
		}
		if (isDrawing && !sPoints.isEmpty()) {
			int last = sPoints.get(sPoints.size() - 1);
			canvas.drawLine(pointX(last), pointY(last), moveX, moveY, mPaint);
		}
		for (int i = 0; i < 9; i++) {
			boolean on = sPoints.contains(i);
			// Points in the pattern are filled in its colour; the others are grey outlines.
			mPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setColor(on ? color : Color.GRAY);
			canvas.drawCircle(pointX(i), pointY(i), r, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
	}
}
