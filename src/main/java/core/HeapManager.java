package core;

import animation.AnimInstance;
import animation.Animation;

import kernel.KFont;
import kernel.KRes;
import kernel.KResource;

/**
 * Caches loaded animations and resources keyed by id, type and emotion, plus a ring of six fonts
 * with use counts.
 */
public final class HeapManager {
// ------------------------------
	// ATTRIBUTES
	// ------------------------------
	public static HeapManager instance;
	/**
	 * Sized to one slot, so each cache miss evicts the lowest priority entry, here always slot
	 * zero.
	 */
	private Object[] object;// the array which contains actual Objects
	private short[] obj_type;// type of the Object in the correspondent
								// position of the array
	private int[] obj_id;// human id of the Object in the array (the position
						// of the resources inside the folder of the pack if
						// the type is file, or the id of the animation if
						// type is animation)
	private int[] obj_emo;
	private byte[] obj_priority;
	private byte obj_loading_ptr = -1;// index of the last object to load
	private byte obj_less_priority;

	private short[] request_id;// human ids of elements which HeapManager has to
								// memorize
	private byte[] request_type;// types of the Objects with human ids which
								// heapManager has to memorize
	private byte[] request_priority;// hints of HeapManager indicating the
									// importance level which the object has to
									// be memorized

	// VARIABLES FOR FONTS:
	private KRes[] font;// the array which contains actual Objects
	private String[] font_fpak;
	private byte[] font_inUse;
	private short[] font_handle;
	private int[] font_color;

	private byte font_next_loading = 0;

	private static byte FONT_BUFFER_LENGHT = 6;// constant value of the number
											   // of fonts kept in memory

	// ------------------------------
	// CONSTRUCTORS
	// ------------------------------
	public HeapManager() {
		this.object = new Object[1];
		this.obj_type = new short[1];
		this.obj_id = new int[1];
		this.obj_priority = new byte[1];
		this.obj_emo = new int[1];

		this.font = new KRes[FONT_BUFFER_LENGHT];
		this.font_color = new int[FONT_BUFFER_LENGHT];
		this.font_fpak = new String[FONT_BUFFER_LENGHT];
		this.font_inUse = new byte[FONT_BUFFER_LENGHT];
		this.font_handle = new short[FONT_BUFFER_LENGHT];
		// turn on automatic release of animation objects to HeapManager
		Animation.s_turnOnAutoManageHeap = true;
	}

	/*
	 * This function is used to set the resources which HeapManager has to
	 * memorize, with their types, and to create their priority levels
	 */
	public final void set(short[] ids, byte[] types) {
		// The arrays are kept by reference and priorities start at zero, so requested objects get
		// no higher priority until set elsewhere.
		this.request_id = ids;
		this.request_type = types;
		this.request_priority = new byte[ids.length];

	}

