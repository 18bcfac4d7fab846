package com.alvovel.sbir.mdrs.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alvovel.sbir.mdrs.app.MDRSApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for finding attached fragments.
 *
 * This class will also apply the application's custom fonts to all text
 * that is set via a call to {@link #setContentView(int)}.
 */
public abstract class FragmentHostActivity extends android.support.v7.app.AppCompatActivity {
	
	/**
	 * This is a depth-first search: each matching fragment is added before the matches nested
	 * inside it. Null entries are skipped, and a null list contributes nothing, so the result is
	 * never null and may be empty.
	 */
	private static  <E> List<E> collectFragments(FragmentManager manager, Class<E> fragmentClass) {
		List<E> target = new ArrayList<E>();
		List<Fragment> fragments = manager.getFragments();
		
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment == null) {
					continue;
				}
				if (fragmentClass.isInstance(fragment)) {
					target.add(fragmentClass.cast(fragment));
				}
				target.addAll(collectFragments(fragment.getChildFragmentManager(), fragmentClass));
			}
		}
		return target;
	}

	/**
	 * Returns the first fragment attached to the current activity that is an
	 * instance of the specified class. Note that this will also find
	 * fragments that are nested within other fragments. If no fragment is found
	 * that matches the specified class, then {@code null} is returned.
	 *
	 */
	public final <E extends Fragment> E findFragment(Class<E> fragmentClass) {
		// Because of the depth-first order, the first match is the earliest one in list order, and
		// an enclosing fragment comes before any match nested inside it.
		List<E> fragments = findFragments(fragmentClass);
		if (!fragments.isEmpty()) {
			return fragments.get(0);
		}
		return null;
	}

	/**
	 * Returns a list of all fragments that are attached to the current
	 * activity and are instances of the specified class. Note that this will
	 * also find fragments that are nested within other fragments.
	 *
	 */
	public final <E> List<E> findFragments(Class<E> fragmentClass) {
		return collectFragments(getSupportFragmentManager(), fragmentClass);
	}

    /**
     * Sets the content view and applies the application's custom fonts to all text in this activity.
     *
     * @param layoutResID
     *        the layout to be displayed
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        MDRSApplication application = (MDRSApplication) getApplication();
        // Fonts are applied once, to the views that exist after inflation. Views added later keep
        // their own typeface unless applyFonts is called again.
        application.fonts.applyFonts(findViewById(android.R.id.content));
    }
}
