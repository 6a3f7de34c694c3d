package com.brametia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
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

import java.time.Duration;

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
		service = Robolectric.setupService(LiveWallPaperFunctionality.class);
		engine = (LiveWallPaperFunctionality.WallpaperEngine) service.onCreateEngine();
	}

	@Test
	public void hostStartsServiceFromManifestAndEngineLoadsRoar() {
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
	public void doubleTapOpensSplashScreenInNewTask() {
		doubleTap();
		Intent opened = shadowOf(service).getNextStartedActivity();
		assertEquals(Activity_Splash_Screen.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity_Splash_Screen splash = Robolectric.buildActivity(Activity_Splash_Screen.class,
				opened).setup().get();
		ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals(splash.getString(R.string.app_name),
				((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void doubleTapOpensNothingWhenRandomColorIsOff() {
		service.getSharedPreferences("MyPref", 0).edit().putBoolean("randomcolor", false).commit();
		engine = (LiveWallPaperFunctionality.WallpaperEngine) service.onCreateEngine();
		doubleTap();
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
	}

	private void doubleTap() {
		tap();
		idle(100);
		tap();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