	/**
	 * A hit requires id, type and emotion to match; a miss evicts the lowest priority slot, and a
	 * failed load marks that slot empty with -1 and returns null.
	 */
	public final Object get(int ID, byte type, int emo) {
		Object objectLoaded = null;

		//find if the element is already on the buffer
		for (short i = 0; i < this.obj_id.length; i++) {
			if ((ID == obj_id[i]) && (type == obj_type[i]) && (obj_emo[i] == emo)) {
				objectLoaded = object[i];
				break;
			}
		}

		//if the object was found return it, else allocate space for a new object
		if (objectLoaded != null) {
			return objectLoaded;
		} else {
			for (int i = 0; i < this.object.length; i++) {
				// Ties keep the lower index, since only a strictly smaller priority moves the
				// choice.
				if (obj_priority[i] < obj_priority[obj_less_priority]) {
					obj_less_priority = (byte) i;
				}
			}
			this.obj_loading_ptr = obj_less_priority;// load the object in the
			// position with less
			// priority
			obj_less_priority = 0;// reset the index for next call

			//release the oldest obj
			if (object[obj_loading_ptr] != null) {
				AnimInstance free_ai;
				if (object[obj_loading_ptr] instanceof AnimInstance) {
					// An animation with the same id but another emotion is switched in place
					// rather than released and rebuilt.
					if (type == 0) {
						if (obj_id[obj_loading_ptr] == ID) {
							// same animation: reuse the instance with the new action
							free_ai = (AnimInstance) object[obj_loading_ptr];
							free_ai.changeAction(emo, false, false);
							free_ai.updateAnimation();
							object[obj_loading_ptr] = free_ai;
							obj_emo[obj_loading_ptr] = emo;
							obj_type[obj_loading_ptr] = type;
							return object[obj_loading_ptr];
						}
					}
					// The slot takes the value returned by release, so it may not become null.
					object[obj_loading_ptr] = ((AnimInstance) object[obj_loading_ptr]).release();
				} else {
					object[obj_loading_ptr] = KResource.releaseRes(((KRes) object[obj_loading_ptr]).ro_hHandle);
				}
			}

			// Only types 0 and 1 are loaded; for any other type the slot keeps whatever release
			// returned.
			switch (type) {
			case 0:
				object[obj_loading_ptr] = new AnimInstance((short) ID);
				if (object[obj_loading_ptr] != null) {
					((AnimInstance) object[obj_loading_ptr]).changeAction(emo, false, false);
				}
				break;
			case 1:
				object[obj_loading_ptr] = KResource.load(ID, type);
				break;
			}

			if (object[obj_loading_ptr] != null) {
				obj_id[obj_loading_ptr] = ID;
				obj_type[obj_loading_ptr] = type;
				if (request_id != null) {//check if the object is not in the list and has to be keep in memory
					for (int i = 0; i < this.request_id.length; i++) {
						if (request_id[i] == ID && request_type[i] == type) {
							obj_priority[obj_loading_ptr] = request_priority[i];
							obj_emo[obj_loading_ptr] = emo;
							return object[obj_loading_ptr];
						}
					}
				}
				obj_priority[obj_loading_ptr] = 0;
				obj_emo[obj_loading_ptr] = emo;

				return object[obj_loading_ptr];
			} else {
				this.obj_id[obj_loading_ptr] = -1;
				this.obj_type[obj_loading_ptr] = -1;
				this.obj_priority[obj_loading_ptr] = -1;

				return null;
			}
		}
	}

	/**
	 * Fonts match by pack name and color only; bold is reapplied on every hit.
	 */
	public final Object get(String fpak, int color, boolean bold) {
		byte font_loading_ptr = -1;//search free space in the font_buffer

		//find if the element is already on the buffer
		for (byte i = 0; i < FONT_BUFFER_LENGHT && font_loading_ptr == -1; i++) {
			if (fpak.equals(font_fpak[i]) && font_color[i] == color) {
				font_loading_ptr = i;
			}
		}

		if (font_loading_ptr != -1) {
			// A hit moves the next eviction to the slot after it, so the slot just used is
			// replaced last.
			font_next_loading = (byte) ((font_loading_ptr + 1) % HeapManager.FONT_BUFFER_LENGHT);
				((KFont) font[font_loading_ptr].ro_ref).m_bold = bold;
			font_inUse[font_loading_ptr]++;
			return font[font_loading_ptr];
		} else {
			// Misses reuse slots in ring order regardless of use count.
			font_loading_ptr = font_next_loading;
			font_next_loading = (byte) ((font_next_loading + 1) % HeapManager.FONT_BUFFER_LENGHT);

			int r = (color >> 16) & 0xFF;
			int g = (color >> 8) & 0xFF;
			int b = color & 0xFF;
				// The default bold and color are set before loading, so the loaded font picks them
				// up.
				KFont.setDefaultBold(bold);
				KFont.setDefaultColor(r, g, b);

			if (font[font_loading_ptr] != null) {
				KResource.releaseRes(font[font_loading_ptr].ro_hHandle);
			}
			font_fpak[font_loading_ptr]=fpak;
			font[font_loading_ptr] = KResource.load(fpak, 3);
			((KFont) font[font_loading_ptr].ro_ref).m_bold = bold;
			font_color[font_loading_ptr] = color;
			font_handle[font_loading_ptr] = font[font_loading_ptr].ro_hHandle;

			font_inUse[font_loading_ptr] = 1;
			return font[font_loading_ptr];
		}
	}

	/**
	 * Returns true if the handle is cached; the count never drops below zero.
	 */
	public final boolean release(short fontHandle) {
		for (byte i = 0; i < FONT_BUFFER_LENGHT; i++) {
			if (font_handle[i] == fontHandle) {
				if (font_inUse[i] > 0) {
					font_inUse[i]--;
				}
				return true;
			}
		}
		return false;
	}

	public final void releaseAll() {
		for (int i = 0; i < font_inUse.length; i++) {
			font_inUse[i] = 0;
		}
	}

	public static byte getFontBufferSize() {
		return FONT_BUFFER_LENGHT;
	}

}
