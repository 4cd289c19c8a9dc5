/*
 * Abstract clipboard access: subclasses are given a Context and put labelled text on the
 * clipboard.
 */
package com.belvarex.utils.clipboard;

import android.content.Context;

public abstract class ClipboardWrapper {

	protected abstract void setContext(Context aContext);

	public abstract void setText(String label, String text);
}
