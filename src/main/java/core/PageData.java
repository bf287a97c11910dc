package core;

/**
 * One page: enter and exit transition types and its boxes.
 */
final class PageData {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	// transition type
	byte enter = 0;
	byte exit = 0;

	// boxes
	BoxData[] boxData;

}
