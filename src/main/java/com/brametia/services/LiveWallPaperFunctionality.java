/*
 * Runs an Android live wallpaper that draws full-screen bitmap animations and plays a roar sound
 * when the wallpaper is tapped. Each engine draws through a Handler loop: drawFrame decodes one
 * drawable, scales it onto the canvas, recycles it, and then reposts itself with a 10 ms delay
 * while visible. The engines are inner classes, so the service's fields, including phase,
 * frameCounter, roarPlayer and prefs, are shared by all of them. Touches pass from the engine's
 * onTouchEvent into the gesture detector built in the service's onCreate, which calls back into
 * the service's tap methods. A touch switches phase from 0, a four-image idle loop, to 1, an
 * eight-image animation that returns to 0 after twelve frames.
 */
package com.brametia.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brametia.R;
import com.brametia.activities.Activity_Splash_Screen;

public class LiveWallPaperFunctionality extends WallpaperService implements
		GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener {
	Bitmap frameBitmap;
	private SurfaceHolder mSurfaceHolder;
	private int mCanvasWidth;
	private int mCanvasHeight;
	private boolean mRun = true;
	Rect screenRect;
	Bitmap animBitmap;
	/**
	 * Selects the animation: 0 is the idle loop and 1 is the touch animation; drawFrame sets it
	 * back to 0.
	 */
	int phase;
	/**
	 * frameCounter is the frame index within the current phase, and it carries over when a touch
	 * switches phase.
	 */
	int frameCounter = 0, speed;
	private Paint mPaint;
	private GestureDetectorCompat mDetector;
	private SharedPreferences mPreferences;
	MediaPlayer roarPlayer;
	/**
	 * sizeInitialized becomes 1 after the first drawn frame, so speed is picked only once per
	 * service instance.
	 */
	int sizeInitialized = 0, spare = 0;
	Canvas currentCanvas = null;
	boolean randomColor = true;
	Paint whitePaint = new Paint();
	/**
	 * enterStep is set to 1 when a touch release sees the int "enteredname" equal to 1, and is
	 * cleared by a later release that sees 2.
	 */
	int enterStep;
	SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		// The detector must exist before any engine gets a touch, because onTouchEvent sends every
		// event to it.
		mDetector = new GestureDetectorCompat(this, this);
		mDetector.setOnDoubleTapListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (roarPlayer != null)
			roarPlayer.release();
	}

	/**
	 * One instance is created for each wallpaper surface that the system requests, and each has
	 * its own redraw handler and visibility flag.
	 */
	final class WallpaperEngine extends Engine {

		/**
		 * Built without a Looper, so it posts to the looper of the thread that constructs the
		 * engine, and drawFrame runs there.
		 */
		private final Handler handler = new Handler();
		private final Runnable drawRunner = new Runnable() {
			@Override
			public final void run() {
				drawFrame();
			}
		};
		private boolean visible = true;

		@Override
		public final void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		/**
		 * Reads "randomcolor" only once, when the engine is built. A new engine releases and
		 * replaces the shared roarPlayer.
		 */
		public WallpaperEngine() {
			mPreferences = getApplicationContext().getSharedPreferences(
					"MyPref", Context.MODE_PRIVATE);
			randomColor = mPreferences.getBoolean("randomcolor", true);
			whitePaint.setColor(Color.WHITE);
			if (roarPlayer != null)
				roarPlayer.release();
			roarPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.roar);
		}

		@Override
		public final void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Restarts the redraw loop. drawFrame removes pending runners before it reposts,
				// so a post here does not stack a second loop.
				handler.post(drawRunner);

			} else {
				handler.removeCallbacks(drawRunner);

			}
		}

		@Override
		public final void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops a drawFrame that is already running from reposting itself
			// after the surface is gone.
			this.visible = false;
			roarPlayer.pause();
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public final void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Each offset change draws an extra frame, which also advances frameCounter, so
			// scrolling the home screen speeds up the animation.
			drawFrame();
		}

		@Override
		public final void onTouchEvent(MotionEvent event) {
			// The gesture detector receives the event before the release checks and the phase
			// switch below run.
			mDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
				int screenStep = prefs.getInt("enteredname", 0);
				if (screenStep == 1) {
					enterStep = 1;
				}
				if (screenStep == 2 && enterStep == 1) {
					roarPlayer.pause();
					enterStep = 0;
				}
			}
			// a touch switches the idle loop to the touch animation
			if (phase == 0) {
				phase = 1;
			}
		}

		public final void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			try {
				// lockCanvas can return null, for example when the surface is not ready. In that
				// case nothing is drawn or unlocked, but the loop is still rescheduled.
				currentCanvas = holder.lockCanvas();
				if (currentCanvas != null) {
					whitePaint.setColor(Color.WHITE);
					mCanvasHeight = currentCanvas.getHeight();
					mCanvasWidth = currentCanvas.getWidth();
					if (sizeInitialized == 0) {
						// For example, a height of 900 gives speed 6, a height of 700 gives 10,
						// and 1200 or more gives 12.
						if (mCanvasHeight < 800) {
							speed = 10;
						} else if (mCanvasHeight >= 800
								&& mCanvasHeight < 1000) {
							speed = 6;
						} else if (mCanvasHeight >= 1000) {
							speed = 12;
						}
						sizeInitialized = 1;
					}
					screenRect = new Rect(0, 0, mCanvasWidth, mCanvasHeight);

					if (phase == 0) {
						frameCounter++;
						// Because frameCounter is an int, the reset happens when it reaches 8. The
						// cycle then runs 1 f1, 2–3 f2, 4–5 f3, 6–7 f4, 0 f1, so each image covers
						// two frames.
						if (frameCounter >= 7.2) {
							frameCounter = 0;
						}

						if (frameCounter >= 0 && frameCounter < 1.8) {
							animBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.f1);
							currentCanvas.drawBitmap(animBitmap, null,
									screenRect, null);
							// Each frame decodes its image again and recycles it right after
							// drawing, so no decoded bitmap is kept between frames.
							animBitmap.recycle();
						} else if (frameCounter >= 1.8 && frameCounter < 3.6) {
							animBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.f2);
							currentCanvas.drawBitmap(animBitmap, null,
									screenRect, null);
							animBitmap.recycle();
						} else if (frameCounter >= 3.6 && frameCounter < 5.4) {
							animBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.f3);
							currentCanvas.drawBitmap(animBitmap, null,
									screenRect, null);
							animBitmap.recycle();
						} else if (frameCounter >= 5.4 && frameCounter < 7.2) {
							animBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.f4);
							currentCanvas.drawBitmap(animBitmap, null,
									screenRect, null);
							animBitmap.recycle();
						}

					} else if (phase == 1) {
						frameCounter++;
						whitePaint.setColor(Color.WHITE);
						mCanvasHeight = currentCanvas.getHeight();
						mCanvasWidth = currentCanvas.getWidth();

						// When frameCounter reaches 12, it is reset and drawn as 0 (fram1) while
						// phase returns to the idle loop. If a touch happened at idle counter 5,
						// the next frame is 6 and shows fram5.
						if (frameCounter >= 12) {
							frameCounter = 0;
							phase = 0;
						}

						// With integer counters, 0–1 show fram1, 2 fram2, 3–4 fram3, 5 fram4, 6–7
						// fram5, 8–9 fram6, 10 fram7 and 11 fram8.
						if (frameCounter >= 0 && frameCounter < 1.5) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram1);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 1.5 && frameCounter < 3) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram2);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 3 && frameCounter < 4.5) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram3);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 4.5 && frameCounter < 6) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram4);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 6 && frameCounter < 7.5) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram5);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 7.5 && frameCounter < 9.5) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram6);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 9.5 && frameCounter < 10.5) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram7);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						} else if (frameCounter >= 10.5 && frameCounter < 12) {
							frameBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.fram8);
							currentCanvas.drawBitmap(frameBitmap, null,
									screenRect, null);
							frameBitmap.recycle();
						}

					}

				}
			} finally {
				// The canvas is posted even when decoding or drawing throws, so the surface is not
				// left locked.
				if (currentCanvas != null)
					holder.unlockCanvasAndPost(currentCanvas);
			}
			// Removing first keeps at most one pending runner per engine when drawFrame is also
			// called directly from onOffsetsChanged.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.postDelayed(drawRunner, 10);
			}
		}
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		prefs = getApplicationContext().getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		// A missing key counts as true, so the roar plays on every confirmed single tap until a
		// false value is stored.
		boolean enteredName = prefs.getBoolean("enteredname", true);
		if (enteredName) {
			roarPlayer.start();
		} else {
			roarPlayer.pause();

		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (randomColor) {
			Intent intent = new Intent(this, Activity_Splash_Screen.class);
			// The activity is started from a service context, so it needs NEW_TASK. Whether it
			// opens depends on randomColor as read when the latest engine was constructed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
}
