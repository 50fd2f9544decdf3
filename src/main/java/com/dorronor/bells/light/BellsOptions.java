package com.dorronor.bells.light;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Opened from the main screen's options item; BellsMain applies changes only when it next resumes.
 */
public class BellsOptions extends PreferenceActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shaker and music check boxes, stored in the default shared preferences that
		// BellsMain.onResume reads.
		addPreferencesFromResource(R.xml.preferences);
	}

}
