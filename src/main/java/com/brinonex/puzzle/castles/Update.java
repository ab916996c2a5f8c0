package com.brinonex.puzzle.castles;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The update note that FragmentGameType offers: once shown it sets the flag the screen reads, and a
 * tap closes it.
 */
public class Update extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView note = new TextView(this);
		note.setText(R.string.update);
		note.setTextSize(24);
		note.setGravity(Gravity.CENTER);
		note.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(note);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isUpdateDisplayed_1_1_1", true).commit();
	}
}
