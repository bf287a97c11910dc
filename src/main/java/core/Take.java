package core;

/**
 * Index entry for one take; type 0 is a cutscene, 1 a battle.
 */
final class Take {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------

	byte numLink=0;
	short linkOffset=0;
	short takeOffset=0;
	byte takeType=0;//0=cutscene ; 1=battle
	byte takeID = 0;//number of the take

}
