/*
 * Holds one battle take's settings, which StoryManager.getTake fills from the take's bytes and
 * selectTake looks up by takeID.
 */
package core;

final class BattleTakeData {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	byte takeID = 0;

	byte battleType = 0;
	byte location = 0;
	byte loop = 0;
	byte level = 0;
	byte threshold = 0;
	byte rapper = 0;
	byte opponent = 0;
	byte rapperPartner = 0;
	byte opponentPartner = 0;

	// ------------------------------
	// CONSTRUCTORS
	// ------------------------------
	public BattleTakeData() {
	}
}
