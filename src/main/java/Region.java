/**
 * A rectangle on the screen.
 */
final class Region {

	public int x;

	public int y;

	public int width;

	public int height;

	Region(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
