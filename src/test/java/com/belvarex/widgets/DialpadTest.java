/*
 * Checks how Dialpad.applyTheme picks key images from the default_dialpad_skin preference. The
 * skin "_none" leaves button5 with no drawable, and the empty skin gives each key the drawable
 * named dial_num_ plus the key's suffix.
 */
package com.belvarex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;

import com.belvarex.R;
import com.belvarex.utils.PreferencesWrapper;
import com.belvarex.utils.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

	@Test
	public void eachKeyTakesTheSkinsDrawableByNameOrKeepsItsOwn() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PreferencesWrapper prefs = new PreferencesWrapper(a);
		Dialpad pad = new Dialpad(a);
		prefs.setPreferenceStringValue("default_dialpad_skin", "_none");
		pad.applyTheme(new Theme(a));
		assertNull(((ImageButton) pad.findViewById(R.id.button5)).getDrawable());

		prefs.setPreferenceStringValue("default_dialpad_skin", "");
		pad.applyTheme(new Theme(a));
		// keys and named are parallel arrays, so button0 pairs with dial_num_0 and buttonstar with
		// dial_num_star.
		int[] keys = { R.id.button0, R.id.button5, R.id.buttonstar, R.id.buttonpound };
		int[] named = { R.drawable.dial_num_0, R.drawable.dial_num_5, R.drawable.dial_num_star, R.drawable.dial_num_pound };
		for (int i = 0; i < keys.length; i++) {
			ImageButton key = (ImageButton) pad.findViewById(keys[i]);
			// getCreatedFromResId is Robolectric's record of the resource a drawable was loaded
			// from, which shows which named drawable the key received.
			assertEquals(named[i], shadowOf(key.getDrawable()).getCreatedFromResId());
		}
	}
}
