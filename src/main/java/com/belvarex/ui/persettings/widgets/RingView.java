/*
 * Keeps its own bitmap and draws it itself, through a matrix built from scale and the drag
 * offsets, then paints the mask on top. The image that ImageView itself holds is not used.
 * getBitmap uses the same matrix, so the saved square matches what the user sees inside the
 * circle. circle_radius and offset_y are public fields that must be set before setHeadView, which
 * reads circle_radius.
 */
package com.belvarex.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Head clipping view: a picture under a dimmed mask with a clear circle of radius circle_radius,
 * centred across the width at offset_y from the top. When movable the picture can be dragged under
 * the circle; getBitmap returns the square around the circle.
 */
public class RingView extends ImageView {

	public int circle_radius;
	public int offset_y;

	private boolean moveAble = false;
	private Bitmap mBitmap;
	/** Scale of the picture, and its centre's distance from the circle's centre. */
	private float scale = 1f, dx, dy;
	private float lastX, lastY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RingView(Context context) {
		super(context);
	}

	public void setMoveAble(boolean moveAble) {
		this.moveAble = moveAble;
	}

	/** Shows the current head, scaled to fill the circle. */
	public void setHeadView(Bitmap bm) {
		// Makes the shorter side equal to the diameter. Example: radius 150 and a 600x400 picture
		// give a scale of 300 / 400 = 0.75, so the picture becomes 450x300 and covers the circle.
		place(bm, 2f * circle_radius / Math.min(bm.getWidth(), bm.getHeight()));
	}

	/** Shows a new picture at its own size, centred on the circle. */
	@Override
	public void setImageBitmap(Bitmap bm) {
		place(bm, 1f);
	}

	private void place(Bitmap bm, float s) {
		mBitmap = bm;
		scale = s;
		// A new picture discards any earlier drag.
		dx = 0;
		dy = 0;
		invalidate();
	}

	private Matrix pictureMatrix() {
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		// Puts the scaled picture's centre at the circle's centre, plus the drag offset. For a
		// 450x300 scaled picture in a view 720 wide with offset_y 400, the top-left corner is at
		// (135, 250) before any drag.
		m.postTranslate(getWidth() / 2f + dx - mBitmap.getWidth() * scale / 2,
				offset_y + dy - mBitmap.getHeight() * scale / 2);
		return m;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!moveAble || mBitmap == null) {
			return super.onTouchEvent(event);
		}
		// Only moves add to the offset. DOWN and UP just record the position, so each drag starts
		// from where the finger touched.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			dx += event.getX() - lastX;
			dy += event.getY() - lastY;
			invalidate();
		}
		lastX = event.getX();
		lastY = event.getY();
		// The event is consumed so that the following MOVE events are delivered to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, pictureMatrix(), bitmapPaint);
		}
		Path mask = new Path();
		// EVEN_ODD makes the circle a hole in the rectangle, so the fill darkens everything except
		// the circle.
		mask.setFillType(Path.FillType.EVEN_ODD);
		mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		mask.addCircle(getWidth() / 2f, offset_y, circle_radius, Path.Direction.CW);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x99000000);
		canvas.drawPath(mask, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(getWidth() / 2f, offset_y, circle_radius, mPaint);
	}

	/** The part of the picture in the square around the circle, 2 * circle_radius wide. */
	public Bitmap getBitmap(Context context) {
		int d = 2 * circle_radius;
		Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		// White fills any part of the square that the picture does not cover.
		c.drawColor(Color.WHITE);
		if (mBitmap != null) {
			// Shifts view coordinates so the circle's centre, (getWidth() / 2, offset_y), lands at
			// (circle_radius, circle_radius), the middle of the output.
			c.translate(circle_radius - getWidth() / 2f, circle_radius - offset_y);
			c.drawBitmap(mBitmap, pictureMatrix(), bitmapPaint);
		}
		return out;
	}
}
