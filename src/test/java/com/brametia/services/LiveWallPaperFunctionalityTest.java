package com.brametia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;

import com.brametia.R;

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
}
