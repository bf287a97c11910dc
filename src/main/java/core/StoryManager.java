package core;

import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;

/**
 * Reads the dialog file's linked takes into a buffer and keeps battle details for battle takes.
 */
public final class StoryManager {
	// ------------------------------
	// ATTRIBUTES
	// ------------------------------
	public static StoryManager instance;

	/**
	 * Capacity of the battle buffer; more battle takes than this throw on store.
	 */
	private static byte NUM_BATTLE = 28;
	private static byte TYPE_BATTLE = 1;
	private static byte DIALOG_TYPE_NUMBER = 12;
	private static byte LENGHT_BATTLE = 10;

	// ---Take variable---
	private short[] typesOffset = new short[DIALOG_TYPE_NUMBER];

	private KFileBuffer fileBuffer;// this filebuffer contains all the data of
									// the dialog file

	private Take currentTake = new Take();// current led
	public Take[] takeBuffer;// filled by init()
	public BattleTakeData battleTake;
	
	private BattleTakeData[] battleTakebuffer;// store all the battle takes which can be updated in the game
	private byte battleTakeOffset;// it is increased each time we fill a
									// battle take, so we know also in each
									// moment how many Take we buffered

	// attributi temporanei utilizzati nei metodi richiamati nei loop di
	// gioco
	private static byte[] bbuf_getTake = null;
	private static byte[] bbuf_getBattle = null;

	// ------------------------------
	// CONSTRUCTORS
	// ------------------------------
	public StoryManager() {
		new CutSceneTakeData();
		this.battleTake = new BattleTakeData();
	}

	// ------------------------------
	// METHODS
	// ------------------------------

	private final void getTake(short offset) {
		currentTake.takeOffset = offset;
		// Take data follows the table of twelve two-byte type offsets, so it starts 24 bytes past
		// the offset.
		short bbuf_offset = (short) (offset + (DIALOG_TYPE_NUMBER << 1));

		// A zero first byte marks a take with no link; then only count and id follow, else a
		// two-byte big-endian link offset sits between them.
		if ((bbuf_getTake = fileBuffer.readBytes(bbuf_offset, 1, bbuf_getTake))[0] == 0) {
			bbuf_getTake = fileBuffer.readBytes(bbuf_offset, 2, bbuf_getTake);
			currentTake.numLink = bbuf_getTake[0];
			currentTake.linkOffset = 0;
			currentTake.takeID = bbuf_getTake[1];
		} else {
			bbuf_getTake = fileBuffer.readBytes(bbuf_offset, 4, bbuf_getTake);
			currentTake.numLink = bbuf_getTake[0];
			currentTake.linkOffset = (short) (((short) (0xFF & bbuf_getTake[1]) << 8) + ((short) (0xFF & bbuf_getTake[2])));
			currentTake.takeID = (byte) (0xFF & bbuf_getTake[3]);
		}

		currentTake.takeType = 0;
		// setting the type of the take

		for (int i = 0; i < DIALOG_TYPE_NUMBER; i++) {// searching for the starting offset of each different
			// Types count from 1; the last starting offset not past the take wins, and zero
			// entries are skipped.
			if (currentTake.takeOffset >= typesOffset[i] && typesOffset[i] != 0) {
				// take
				currentTake.takeType = (byte) (i + 1);
			}
		}

		// now reading and storing in the BattleTake buffer
		if (currentTake.takeType == TYPE_BATTLE) {
			if (currentTake.linkOffset == 0) {
				// Battle bytes start right after the link count, or after the two link bytes when
				// a link exists.
				bbuf_getBattle = fileBuffer.readBytes(bbuf_offset + 1, LENGHT_BATTLE, bbuf_getBattle);
			} else {
				bbuf_getBattle = fileBuffer.readBytes(bbuf_offset + 3, LENGHT_BATTLE, bbuf_getBattle);
			}

			this.battleTakebuffer[this.battleTakeOffset] = new BattleTakeData();

			this.battleTakebuffer[this.battleTakeOffset].takeID = bbuf_getBattle[0];
			this.battleTakebuffer[this.battleTakeOffset].battleType = bbuf_getBattle[1];
			this.battleTakebuffer[this.battleTakeOffset].location = bbuf_getBattle[2];
			this.battleTakebuffer[this.battleTakeOffset].loop = bbuf_getBattle[3];
			this.battleTakebuffer[this.battleTakeOffset].level = bbuf_getBattle[4];
			this.battleTakebuffer[this.battleTakeOffset].threshold = bbuf_getBattle[5];
			this.battleTakebuffer[this.battleTakeOffset].rapper = bbuf_getBattle[6];
			this.battleTakebuffer[this.battleTakeOffset].opponent = bbuf_getBattle[7];
			this.battleTakebuffer[this.battleTakeOffset].rapperPartner = bbuf_getBattle[8];
			this.battleTakebuffer[this.battleTakeOffset].opponentPartner = bbuf_getBattle[9];

			this.battleTakeOffset++;
		}

	}

