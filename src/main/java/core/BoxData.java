/*
 * Describes a rectangular box by its edge coordinates, an optional border color and its content
 * items.
 */
package core;

final class BoxData {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	// size
	byte content_count = 0;

	// position
	short left = 0;
	short top = 0;
	short right = 0;
	short bottom = 0;

	boolean bordered = false;
	int frame_color = 0;// 24 bit RGB

	// objects
	ContentData[] contentData;

	// ------------------------------
	// METHODS
	// ------------------------------

	public final int getWidth() {
		// Width and height are edge differences; for example, left 10 and right 50 give a width of
		// 40.
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

}
