package android.support.v8.renderscript;

/**
 * Stands for the support RenderScript blur (renderer). It copies the input unchanged: no blur.
 */
public class ScriptIntrinsicBlur {
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	/**
	 * Ignored and unchecked; the real blur rejects radii outside (0, 25].
	 */
	public void setRadius(float radius) {
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		System.arraycopy(input.pixels, 0, output.pixels, 0,
				Math.min(input.pixels.length, output.pixels.length));
	}
}
