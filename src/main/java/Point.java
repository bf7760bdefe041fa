/** A Point represents a single spot on the screen. */
public final class Point
{
	/** 
	 * Create a new Point; the coordinates are not stored.
	 * @param x the x index in the column direction.
	 * @param y the y index in the row direction.
	 */
	public Point(int x, int y)
	{
	}
}
