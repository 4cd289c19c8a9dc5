/*
 * Holds the system clipboard service taken from a context and writes plain text to it; setContext
 * must run first, and setText ignores its label.
 */
package com.belvarex.utils.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard1 extends ClipboardWrapper {

	private ClipboardManager clipboardManager;

	@Override
	protected void setContext(Context aContext) {
		clipboardManager = (ClipboardManager)aContext.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void setText(String label, String text) {
		clipboardManager.setText(text);
	}
	

}
