/*
 * Runs doInBackground on a new thread and posts its result to the main looper. There the
 * TaskHolder fragment decides when onPostExecute may run. The holder is added synchronously in the
 * constructor and retains its instance. A result arriving while the holder is detached or not
 * resumed is stored and delivered on its next onResume. After delivery the holder removes itself
 * from its fragment manager.
 */
package com.alvovel.sbir.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Runs {@link #doInBackground(Object[])} off the UI thread and {@link #onPostExecute(Object)} on
 * it. The task is held by a retained headless fragment, added under the given tag, so it
 * outlives a configuration change: {@code taskFragment.getActivity()} is always the current host.
 */
public abstract class BackgroundTask {
	/** The retained fragment that holds this task. */
	protected final TaskHolder taskFragment;

	/** The same fragment, for {@code host.getHost()}. */
	protected final TaskHolder host;

	public BackgroundTask(FragmentManager manager, String tag) {
		taskFragment = new TaskHolder();
		host = taskFragment;
		// commitNow attaches the holder before execute can post a result; allowing state loss lets
		// a task be built after the host saved its state.
		manager.beginTransaction().add(taskFragment, tag).commitNowAllowingStateLoss();
	}

	protected abstract Object doInBackground(Object[] params);

	protected void onPostExecute(Object result) {
	}

	/** Starts the work on a new thread; the result is handed to the UI thread. */
	public final void execute(final Object... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; if it throws, the thread ends and nothing is posted.
				final Object result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						taskFragment.finish(BackgroundTask.this, result);
					}
				});
			}
		}).start();
	}

	/** The headless fragment; it delivers the result once it is attached to a host. */
	public static final class TaskHolder extends Fragment {
		private BackgroundTask finishedTask;
		private Object result;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment instance across activity recreation, so a stored task and result
			// survive it.
			setRetainInstance(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Delivers a result that was held while the holder was paused or detached.
			if (finishedTask != null) {
				finish(finishedTask, result);
			}
		}

		void finish(BackgroundTask task, Object result) {
			// Holds the task and result; onResume calls back here once the holder is resumed.
			if (getActivity() == null || !isResumed()) {
				finishedTask = task;
				this.result = result;
				return;
			}
			// Cleared before onPostExecute, so a later onResume cannot deliver the same result
			// again.
			finishedTask = null;
			task.onPostExecute(result);
			// getFragmentManager is null once the holder is no longer added, so removal is skipped
			// then.
			if (getFragmentManager() != null) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			}
		}
	}
}
