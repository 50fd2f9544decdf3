/*
 * Shows a static layout as a second screen opened from the main menu and, like the bells screen,
 * requests portrait whenever a configuration change reaches it.
 */
package com.dorronor.bells.light;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class HotStuff extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotstuff_layout);
       }
	
	public void onConfigurationChanged (Configuration newConfig){
		
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
