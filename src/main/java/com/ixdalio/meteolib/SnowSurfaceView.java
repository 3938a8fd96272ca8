/*
 * Animates snow, or snow with rain, on a translucent SurfaceView. It scrolls two bitmap layers at
 * different speeds over a diagonal gradient background. Layout attributes choose the bitmap set
 * and the background colours. Each surfaceChanged calls startThread, which builds the paints and
 * bitmaps if they are absent, then starts a render thread and a timing thread. The timing thread
 * advances the layer positions through update. surfaceDestroyed clears mRun, joins the render
 * thread and recycles the bitmaps, so the next start loads them again.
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

public class SnowSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Speeds are in pixels per millisecond. For example, a hi-res plain-snow layer 1 gets 1.5/20 =
	 * 0.075, so a 25 ms tick moves it about 1.9 px.
	 */
	private float velocityLayer1;
	private float velocityLayer2;
	private Thread mThread;
	/**
	 * Volatile because both worker threads poll it while the UI thread clears it.
	 */
	private volatile boolean mRun;
	private float posLayer1;
	private float posLayer2;
	private Bitmap mBitmap1, mBitmap2;
	private SurfaceHolder mSurfaceHolder;
	private int mHeight;
	private Paint mPaint;
	private Paint mPGrad;
	private Paint mPAlpha;
	/**
	 * Namespace URI under which the custom XML attributes are read.
	 */
	private final String shema =    "http://schemas.android.com/apk/lib/com.ixdalio.meteolib";
	private String mSnowType = "medium";
	private String withRain;
	private int mcolLow = 0;
	private int mcolHigh = 0;

	public SnowSurfaceView(Context context) {
		super(context);
		init();
	}

	public SnowSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CharSequence value = attrs.getAttributeValue(shema,
				"snowtypeview");
		if (value != null) {
			mSnowType = value.toString();
		}
		// Default colours are plain RGB with no alpha byte; alpha is OR'd in when the gradients
		// are built.
		mcolLow = 0x34b6ed;
		mcolHigh = 0x040021;
		value = attrs.getAttributeValue(shema, "snowbackcol");
		if (value != null) {
			// Any value other than grey keeps the default colours.
			if (value.equals("grey")) {
				mcolLow = 0x7f7f7f;
				mcolHigh = 0x000000;
			}
		}
		// When present, withRain takes precedence over snowtypeview in startThread.
		value = attrs.getAttributeValue(shema, "withrain");
		if (value != null) {
			withRain = value.toString();
		}
		init();
	}

	private void init() {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		float coef = 1.0f;
		if (MeteoActivity.isHiRes) {
			coef = 1.5f;
		};
		// Layer 2 moves twice as fast as layer 1 (1/10 vs 1/20), giving a parallax effect.
		velocityLayer1 = coef /20.f;
		coef = 1.0f;
		if (MeteoActivity.isHiRes) {
			coef = 1.5f;
		};
		velocityLayer2 = coef /10.f;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Can fire repeatedly; startThread does nothing while mThread exists.
		startThread();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// mRun is cleared first so the render loop ends. The join is retried after interrupts, so
		// bitmaps are recycled only once the render thread has stopped drawing.
		mRun = false;
		if (mThread != null) {
			while (retry) {
				try {
					mThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			mThread = null;
			// A null mPaint makes the next startThread decode the resources again.
			mPaint = null;
			if (mBitmap1 != null) {
				mBitmap1.recycle();
			}
			if (mBitmap2 != null) {
				mBitmap2.recycle();
			}
			mPGrad = null;
			mPAlpha = null;
			mBitmap1 = null;
			mBitmap2 = null;
		}
	}

	private void startThread() {
		if (mThread == null) {
			if (null == mPaint) {
				mPaint = new Paint();
				if (withRain != null) {
					float coef = 1.0f;
					if (MeteoActivity.isHiRes) {
						coef = 1.5f;
					};
					// With rain, both layers fall twice as fast as plain snow.
					velocityLayer1 = coef /10.f;
					coef = 1.0f;
					if (MeteoActivity.isHiRes) {
						coef = 1.5f;
					};
					velocityLayer2 = coef /5.f;
					if (withRain.equals("light")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_light1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_light1_a);
					} else if (withRain.equals("medium")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_medium1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_medium1_a);
					} else if (withRain.equals("hard")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_hard1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_rain_hard1_a);
					}
				} else {
					// Only light, medium and hard select a bitmap set.
					if (mSnowType.equals("light")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_light1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_light1_a);
					} else if (mSnowType.equals("medium")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_medium1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_medium1_a);
					} else if (mSnowType.equals("hard")) {
						mBitmap1 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_hard1_b);
						mBitmap2 = BitmapFactory.decodeResource(getResources(),
								R.drawable.snow_hard1_a);
					}
				}
				// Both layers wrap at the height of the first layer's bitmap.
				mHeight = mBitmap1.getHeight();
				mPGrad = new Paint();
				// Opaque background gradient running from the top-left corner to the bottom-right
				// corner.
				LinearGradient lg = new LinearGradient(0, 0, getWidth(),
						getHeight(), mcolLow | 0xff000000,
						mcolHigh | 0xff000000, Shader.TileMode.CLAMP);
				mPGrad.setShader(lg);

				mPAlpha = new Paint();
				// The overlay starts fully transparent in mcolLow and ends opaque in mcolHigh, so
				// the snow fades out toward the bottom-right corner.
				LinearGradient lg2 = new LinearGradient(0, 0, getWidth(),
						getHeight(), mcolLow, 0xff000000 | mcolHigh,
						Shader.TileMode.CLAMP);
				mPAlpha.setShader(lg2);
			}

			mRun = true;

			mThread = new Thread() {
				@Override
				public void run() {

					while (mRun) {
						Canvas c = null;
						try {
							c = mSurfaceHolder.lockCanvas(null);
							synchronized (mSurfaceHolder) {
								int w = c.getWidth();
								int h = c.getHeight();
								c.drawRect(0, 0, w, h, mPGrad);
								// The clip keeps the snow and the overlay out of the top fifth of
								// the view.
								c.clipRect(0, h / 5, w, h);
								c.drawBitmap(mBitmap1, 0, posLayer1, mPaint);
								// A second copy is drawn one bitmap height higher, so the layer
								// tiles without a gap as it scrolls down.
								c.drawBitmap(mBitmap1, 0, -mHeight + posLayer1,
										mPaint);
								c.drawBitmap(mBitmap2, 0, posLayer2, mPaint);
								c.drawBitmap(mBitmap2, 0, -mHeight + posLayer2,
										mPaint);
								c.drawRect(0, 0, w, h, mPAlpha);
							}
						} catch (Exception e) {
						} finally {
							// Posts only a canvas that was actually locked; exceptions while
							// drawing are swallowed, so the loop keeps running.
							if (c != null) {
								mSurfaceHolder.unlockCanvasAndPost(c);
							}
						}
					}
				}
			};

			mThread.start();
			Thread thread = new Thread() {
				@Override
				public void run() {
					long time = System.currentTimeMillis();
					while (mRun) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
						long time2 = System.currentTimeMillis();
						// Measured wall-clock time is used, so the speed does not depend on how
						// long sleep actually took.
						int elapsedTimeMillis = (int) (time2 - time);
						update(elapsedTimeMillis);
						time = time2;
					}
				}
			};
			thread.start();
		}
	}

	public void update(int elapsedTimeMillis) {
		posLayer1 += elapsedTimeMillis * velocityLayer1;
		posLayer2 += elapsedTimeMillis * velocityLayer2;

		// Wraps back to 0 past the bitmap height, dropping the overshoot. For example, with
		// mHeight 800, a position of 801 becomes 0.
		if (posLayer1 > mHeight) {
			posLayer1 = 0;
		}
		if (posLayer2 > mHeight) {
			posLayer2 = 0;
		}
	}
}
