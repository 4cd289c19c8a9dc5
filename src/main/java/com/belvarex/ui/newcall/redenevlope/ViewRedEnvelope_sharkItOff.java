/*
 * A SurfaceView that draws two lines of prompt text and a ball bitmap, moves the ball with the
 * accelerometer, and tells a listener when the ball jumps far enough. onSensorChanged moves mPosX
 * and mPosY and keeps them inside the area where the ball fits. A thread started in surfaceCreated
 * redraws and compares positions. When a jump exceeds 80 * r, it posts to mHandler, which calls
 * the listener, and stops its loop. Before surfaceCreated the clamp limits are 0, so the ball
 * stays at the top left corner.
 */
package com.belvarex.ui.newcall.redenevlope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvarex.R;
import com.belvarex.utils.Common;

public class ViewRedEnvelope_sharkItOff extends SurfaceView implements
		SurfaceHolder.Callback, Runnable, SensorEventListener {
	Paint mPaint = null;
	Paint mTextPaint = null;

	SurfaceHolder mSurfaceHolder = null;
	boolean mRunning = false;
	Canvas mCanvas = null;

	/**
	 * Written by the main thread in surfaceDestroyed and read by the drawing thread, so it is
	 * volatile.
	 */
	volatile boolean mIsRunning = false;
	private Thread mThread = null;

	private SensorManager mSensorMgr = null; // 重力传感器服务
	Sensor mSensor = null;
	/**
	 * Milliseconds each drawing loop pass lasts at least, including the drawing time.
	 */
	public static final int TIME_IN_FRAME = 50;

	int mScreenWidth = 0; // 屏幕宽度
	int mScreenHeight = 0; // 屏幕高度
	private int mScreenBallWidth = 0;
	private int mScreenBallHeight = 0;
	private float mPosX = 0;
	private float mPosY = 0;
	private float oldPosX = 0;
	private float oldPosY = 0;
	private float mGX = 0; // 重力在三个坐标轴的分力
	private float mGY = 0;
	private float mGZ = 0;
	private Bitmap mbitmapBall;
	private String text1;
	private String text2;
	private Context context;
	private Paint.FontMetrics fm;

	public ViewRedEnvelope_sharkItOff(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initWidget();
	}

	public ViewRedEnvelope_sharkItOff(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initWidget();
	}

	public ViewRedEnvelope_sharkItOff(Context context) {
		super(context);
		this.context = context;
		initWidget();
	}

	/**
	 * Scale for text size and the shake threshold: the first value of Common.getDevicePix divided
	 * by 480. For example, 960 gives r 2, text size 40 and a threshold of 160.
	 */
	private float r;

	@SuppressWarnings("deprecation")
	private void initWidget() {
		this.text1 = context.getResources().getString(R.string.shark_notify_1);
		this.text2 = context.getResources().getString(R.string.shark_notify_2);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);

		mCanvas = new Canvas();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		r = Common.getDevicePix(getContext())[0]/480;
		Log.e("TAG", "R:"+r);
		mPaint.setTextSize(20 * r);

		fm = mPaint.getFontMetrics();
		mbitmapBall = BitmapFactory.decodeResource(getResources(),
				R.drawable.re_shark_icon);

		// 取得重力传感器器
		mSensorMgr = (SensorManager) (context
				.getSystemService(Context.SENSOR_SERVICE));
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // 重力传感器
		// Registered at construction and again in surfaceCreated; surfaceDestroyed unregisters it.
		mSensorMgr.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);

		// The view is not laid out yet, so getWidth returns 0 here and the ball starts at x 0.
		mPosX = getWidth();
	}

	// 绘制
	private void Draw() {
		if (mIsRunning == true) {
			mCanvas.drawRGB(255, 255, 255);
			// Estimates text1's width as its length times 0.8 times the font height, and centres
			// it on that estimate. Both lines use this x, and the second is drawn one line height
			// (bottom minus top) lower.
			float center = getWidth() / 2 - ((fm.descent - fm.ascent) * 0.8f)
					* text1.length() / 2;
			mCanvas.drawText(text1, center, getHeight() / 2, mPaint);
			mCanvas.drawText(text2, center, getHeight() / 2 + fm.bottom
					- fm.top, mPaint);
			mCanvas.drawBitmap(mbitmapBall, mPosX, mPosY, mPaint);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mIsRunning = true;
		mSensorMgr.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		mThread = new Thread(this);
		mThread.start();

		mScreenWidth = getWidth();
		mScreenHeight = getHeight();
		// The furthest x and y at which the whole bitmap still fits on the surface;
		// onSensorChanged clamps to these.
		mScreenBallWidth = mScreenWidth - mbitmapBall.getWidth();
		mScreenBallHeight = mScreenHeight - mbitmapBall.getHeight();
	}

	// 销毁时触发
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsRunning = false;
		// The surface must not be drawn on once this returns.
		try {
			// Waits for the drawing thread to leave its loop, which ends once mIsRunning is false.
			mThread.join();
		} catch (InterruptedException e) {
		}

		// 取消重力传感器监听
		try {
			mSensorMgr.unregisterListener(this, mSensor);
		} catch (Exception e) {
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// listener 当摇得足够激烈时，中断同时执行callBack
			listener.onSharkFinishListener();
		}
	};

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void run() {
		// Each pass draws one frame, then spins until TIME_IN_FRAME has passed, checking the
		// ball's movement the whole time.
		while (mIsRunning) {

			long startTime = System.currentTimeMillis();

			// 保证正常运行，不报错误
			if (mCanvas == null) {
				break;
			}

			// 绘图
			synchronized (mSurfaceHolder) {
				Canvas canvas = mSurfaceHolder.lockCanvas();
				// No canvas while the surface is gone: nothing is drawn, and mCanvas keeps the last
				// one, so a thread started when the surface comes back draws again.
				if (canvas != null) {
					mCanvas = canvas;
					Draw();
					mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				}
			}

			// Decide to shark or not
			long endTime = System.currentTimeMillis();
			int diffTime = (int) (endTime - startTime);
			// oldPos is updated on every spin, so dX and dY are movement since the previous check.
			// Only rightward or downward jumps count. For example, with r 1, one sensor event with
			// an x value of -20 moves mPosX 100 to the right, and 100 > 80 fires.
			while (diffTime <= ViewRedEnvelope_sharkItOff.TIME_IN_FRAME) {
				diffTime = (int) (System.currentTimeMillis() - startTime);
				float dX = mPosX - oldPosX;
				oldPosX = mPosX;
				float dY = mPosY - oldPosY;
				oldPosY = mPosY;
				Log.e("TAG", "---------------" + oldPosX + "\n" + oldPosY);
				if (dX > 80 * r || dY > 80 * r) {
					if (listener != null) {
						// Posting to mHandler makes the listener run on the thread that created
						// the view, not on this drawing thread. Clearing mIsRunning ends the outer
						// loop after this pass.
						mHandler.sendEmptyMessage(1);
						mIsRunning = false;
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// 传感器信号改变
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 获取三个方向值
		mGX = event.values[0];
		mGY = event.values[1];
		mGZ = event.values[2];

		// Tilt moves the ball five pixels per unit of acceleration: x is subtracted and y added,
		// then both are clamped to the range set in surfaceCreated.
		mPosX -= mGX * 5;
		mPosY += mGY * 5;

		if (mPosX < 0) {
			mPosX = 0;
		} else if (mPosX > mScreenBallWidth) {
			mPosX = mScreenBallWidth;
		}

		if (mPosY < 0) {
			mPosY = 0;
		} else if (mPosY > mScreenBallHeight) {
			mPosY = mScreenBallHeight;
		}
	}

	private onSharkListener listener;

	interface onSharkListener {
		public void onSharkFinishListener();
	}

	/**
	 * Without a listener the shake check never posts a message and the loop keeps drawing.
	 */
	public void setOnSharkListener(onSharkListener listener) {
		this.listener = listener;
	}
}
