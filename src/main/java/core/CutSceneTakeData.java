/*
 * Holds no data; StoryManager's constructor creates one and discards it.
 */
package core;

final class CutSceneTakeData {
	// ------------------------------
	// CONSTRUCTORS
	// ------------------------------
	public CutSceneTakeData() {
	}
}
