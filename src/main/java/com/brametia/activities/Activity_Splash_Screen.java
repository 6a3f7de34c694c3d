/*
 * On creation it calls the superclass first, then sets the splash layout as its only content.
 */
package com.brametia.activities;

import android.app.Activity;
import android.os.Bundle;

import com.brametia.R;

/**
 * Opened by a double tap on the wallpaper; shows the app's name.
 */
public class Activity_Splash_Screen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
	}
}
