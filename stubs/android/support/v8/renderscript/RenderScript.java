package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stands for the support RenderScript context (renderer). Nothing runs on a GPU here.
 */
public class RenderScript {
	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	/**
	 * Releases nothing, unlike the real destroy.
	 */
	public void destroy() {
	}
}
