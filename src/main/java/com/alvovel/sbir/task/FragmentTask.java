/*
 * Only forwards the fragment manager and tag to BackgroundTask and adds no behavior.
 */
package com.alvovel.sbir.task;

import android.support.v4.app.FragmentManager;

/**
 * A {@link BackgroundTask} held by a retained fragment under the given tag.
 */
public abstract class FragmentTask extends BackgroundTask {
	public FragmentTask(FragmentManager manager, String tag) {
		super(manager, tag);
	}
}
