/*
 * Checks that Clipboard1.setText, after setContext, puts the given text as the first item of the
 * system clipboard's primary clip; the first argument, a label, is not checked.
 */
package com.belvarex.utils.clipboard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Clipboard1Test {

	@Test
	public void putsTheTextOnTheClipboard() {
		Application app = RuntimeEnvironment.getApplication();
		Clipboard1 clipboard = new Clipboard1();
		clipboard.setContext(app);
		clipboard.setText("号码", "10086");
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("10086", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
