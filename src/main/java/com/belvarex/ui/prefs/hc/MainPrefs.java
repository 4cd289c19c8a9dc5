/*
 * Preference screen for Honeycomb and later, built from a header resource, whose header list is
 * kept so the first header that opens a fragment can be shown first. Options menu preparation and
 * item handling go to PrefsLogic, together with a PreferencesWrapper made in onCreate. Only two
 * fragment classes may be loaded into the screen.
 */
package com.belvarex.ui.prefs.hc;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvarex.R;
import com.belvarex.ui.prefs.CodecsFragment;
import com.belvarex.ui.prefs.PrefsLogic;
import com.belvarex.utils.PreferencesWrapper;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPrefs extends SherlockPreferenceActivity {
	/**
	 * The list the framework filled in onBuildHeaders; onGetInitialHeader reads it, so it must
	 * have been built before then.
	 */
	private List<Header> mHeaders;
	private PreferencesWrapper prefsWrapper;
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.prefs_headers, target);
		// Keeps a reference to the framework's own list rather than a copy.
		this.mHeaders = target;
	}

	@Override
	public Header onGetInitialHeader() {
		Header h;
		// Returns the first header with a non-empty fragment, skipping headers that only launch an
		// intent; if none has one, the default choice of the superclass is used.
		for(Iterator<Header> iterator = this.mHeaders.iterator(); iterator.hasNext(); ) {
			 h = iterator.next();
			 if(!TextUtils.isEmpty(h.fragment)) {
				 return h;
			 }
		}
		return super.onGetInitialHeader();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefsWrapper = new PreferencesWrapper(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// prefsWrapper exists by now, because onCreate runs before any menu is prepared.
		PrefsLogic.onMainActivityPrepareOptionMenu(menu, this, prefsWrapper);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// A true result from PrefsLogic means the item was handled, so the superclass is not
		// asked.
		if (PrefsLogic.onMainActivityOptionsItemSelected(item, this, prefsWrapper)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the app's own preference fragments may be loaded
		if(PrefsLoaderFragment.class.getName().equals(fragmentName)) {
			return true;
		}		
		return CodecsFragment.class.getName().equals(fragmentName);
	}

	
}
