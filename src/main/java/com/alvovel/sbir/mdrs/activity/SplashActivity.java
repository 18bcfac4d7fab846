/*
 * Shows a splash layout for three seconds, then opens DashboardActivity and finishes. The wait
 * runs in LoaderTask off the main thread, and back presses are ignored in the meantime.
 */
package com.alvovel.sbir.mdrs.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.task.FragmentTask;

public class SplashActivity extends FragmentHostActivity {
	final class LoaderTask extends FragmentTask {
		public LoaderTask() {
			super(SplashActivity.this.getSupportFragmentManager(), "loader_task");
		}
		
		private Void waitSplash() {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// Squash.
			}
			
			return null;
		}
		
		@Override
		protected final void onPostExecute(Object unused) {
			// Uses the activity that currently hosts the task fragment rather than the outer
			// instance.
			SplashActivity activity = (SplashActivity)taskFragment.getActivity();
			activity.startActivity(
				new Intent(
					activity,
					DashboardActivity.class
				)
			);
			activity.finish();
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return waitSplash();
		}
	}
	
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tag matches the one given to LoaderTask, so resuming while a wait is already running
		// does not start another.
		if (getSupportFragmentManager().findFragmentByTag("loader_task") == null) {
			LoaderTask loaderTask = new LoaderTask();
			loaderTask.execute();
		}
	}
}
