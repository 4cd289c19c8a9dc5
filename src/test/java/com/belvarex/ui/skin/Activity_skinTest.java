/*
 * Checks that clicking each skin in the list stores a default_dialpad_skin suffix for which a
 * dial_num_0 drawable exists, starting from the first item checked.
 */
package com.belvarex.ui.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.ListView;

import com.belvarex.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity_skinTest {

	@Test
	public void eachSkinNamesTheDialpadKeys() {
		Activity_skin activity = Robolectric.buildActivity(Activity_skin.class).setup().get();
		PreferencesWrapper prefs = new PreferencesWrapper(activity);
		ListView list = activity.getListView();
		// The first skin is checked when the screen opens.
		assertEquals(0, list.getCheckedItemPosition());
		for (int i = 0; i < list.getCount(); i++) {
			// Reset before each click so a value left by the previous click cannot pass the check.
			prefs.setPreferenceStringValue("default_dialpad_skin", "_none");
			list.performItemClick(null, i, i);
			// as Dialpad builds the key drawables' names
			String skin = prefs.getPreferenceStringValue("default_dialpad_skin");
			assertNotEquals(0, activity.getResources().getIdentifier("dial_num_0" + skin, "drawable",
					activity.getPackageName()));
		}
	}
}
