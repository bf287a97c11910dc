package core;

/**
 * Placement, animation and color settings for one item inside a box; the background defaults to
 * white.
 */
final class ContentData {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	// content type
	byte type = 0;

	// resource
	short res_id = 0;
	byte font_id = 0;

	// alignment
	byte alignment_H = 0;
	byte alignment_V = 0;

	// position
	short coord_X = 0;
	short coord_Y = 0;

	// type of animation
	byte emotion = 0;
	byte direction = 0;
	byte style = 0;

	// rotation
	boolean flipx = false;
	boolean flipy = false;
	byte rotation = 0;

	// colors
	int fore_color = 0;// 24 bit RGB
	int back_color = 0xFFFFFF;// 24 bit RGB
}
