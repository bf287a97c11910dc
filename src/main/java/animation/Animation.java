/*
 * Parses an animation resource from a KFileBuffer into the tables that AnimInstance plays. These
 * are image references, a bounding box with its vertically flipped counterpart, modules (image
 * regions), collision data, sprites (packed module entries) and actions (page lists with timings
 * plus four mechanical-model shorts each). Images are either listed by resource id or embedded
 * after a table. Listed ones are loaded here unless the heap is auto-managed, in which case
 * AnimInstance loads them per action. The static fields are decode scratch shared by every
 * AnimInstance draw.
 */
package animation;

import kernel.KFileBuffer;
import kernel.KRes;
import kernel.KResource;

public final class Animation {
	private short[] m_collisions;

	private byte[] m_collIndices;

	byte m_encodingFlags;

	/**
	 * Number of pages in each action.
	 */
	public byte[] m_nFrame;

	public byte m_numHotspot;

	public byte[] m_mechModelFlags;

	public short[] m_mechModel;

	/**
	 * Per action, byte pairs (sprite index, duration in ticks).
	 */
	protected byte[][] m_frames;

	byte[][] m_sprites;

	/**
	 * Five shorts per module: image index, x, y, width, height.
	 */
	public short[] m_modules;

	boolean m_moduleUseShort = false;

	public static boolean s_turnOnAutoManageHeap;

	protected boolean m_autoManageHeap;

	static int modID;
	static int flag;
	static int modX;
	static int modY;
	static int modW;
	static int modH;
	static byte[] curSprite;
	static int posX;
	static int posY;
	static int transform;
	static boolean flipXs;
	static boolean flipYs;
	static boolean rotate;
	static int[] s_transient_module;
	/**
	 * 0 to 3 hold left, top, right and bottom; 4 to 7 hold the same box flipped vertically.
	 */
	protected short[] m_bbox = new short[8];
	private short m_width;
	private short m_height;

	public KRes[] m_images;
	public int[] m_imgLoadingList;
	private KRes m_imgRes;
	private int m_nBaseImage;
	private boolean externalImages;

	/**
	 * Skipped under auto-managed heap, where images are loaded per action by AnimInstance.
	 */
	public final void incImageRefCount() {
		if (!this.m_autoManageHeap) {
			for (int i = 0; i < this.m_images.length; i++) {
				this.m_images[i].ro_count += 1;
			}
			if (this.m_imgRes != null) {
				this.m_imgRes.ro_count += 1;
			}
		}
	}

	/**
	 * Listed images that are not auto-managed were loaded as one list, so only the list resource
	 * is released.
	 */
	protected final void releaseAllImages() {
		if (this.m_autoManageHeap || !this.externalImages) {
			for (int i = this.m_images.length - 1; i >= 0; i--) {
				if (this.m_images[i] != null) {
					KResource.releaseRes(this.m_images[i].ro_hHandle);
				}
			}
		} else if (this.m_imgRes != null) {
			KResource.releaseRes(this.m_imgRes.ro_hHandle);
		}
	}

