package android.support.v8.renderscript;

/**
 * Stands for the support RenderScript element type (renderer).
 */
public class Element {
	/**
	 * Describes no data type, unlike the real four-byte element.
	 */
	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
