package core;

/**
 * Font styling; shadow and label colors default to white, font and frame to black.
 */
final class FontData {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	// font
	boolean bold = false;
	boolean shadow = false;
	boolean label = false;
	boolean frame = false;
	
	//colors
	int font_color = 0;//24 bit RGB
	int shadow_color = 0xFFFFFF;//24 bit RGB
	int label_color = 0xFFFFFF;//24 bit RGB
	int frame_color = 0;//24 bit RGB
		
	//offset
	byte offset_X = 0;
	byte offset_Y = 0;
	
	//font resource
	String filename = null;
}
