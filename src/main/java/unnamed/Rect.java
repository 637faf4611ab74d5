package unnamed;

/**
 * A rectangle in screen pixels: the bounds of panels, fields and soft-key hit areas.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final boolean contains(int px, int py) {
		// Left and top edges are inside, right and bottom edges outside: a 10-wide rect at x 0
		// holds x 0 to 9.
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
