package com.belvarex.ui.prefs;

import android.preference.PreferenceFragment;

/**
 * The codecs page of the preferences. The app reads no codec setting, so the page holds none.
 */
public class CodecsFragment extends PreferenceFragment {
}
