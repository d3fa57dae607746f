/*
 * Base activity that records the latest lifecycle callback in a field, so subclasses and helpers
 * can ask through getActivityState whether the screen is, for example, paused or destroyed.
 */
package com.garveno.smarthdr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Keeps the lifecycle state the activity last reached. */
public class BaseActivity extends AppCompatActivity {
	/**
	 * Starts at ASTATE_CREATE, so a query before onCreate runs reports creation.
	 */
	private ActivityState activityState = ActivityState.ASTATE_CREATE;

	ActivityState getActivityState() {
		return activityState;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each callback sets the state before calling super, so code run by the superclass
		// callback already sees the new state.
		activityState = ActivityState.ASTATE_CREATE;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		activityState = ActivityState.ASTATE_START;
		super.onStart();
	}

	@Override
	protected void onRestart() {
		activityState = ActivityState.ASTATE_RESTART;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		activityState = ActivityState.ASTATE_RESUME;
		super.onResume();
	}

	@Override
	protected void onPause() {
		activityState = ActivityState.ASTATE_PAUSE;
		super.onPause();
	}

	@Override
	protected void onStop() {
		activityState = ActivityState.ASTATE_STOP;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		activityState = ActivityState.ASTATE_DESTROY;
		super.onDestroy();
	}
}
