package com.valmetor.ting.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valmetor.ting.R;

/**
 * The settings screen; its values are the public settings that SettingsHelper and the player read.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys in settings_preference are the names these values are read under elsewhere.
		addPreferencesFromResource(R.xml.settings_preference);
	}
}
