package unnamed;

/**
 * Screen metrics, set once by AppCanvas: the canvas size and the width left for a screen's content.
 */
public final class TokenInfo {
	public static int width = 176;
	public static int height = 176;
	/**
	 * These defaults hold until AppCanvas sets the real size; content is 10 pixels narrower than
	 * the canvas.
	 */
	public static int contentWidth = 166;
}