	public final boolean isCutScene() {
		boolean cutScene = false;
		if (currentTake.takeType == 0)
		{
			cutScene = true;
		}
		return cutScene;
	}

	public final boolean isBattle() {
		boolean battle = false;
		if (currentTake.takeType == TYPE_BATTLE) {
			battle = true;
		}
		return battle;
	}

	public final boolean selectTake(int awakeTakeNumber) {
		// Take numbers start at 1; a number outside the filled buffer throws.
		this.currentTake = this.takeBuffer[awakeTakeNumber - 1];
		if (this.currentTake.takeType == TYPE_BATTLE) {
			// we search the take we need
			int pos = 0;
			// Every battle take has its entry, stored by getTake.
			while (this.battleTakebuffer[pos].takeID != awakeTakeNumber) {
				pos++;
			}
			this.battleTake = this.battleTakebuffer[pos];
		} // end if

		// True when this take's id equals the buffer length, which marks the final take.
		if (this.currentTake.takeID == this.takeBuffer.length) {
			return true;
		}
		return false;
	}// end selectTake(int awakeTakeNumber)

	public final int getLastTakeNumber() {
		this.selectTake(this.takeBuffer.length);
		return this.currentTake.takeID;
		// this returns the id of the last take
	}

	/**
	 * Reads twelve offsets from the buffer's current position; an offset equal to the one before
	 * marks an empty type and becomes zero.
	 */
	public final void readTypesOffsets() {
		typesOffset = new short[DIALOG_TYPE_NUMBER];
		if (fileBuffer != null) {
			for (int offset_index = 0; offset_index < DIALOG_TYPE_NUMBER; offset_index++) {
				typesOffset[offset_index] = fileBuffer.readShort();
			}
			for (int offset_index = DIALOG_TYPE_NUMBER - 1; offset_index > 0; offset_index--) {
				if (offset_index > 0 && typesOffset[offset_index] == typesOffset[offset_index - 1]) {
					typesOffset[offset_index] = 0;
				}
			}
		}

	}

	public final void loadFile(int index) {
		// The index argument is not used; the same dialog resource is always loaded.
		KRes dialogFileRes = KResource.load(26624, 11);
		fileBuffer = (KFileBuffer) dialogFileRes.ro_ref;
		KResource.releaseRes(dialogFileRes.ro_hHandle);

	}

	public final void init() {
		// Room for 62 takes; a longer link chain throws.
		this.takeBuffer = new Take[62];
		int index = 0;
		this.battleTakeOffset = 0;// will be increased up to the number of battles in the game
		this.battleTakebuffer = new BattleTakeData[NUM_BATTLE];

		this.getTake((short) 0);// this initial call loads all the Takes of the game in the buffer
		boolean hasNext;
		do {
			this.takeBuffer[index] = new Take();
			this.takeBuffer[index].linkOffset = this.currentTake.linkOffset;
			this.takeBuffer[index].numLink = this.currentTake.numLink;
			this.takeBuffer[index].takeID = this.currentTake.takeID;
			this.takeBuffer[index].takeOffset = this.currentTake.takeOffset;
			this.takeBuffer[index].takeType = this.currentTake.takeType;
			index++;
			// The chain ends at the first take whose link offset is zero; only the first link of
			// each take is followed.
			hasNext = this.currentTake.linkOffset != 0;
			if (hasNext) {
				this.getTake(this.currentTake.linkOffset);
			}
		} while (hasNext);// doesn't considers the multilink for
							// the moment
	}// end init()

}
