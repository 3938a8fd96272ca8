/*
 * Draws an animated rain backdrop on a translucent SurfaceView using two threads. A render thread
 * keeps filling a gradient, drawing two rain bitmaps twice each, stacked so they tile as they
 * scroll, and then laying a second gradient over them. A timing thread wakes about every 25 ms and
 * passes the elapsed milliseconds to update, which moves the two layer offsets. surfaceChanged
 * starts both threads and loads resources once, and surfaceDestroyed stops them through mRun,
 * waits for the render thread and releases the bitmaps and paints. The rain style and background
 * colours come from XML attributes.
 */
package com.ixdalio.meteolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	// Anim
	private float velocityLayer1;
	/**
	 * Speeds in pixels per millisecond, with layer 2 twice as fast as layer 1: 0.1 and 0.2, or
	 * 0.15 and 0.3 when isHiRes. At 0.1 a 25 ms tick moves 2.5 px.
	 */
	private float velocityLayer2;
	/**
	 * Scroll offsets written by the timing thread and read by the render thread; update keeps them
	 * between 0 and mHeight.
	 */
	private float posLayer1;
	private float posLayer2;
	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private Paint mPaint;
	private Paint mPGrad, mPAlpha;
	private int mHeight;
	/**
	 * "light", "medium" or "hard" picks the pair of bitmaps.
	 */
	private String mRainType = "medium";
	/**
	 * Plain RGB with no alpha; the alpha is added when the gradients are built. Only the attribute
	 * constructor sets these, so the one-argument constructor leaves both black.
	 */
	private int mcolLow = 0;
	private int mcolHigh = 0;
	private final String shema = "http://schemas.android.com/apk/lib/com.ixdalio.meteolib";

	private SurfaceHolder mSurfaceHolder;
	private Thread mThread;
	/**
	 * volatile so both threads see the stop request made in surfaceDestroyed.
	 */
	private volatile boolean mRun;

	public RainSurfaceView(Context context) {
		super(context);
		init();
	}

	public RainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CharSequence s = attrs.getAttributeValue(shema, "typeview");
		if (s != null) {
			mRainType = s.toString();
		}

		mcolLow = 0x34B6ED;
		mcolHigh = 0x040021;

		CharSequence s2 = attrs.getAttributeValue(shema, "backcol");
		// Only the value "grey" changes the palette to grey-to-black; any other value, or none,
		// keeps the blue pair above.
		if ((s2 != null) && (s2.equals("grey") == true)) {
			mcolLow = 0x7F7F7F;
			mcolHigh = 0x000000;
		}
		init();
	}

	private void init() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT); // transparent
		velocityLayer1 = MeteoActivity.isHiRes ? 1.5f * 0.1f : 1.0f * 0.1f;
		velocityLayer2 = MeteoActivity.isHiRes ? 1.5f * 0.2f : 1.0f * 0.2f;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startThread();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Clearing mRun ends both loops. Only the render thread is joined, retried until the join
	 * completes, so it has stopped before the bitmaps are recycled; the timing thread ends on its
	 * next wake-up.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		mRun = false;
		boolean retry = true;
		if (mThread != null) {
			while (retry == true) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException e) {}
			}
			mThread = null;

			// A null mPaint makes the next startThread reload the bitmaps and rebuild the
			// gradients for the new size.
			mPaint = null;
			if (mBitmap1 != null)
				mBitmap1.recycle();
			if (mBitmap2 != null)
				mBitmap2.recycle();
			mPGrad = null;
			mPAlpha = null;
			mBitmap1 = null;
			mBitmap2 = null;
		}
	}

	private void startThread() {
		// This guard keeps repeated surfaceChanged calls from starting extra threads while they
		// run.
		if (mThread == null) {
			if (mPaint == null) {
				mPaint = new Paint();
				
					if (mRainType.equals("light") == true) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_light1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_light1_a);
					} else if (mRainType.equals("medium") == true) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_medium1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_medium1_a);
					} else if (mRainType.equals("hard") == true) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_hard1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.rain_hard1_a);
					}
					
					// The wrap height comes from bitmap 1 and is used for both layers.
					mHeight = mBitmap1.getHeight();

					mPGrad = new Paint();
					// Both gradients run diagonally across the current view size. This one is
					// opaque at both ends; the overlay's start colour keeps its zero alpha, so it
					// is clear at the top-left and darkens toward the bottom-right.
					Shader shader = new LinearGradient(0, 0, getWidth(), getHeight(), 0xff000000 | mcolLow, 0xff000000 | mcolHigh, Shader.TileMode.CLAMP);
					mPGrad.setShader(shader);

					mPAlpha = new Paint();
					Shader shader2 = new LinearGradient(0, 0, getWidth(), getHeight(), mcolLow, 0xff000000 | mcolHigh, Shader.TileMode.CLAMP);
					mPAlpha.setShader(shader2);


			}

			mRun = true;
			mThread = new Thread() {
				public void run() {
					while (mRun) {
						Canvas canvas = null;
						try {
							// An exception here, such as a null canvas, is swallowed and the loop
							// tries again; finally posts only a canvas that was really locked.
							canvas = mSurfaceHolder.lockCanvas(null);
							synchronized (mSurfaceHolder) {
								int w = canvas.getWidth();
								int h = canvas.getHeight();
								
								canvas.drawRect(0, 0, w, h, mPGrad);	
								// Rain is drawn only below the top fifth: with h = 800 it starts
								// at y = 160.
								canvas.clipRect(0, h / 5, w, h);
								canvas.drawBitmap(mBitmap1, 0, posLayer1, mPaint);
								// A second copy one bitmap height higher fills the gap left as the
								// offset grows: with mHeight 400 and offset 150 the copies sit at
								// 150 and -250.
								canvas.drawBitmap(mBitmap1, 0, -mHeight + posLayer1, mPaint);
								canvas.drawBitmap(mBitmap2, 0, posLayer2, mPaint);
								canvas.drawBitmap(mBitmap2, 0, -mHeight + posLayer2, mPaint);
								canvas.drawRect(0, 0, w, h, mPAlpha);	
							}
						} catch(Exception e) {
						} finally {
							if (canvas != null) {
								mSurfaceHolder.unlockCanvasAndPost(canvas);
							}
						}
					}
				}};
				mThread.start();

				Thread t = new Thread() {
					public void run() {
						// The step uses the real clock time, so the speed does not depend on how
						// long sleep actually lasts.
						long time1 = System.currentTimeMillis();
						while (mRun) {
							try {
								Thread.sleep(25);
							} catch (InterruptedException e) {};
							long time2 = System.currentTimeMillis();
							long delta = time2 - time1;
							update(delta);
							time1 = time2;
						}
					}
				};
				t.start();
			}
		}

	public void update(float delta) {
		// Each offset grows by speed times elapsed milliseconds and is reset to 0 once past
		// mHeight, with no carry: 399 plus 2.5 gives 401.5, which becomes 0.
		posLayer1 += (velocityLayer1 * delta);
		posLayer2 += (velocityLayer2 * delta);
		if (posLayer1 > mHeight)
			posLayer1 = 0;
		if (posLayer2 > mHeight)
			posLayer2 = 0;
	}
}