	public Animation(KFileBuffer kFile, short palIndex) {
		// Embedded images always turn auto management off, whatever the static flag says.
		this.m_autoManageHeap = s_turnOnAutoManageHeap;

		this.externalImages = kFile.readBoolean();
		int imagesPos = 0;
		if (this.externalImages) {
			this.m_nBaseImage = kFile.readByte();

			this.m_imgLoadingList = new int[this.m_nBaseImage];
			this.m_images = new KRes[this.m_nBaseImage];

			for (int imgIndex = 0; imgIndex < this.m_nBaseImage; imgIndex++) {
				this.m_imgLoadingList[imgIndex] = kFile.readShort();
			}
		} else {
			// Embedded images load with the animation, so they are never managed per action.
			this.m_autoManageHeap = false;
			// peek the image count without consuming it
			int startPos = kFile.m_pos;
			// Peeks at the count and restores the position, so the same short is read again as
			// tableSize below.
			int imageCount = kFile.readUnsignedShort();
			kFile.m_pos = startPos;

			// The count is truncated to a signed byte.
			this.m_nBaseImage = ((byte) imageCount);
			this.m_images = new KRes[this.m_nBaseImage];

			imagesPos = kFile.m_pos;
			int tableSize = kFile.readUnsignedShort();
			// Seek takes an offset from m_start. It skips the table of 4-byte entries, then jumps
			// to the stored position of the animation data.
			kFile.Seek(kFile.m_pos - kFile.m_start + (tableSize << 2));
			kFile.m_pos = kFile.readInt();
		}

		this.m_encodingFlags = kFile.readByte();

		this.m_bbox[0] = kFile.readShort();
		this.m_bbox[1] = kFile.readShort();
		this.m_bbox[2] = kFile.readShort();
		this.m_bbox[3] = kFile.readShort();
		this.m_width = ((short) (this.m_bbox[2] - this.m_bbox[0]));
		this.m_height = ((short) (this.m_bbox[3] - this.m_bbox[1]));

		// For left -8, top -20, right 8 and bottom 0, the width is 16 and the height is 20. That
		// gives flipped entries -8, 0, 8 and 20, so the box that spanned -20..0 spans 0..20.
		this.m_bbox[4] = ((short) (-this.m_bbox[0] - this.m_width));
		this.m_bbox[5] = ((short) (-this.m_bbox[1] - this.m_height));
		this.m_bbox[6] = ((short) (-this.m_bbox[2] + this.m_width));
		this.m_bbox[7] = ((short) (-this.m_bbox[3] + this.m_height));

		this.m_numHotspot = kFile.readByte();

		int moduleCount = kFile.readUnsignedShort();
		// An 8-bit id of 255 marks a hotspot, so more than 254 modules needs 16-bit ids.
		if (moduleCount > 254) {
			this.m_moduleUseShort = true;
		}
		int moduleDataCount = moduleCount * 5;

		this.m_modules = new short[moduleDataCount];
		for (int m = 0; m < moduleDataCount; m++) {
			// With bit 0 set, module values are big-endian shorts; otherwise they are unsigned
			// bytes.
			if ((this.m_encodingFlags & 0x1) != 0) {
				this.m_modules[m] = ((short) (kFile.readByte() << 8 | kFile
						.readByte() & 0xFF));
			} else {
				this.m_modules[m] = ((short) (kFile.readByte() & 0xFF));
			}
		}

		byte collType = kFile.readByte();
		int hasCollIdx = 0;
		int collCount;
		// Types 0 and 2 give a count and a per-sprite index. Types 2 and 3 use four shorts per
		// entry, so type 2 with count 3 reads 12 shorts.
		if ((collType == 0) || (collType == 2)) {
			hasCollIdx = 1;
			collCount = kFile.readByte();
		} else {
			collCount = 1;
		}
		if ((collType == 3) || (collType == 2)) {
			collCount *= 4;
		}
		this.m_collisions = new short[collCount];
		for (int c = 0; c < collCount; c++) {
			this.m_collisions[c] = kFile.readShort();
		}

		int spriteCount = kFile.readUnsignedShort();
		this.m_collIndices = new byte[spriteCount];
		this.m_sprites = new byte[spriteCount][];

		int spriteStride = 4;
		if ((this.m_encodingFlags & 0x2) != 0) {
			spriteStride += 2;
		}
		if (this.m_moduleUseShort) {
			spriteStride++;
		}
		for (int si = 0; si < spriteCount; si++) {
			if (hasCollIdx != 0) {
				this.m_collIndices[si] = kFile.readByte();
			}
			byte sprLen = kFile.readByte();
			// The entry count is a signed byte times the stride used by AnimInstance.
			this.m_sprites[si] = new byte[sprLen * spriteStride];
			kFile.readFully(this.m_sprites[si], sprLen * spriteStride);
		}

		int frameCount = kFile.readUnsignedShort();
		this.m_nFrame = new byte[frameCount];
		this.m_frames = new byte[frameCount][];

		this.m_mechModelFlags = new byte[frameCount];
		this.m_mechModel = new short[frameCount << 2];
		for (int fi = 0; fi < frameCount; fi++) {
			byte frameLen = kFile.readByte();
			this.m_nFrame[fi] = frameLen;
			this.m_frames[fi] = new byte[frameLen << 1];
			kFile.readFully(this.m_frames[fi], frameLen << 1);
			this.m_mechModelFlags[fi] = kFile.readByte();
			int mechBase = fi << 2;
			for (int k = 0; k < 4; k++) {
				this.m_mechModel[(mechBase + k)] = kFile.readShort();
			}
		}

		if (this.externalImages) {
			if (!this.m_autoManageHeap) {
				// loadList queues the listed images, and dequeueRes takes them back in list order.
				this.m_imgRes = KResource.loadList(this.m_imgLoadingList);
				for (int ii = 0; ii < this.m_images.length; ii++) {
					this.m_images[ii] = KResource.dequeueRes();
				}
			}
		} else {
			// Returns to the embedded image table, and each image is built from its own
			// sub-buffer.
			kFile.Seek(imagesPos - kFile.m_start);
			for (int ii = 0; ii < this.m_images.length; ii++) {
				KFileBuffer imgFile = new KFileBuffer(kFile, ii);
				this.m_images[ii] = KResource.createImage(imgFile);
			}
		}
	}
}
