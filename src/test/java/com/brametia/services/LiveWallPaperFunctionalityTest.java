/*
 * Drives the live wallpaper service under Robolectric, with a fresh service and engine for every
 * test. Frames come either from calling drawFrame directly or from advancing the paused main
 * looper with idle, which runs the frame chain the service posts every ten milliseconds. Touches
 * reach the engine as real MotionEvents, so whether two taps count as one double tap depends on
 * the delay idle adds between them. Results are read back from the shadow canvas's record of drawn
 * drawables, the media player shadow's state, frameCounter and the activities the service started.
 */
package com.brametia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brametia.R;
import com.brametia.activities.Activity_Splash_Screen;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class LiveWallPaperFunctionalityTest {
	private LiveWallPaperFunctionality service;
	private LiveWallPaperFunctionality.WallpaperEngine engine;

	@Before
	public void startService() {
		// The device's part: Robolectric's media player knows no media by itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// setupService runs the service's onCreate, which is why the first test can expect the
		// roar player already PREPARED.
		service = Robolectric.setupService(LiveWallPaperFunctionality.class);
		// The engine is cast to the concrete type so tests can call drawFrame on it.
		engine = (LiveWallPaperFunctionality.WallpaperEngine) service.onCreateEngine();
	}

	@Test
	public void hostStartsServiceFromManifestAndEngineLoadsRoar() {
		// The service is resolved through the merged manifest, so this checks the declaration the
		// wallpaper host would see, not just the class.
		ServiceInfo info = service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE),
				PackageManager.GET_META_DATA).get(0).serviceInfo;
		assertEquals(LiveWallPaperFunctionality.class.getName(), info.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
		assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		assertTrue(service.randomColor);
		assertEquals(State.PREPARED, shadowOf(service.roarPlayer).getState());
	}

	@Test
	public void idleFramesStepThroughF1ToF4AndWrap() throws Exception {
		allowDrawing();
		for (int i = 0; i < 10; i++) {
			engine.drawFrame();
		}
		// Ten calls give f1 once, then f2, f3, f4 and f1 twice each, and a last f2.
		assertEquals(Arrays.asList("f1", "f2", "f2", "f3", "f3", "f4", "f4", "f1", "f1", "f2"),
				drawn());
	}

	@Test
	public void visibilityStartsAndStopsTheTenMillisecondChain() throws Exception {
		allowDrawing();
		engine.onVisibilityChanged(true);
		idle(35);
		// In 35 ms the chain draws at 0, 10, 20 and 30 ms, giving 4 frames; the next one, at 40
		// ms, is not yet due.
		assertEquals(4, service.frameCounter);
		engine.onVisibilityChanged(false);
		idle(100);
		// A further 100 ms adds nothing, so hiding the wallpaper removed the pending frame.
		assertEquals(4, service.frameCounter);
	}

	@Test
	public void offsetsChangedDrawsAtOnce() throws Exception {
		allowDrawing();
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -100, 0);
		assertEquals(Arrays.asList("f1"), drawn());
	}

	@Test
	public void withoutCanvasNothingIsDrawnButNextFrameIsPosted() throws Exception {
		// Without allowDrawing the canvas stays null and the counter stays at 0, yet the next
		// frame is still posted, so it draws f1 once drawing is allowed.
		engine.drawFrame();
		assertNull(service.currentCanvas);
		assertEquals(0, service.frameCounter);
		allowDrawing();
		idle(10);
		assertEquals(Arrays.asList("f1"), drawn());
	}

	@Test
	public void touchPlaysFram1ToFram8ThenIdlesAgain() throws Exception {
		allowDrawing();
		touch(MotionEvent.ACTION_DOWN);
		for (int i = 0; i < 13; i++) {
			engine.drawFrame();
		}
		// One ACTION_DOWN gives thirteen draws: fram1 to fram8 with fram3, fram5 and fram6
		// doubled, then fram1, then the idle loop resumes at f1.
		assertEquals(Arrays.asList("fram1", "fram2", "fram3", "fram3", "fram4", "fram5", "fram5",
				"fram6", "fram6", "fram7", "fram8", "fram1", "f1"), drawn());
	}

	@Test
	public void singleTapPlaysRoarAndPausesItWhenEnterednameIsFalse() {
		tap();
		// Waiting 400 ms lets the gesture detector's double-tap window close, so the tap is
		// confirmed as a single tap.
		idle(400);
		assertEquals(State.STARTED, shadowOf(service.roarPlayer).getState());
		// A real tap's lift would read the boolean as an int, so the callback is called itself.
		prefs().edit().putBoolean("enteredname", false).commit();
		service.onSingleTapConfirmed(null);
		assertEquals(State.PAUSED, shadowOf(service.roarPlayer).getState());
	}

	@Test
	public void liftsWithStep1ThenStep2PauseRoarOnce() {
		// The roar is started directly so each lift has something to pause.
		service.roarPlayer.start();
		assertEquals(State.STARTED, liftWithStep(1));
		assertEquals(State.PAUSED, liftWithStep(2));
		// Two lifts with step 2 in a row leave the roar playing the second time.
		assertEquals(State.STARTED, liftWithStep(2));
	}

	@Test
	public void surfaceDestroyedStopsLoopAndPausesRoar() throws Exception {
		allowDrawing();
		service.roarPlayer.start();
		engine.onVisibilityChanged(true);
		// idle(0) runs only the frame that is due now, so the count stays at 1 after the surface
		// goes.
		idle(0);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		idle(100);
		assertEquals(1, service.frameCounter);
		assertEquals(State.PAUSED, shadowOf(service.roarPlayer).getState());
	}

	@Test
	public void doubleTapOpensSplashScreenInNewTask() {
		doubleTap();
		Intent opened = shadowOf(service).getNextStartedActivity();
		assertEquals(Activity_Splash_Screen.class.getName(), opened.getComponent().getClassName());
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity_Splash_Screen splash = Robolectric.buildActivity(Activity_Splash_Screen.class,
				opened).setup().get();
		// The layout's root is the content view's first child and is expected to be a TextView
		// showing the app name.
		ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals(splash.getString(R.string.app_name),
				((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void doubleTapOpensNothingWhenRandomColorIsOff() {
		service.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
				.putBoolean("randomcolor", false).commit();
		// A new engine is made after the write, so the double tap reaches an engine created with
		// the setting off.
		engine = (LiveWallPaperFunctionality.WallpaperEngine) service.onCreateEngine();
		doubleTap();
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	/** Robolectric attaches no window; playing the window manager's part gives the engine a canvas. */
	private void allowDrawing() throws ReflectiveOperationException {
		// The field is looked up on WallpaperService.Engine itself, because getDeclaredField does
		// not search superclasses and the engine's own class does not declare it.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
	}

	/** The drawables drawn so far, by name, as the canvas's shadow records them. */
	private List<String> drawn() {
		List<String> names = new ArrayList<>();
		for (String line : shadowOf(service.currentCanvas).getDescription().split("\n")) {
			// Each draw call is one line; for example, a line containing "drawable/f1 " becomes
			// "f1".
			names.add(line.replaceAll(".*drawable/(\\w+) .*", "$1"));
		}
		return names;
	}

	private SharedPreferences prefs() {
		// This is a different preferences file from "MyPref", which holds "randomcolor".
		return service.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/** The roar's state right after a lift that reads the step; then the tap is confirmed. */
	private State liftWithStep(int step) {
		prefs().edit().putInt("enteredname", step).commit();
		tap();
		State afterLift = shadowOf(service.roarPlayer).getState();
		// The step is removed before the wait, so the tap confirmed afterwards no longer finds it.
		prefs().edit().remove("enteredname").commit();
		idle(400);
		return afterLift;
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0.
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
	}

	private void doubleTap() {
		tap();
		// 100 ms is inside the double-tap window, so the second tap completes a double tap.
		idle(100);
		tap();
	}

	private void idle(long millis) {
		// idleFor moves the paused looper's clock forward and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
