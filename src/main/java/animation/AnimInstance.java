/*
 * Plays one action of a shared Animation and draws its current frame. changeAction picks the
 * action and, when the animation manages its heap, loads only the images that action's frames use;
 * if it had to load any, the switch waits for the next updateAnimation. updateAnimation advances
 * the page on each call, and draw turns the page's packed entries into clipped, mirrored image
 * regions. Hotspot entries draw child instances at their positions. Decoding uses static scratch
 * fields on Animation that every instance shares.
 */
package animation;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import kernel.KGraphics;
import kernel.KRes;
import kernel.KResource;

public final class AnimInstance {
	private KRes m_animRes;
	private Animation m_anim;
	/**
	 * -1 until the first changeAction, which then switches at once even if images were queued.
	 */
	private int m_currentActionID;
	/**
	 * Action waiting for its images to load, or -1 when no switch is pending.
	 */
	private int m_nextActionID = -1;
	/**
	 * Index into m_sprites for the current page, cached so draw does not have to look it up.
	 */
	private int m_frameIndex;
	/**
	 * Position in the current action's page list; playback stops at m_endPage and holds it.
	 */
	private int m_pageID;
	private int m_endPage;
	/**
	 * 1 plays pages from first to last; any other value plays them from last to first.
	 */
	private int m_animDir;
	private byte m_frameTime;
	private AnimInstance[] m_hotspotAnim;
	private boolean m_hotspotAutoReleased;
	/**
	 * Selects the upper or the flipped half of m_bbox, and when false can force changeAction onto
	 * an odd action.
	 */
	private boolean m_facingUp;
	private boolean m_dirDependentX;
	private boolean m_dirDependentY;
	// 0 = not loaded, 1 = loaded but unused, 2 = loaded and used, 3 = needed but not loaded yet
	private byte[] m_imageStates;
	private boolean m_imageLoading;

	public AnimInstance(short animId) {
		// Resource type 4 yields an Animation in ro_ref, which may be shared with other instances.
		this.m_animRes = KResource.load(animId, 4);
		this.m_anim = ((Animation) this.m_animRes.ro_ref);

		this.m_imageStates = new byte[this.m_anim.m_images.length];

		this.m_dirDependentX = this.m_dirDependentY = true;
		this.m_facingUp = true;

		this.m_currentActionID = -1;

		// m_numHotspot is a signed byte, so a negative count leaves m_hotspotAnim null, and draw
		// checks for that.
		if (this.m_anim.m_numHotspot >= 0) {
			this.m_hotspotAnim = new AnimInstance[this.m_anim.m_numHotspot];
		}

		this.m_hotspotAutoReleased = true;

		this.m_animDir = 1;
	}

	/**
	 * Always returns null, so a caller can assign the result to drop its reference. Calling it
	 * again does nothing, because m_animRes is cleared. Children without m_hotspotAutoReleased are
	 * only detached, not released.
	 */
	public final AnimInstance release() {
		if (this.m_animRes != null) {
			if (this.m_hotspotAnim != null) {
				for (int i = this.m_hotspotAnim.length - 1; i >= 0; i--) {
					if ((this.m_hotspotAnim[i] != null)
							&& (this.m_hotspotAnim[i].m_hotspotAutoReleased)) {
						this.m_hotspotAnim[i].release();
					}
					this.m_hotspotAnim[i] = null;
				}
			}

			releaseImages();

			KResource.releaseRes(this.m_animRes.ro_hHandle);
		}
		this.m_animRes = null;

		return null;
	}

	/**
	 * Indices 1 and 3 hold the normal top and bottom, and 5 and 7 hold the vertically flipped ones
	 * computed by Animation.
	 */
	public final int getOffsetTop() {
		return this.m_anim.m_bbox[(1 + (this.m_facingUp ? 0 : 4))];
	}

	public final int getOffsetBottom() {
		return this.m_anim.m_bbox[(3 + (this.m_facingUp ? 0 : 4))];
	}

	public final int getLeft() {
		return 0 + this.m_anim.m_bbox[0];
	}

	public final int getRight() {
		return 0 + this.m_anim.m_bbox[2];
	}

	public final int getTop() {
		return 0 + this.m_anim.m_bbox[(1 + (this.m_facingUp ? 0 : 4))];
	}

	public final int getBottom() {
		return 0 + this.m_anim.m_bbox[(3 + (this.m_facingUp ? 0 : 4))];
	}

	/**
	 * Each action's page list holds byte pairs (sprite index, duration); the index is read
	 * unsigned, so it can go up to 255.
	 */
	private int getFrameIndex(int action) {
		return this.m_anim.m_frames[action][(this.m_pageID << 1)] & 0xFF;
	}

	/**
	 * Facing down with Y dependence sets the low bit, so action 4 becomes 5. An action past the
	 * end is clamped to the last one.
	 */
	public final void changeAction(int action, boolean dontAutoManageHeap,
			boolean denyDirectionChange) {
		if ((!this.m_facingUp) && (this.m_dirDependentY)) {
			action |= 1;
		}

		if (action >= this.m_anim.m_nFrame.length) {
			action = this.m_anim.m_nFrame.length - 1;
		}

		// Asking again for the current action cancels a deferred switch to another one.
		if (action == this.m_currentActionID) {
			this.m_nextActionID = -1;
			return;
		}

		this.m_nextActionID = action;

		// Images start in state 2 only for the action they were loaded for. Demoting them all to 1
		// and then re-marking what the new action uses leaves in state 1 exactly the images the
		// old action needed and the new one does not.
		this.m_imageLoading = false;
		if (this.m_anim.m_autoManageHeap) {
			if (this.m_nextActionID != -1) {
				int newAction = this.m_nextActionID;

				for (int k = this.m_imageStates.length - 1; k >= 0; k--) {
					if (this.m_imageStates[k] == 2) {
						this.m_imageStates[k] = 1;
					}
				}

				int currentPage = this.m_pageID;
				this.m_pageID = (this.m_anim.m_nFrame[newAction] - 1);

				// mark every image referenced by the frames of the new action
				while (this.m_pageID >= 0) {
					// getFrameIndex reads m_pageID, which is why the loop walks m_pageID down and
					// the saved page is restored afterwards.
					int frameIndex = getFrameIndex(newAction);

					// Each entry has four bytes (flags, x, y, module), plus two when offsets are
					// 16-bit and one when module ids are 16-bit. With both it is 7 bytes.
					int stride = 4;
					if ((this.m_anim.m_encodingFlags & 0x2) != 0) {
						stride += 2;
					}
					if (this.m_anim.m_moduleUseShort) {
						stride++;
					}

					for (int i = this.m_anim.m_sprites[frameIndex].length / stride - 1; i >= 0; i--) {
						if (Animation.s_transient_module == null) {
							Animation.s_transient_module = new int[4];
						}

						Animation.curSprite = this.m_anim.m_sprites[frameIndex];
						int pos = i * stride;
						Animation.s_transient_module[0] = Animation.curSprite[pos];
						Animation.s_transient_module[1] = 0;
						Animation.s_transient_module[2] = 0;
						if ((this.m_anim.m_encodingFlags & 0x2) != 0) {
							pos++;
							if ((Animation.flag & 0x1) != 0) {
								Animation.s_transient_module[1] -= Animation.curSprite[pos] << 8
										| Animation.curSprite[(pos + 1)] & 0xFF;
							} else {
								Animation.s_transient_module[1] += Animation.curSprite[pos] << 8
										| Animation.curSprite[(pos + 1)] & 0xFF;
							}
							pos++;
							if ((Animation.flag & 0x2) != 0) {
								Animation.s_transient_module[2] -= Animation.curSprite[(pos + 1)] << 8
										| Animation.curSprite[(pos + 2)] & 0xFF;
							} else {
								Animation.s_transient_module[2] += Animation.curSprite[(pos + 1)] << 8
										| Animation.curSprite[(pos + 2)] & 0xFF;
							}
						} else {
							if ((Animation.flag & 0x1) != 0) {
								Animation.s_transient_module[1] -= Animation.curSprite[(pos + 1)];
							} else {
								Animation.s_transient_module[1] += Animation.curSprite[(pos + 1)];
							}
							if ((Animation.flag & 0x2) != 0) {
								Animation.s_transient_module[2] -= Animation.curSprite[(pos + 2)];
							} else {
								Animation.s_transient_module[2] += Animation.curSprite[(pos + 2)];
							}
						}

						if (this.m_anim.m_moduleUseShort) {
							pos++;
							Animation.s_transient_module[3] = (0xFFFF & (Animation.curSprite[(pos + 2)] << 8
									| Animation.curSprite[(pos + 3)] & 0xFF));

							// Module ids are scaled by 5 because each module takes five shorts in
							// m_modules. An all-ones id marks a hotspot and becomes -1, which uses
							// no image.
							Animation.s_transient_module[3] = (Animation.s_transient_module[3] == 65535 ? -1
									: Animation.s_transient_module[3] * 5);
						} else {
							Animation.s_transient_module[3] = (Animation.curSprite[(pos + 3)] & 0xFF);

							Animation.s_transient_module[3] = (Animation.s_transient_module[3] == 255 ? -1
									: Animation.s_transient_module[3] * 5);
						}
						short imageIndex;
						if (Animation.s_transient_module[3] != -1) {
							// The first short of a module is its image index. Images in state 1
							// become used (2), and images in state 0 become needed (3).
							imageIndex = this.m_anim.m_modules[Animation.s_transient_module[3]];
							if (this.m_imageStates[imageIndex] == 1) {
								this.m_imageStates[imageIndex] = 2;
							} else if (this.m_imageStates[imageIndex] == 0) {
								this.m_imageStates[imageIndex] = 3;
							}
						}
					}
					this.m_pageID -= 1;
				}

				this.m_pageID = currentPage;
			}

			for (int k = this.m_imageStates.length - 1; k >= 0; k--) {
				// Needed images are loaded now and counted as used. Any load sets m_imageLoading,
				// which defers the switch below.
				if (this.m_imageStates[k] == 3) {
					this.m_imageStates[k] = 2;
					this.m_anim.m_images[k] = KResource
							.load(this.m_anim.m_imgLoadingList[k], 1);
					this.m_imageLoading = true;
				}
			}
		}

		// With nothing loaded the switch happens at once. Otherwise the old action keeps playing
		// until updateAnimation runs.
		if ((!this.m_imageLoading) || (this.m_currentActionID == -1)) {
			this.m_nextActionID = -1;
			this.m_currentActionID = action;
			resetFrameCounter();
		}
	}

	/**
	 * With 6 pages, forward play runs from page 0 to 5, and reverse play runs from 5 to 0.
	 */
	private void resetFrameCounter() {
		if (this.m_animDir == 1) {
			this.m_endPage = (this.m_anim.m_nFrame[this.m_currentActionID] - 1);
			this.m_pageID = 0;
		} else {
			this.m_endPage = 0;
			this.m_pageID = (this.m_anim.m_nFrame[this.m_currentActionID] - 1);
		}
		this.m_frameIndex = getFrameIndex(this.m_currentActionID);
		this.m_frameTime = 0;
	}

	/**
	 * Each call is one tick. A page stays until m_frameTime reaches its duration byte, so a
	 * duration of 3 shows it for 3 calls. At m_endPage the page is held, not looped.
	 */
	public final void updateAnimation() {
		if (!this.m_imageLoading) {
			this.m_frameTime = ((byte) (this.m_frameTime + 1));
			if (this.m_frameTime < this.m_anim.m_frames[this.m_currentActionID][((this.m_pageID << 1) + 1)]) {
				return;
			}

			if (this.m_pageID != this.m_endPage) {
				this.m_pageID += this.m_animDir;
				this.m_frameIndex = getFrameIndex(this.m_currentActionID);
			}
			this.m_frameTime = 0;
		} else {
			this.m_imageLoading = false;

			if (!this.m_imageLoading) {
				// Without a pending action the tick is spent normally. Otherwise images still in
				// state 1 are released before the switch.
				if (this.m_nextActionID == -1) {
					updateAnimation();
					return;
				}
				releaseUnusedImages();
				System.gc();

				this.m_currentActionID = this.m_nextActionID;
				resetFrameCounter();
				this.m_nextActionID = -1;
			}
		}
	}

	/**
	 * mirrorX is ignored unless X direction dependence is on. The clip rectangle is read once per
	 * frame.
	 */
	public final void draw(int PosX, int PosY, boolean mirrorX, boolean mirrorY) {
		boolean effectiveMirrorX = this.m_dirDependentX ? mirrorX : false;

		Animation.curSprite = this.m_anim.m_sprites[this.m_frameIndex];

		int hotspotIdx = 0;

		int left = KGraphics.getGraphics().getClipX();
		int top = KGraphics.getGraphics().getClipY();
		int right = left + KGraphics.getGraphics().getClipWidth();
		int bottom = top + KGraphics.getGraphics().getClipHeight();

		// The step of 4 plus the extra increments inside the loop walks one entry of the stride
		// computed in changeAction.
		for (int i = 0; i < Animation.curSprite.length; i += 4) {
			Animation.flag = (Animation.curSprite[i] & 0xFF);
			// The entry's flag bits 0 and 1 toggle the caller's mirroring, so a flipped entry in a
			// mirrored draw ends up unflipped.
			Animation.flipXs = ((effectiveMirrorX) ^ (Animation.flag & 0x1) != 0);
			Animation.flipYs = (mirrorY ^ (Animation.flag & 0x2) != 0);
			Animation.rotate = ((Animation.flag & 0x4) != 0);
			Animation.posX = PosX;
			Animation.posY = PosY;

			if ((this.m_anim.m_encodingFlags & 0x2) != 0) {
				i++;
				// 16-bit offsets are big-endian. Mirroring negates the offset around the draw
				// position.
				if (effectiveMirrorX) {
					Animation.posX -= (Animation.curSprite[i] << 8 | Animation.curSprite[(i
							+ 1)] & 0xFF);
				} else {
					Animation.posX += (Animation.curSprite[i] << 8 | Animation.curSprite[(i
							+ 1)] & 0xFF);
				}
				i++;
				if (mirrorY) {
					Animation.posY -= (Animation.curSprite[(i + 1)] << 8 | Animation.curSprite[(i
							+ 2)] & 0xFF);
				} else {
					Animation.posY += (Animation.curSprite[(i + 1)] << 8 | Animation.curSprite[(i
							+ 2)] & 0xFF);
				}
			} else {
				Animation.posX += (effectiveMirrorX ? -Animation.curSprite[(i + 1)]
						: Animation.curSprite[(i + 1)]);
				Animation.posY += (mirrorY ? -Animation.curSprite[(i + 2)]
						: Animation.curSprite[(i + 2)]);
			}

			if (this.m_anim.m_moduleUseShort) {
				i++;
				Animation.modID = 5 * (Animation.curSprite[(i + 2)] << 8 | Animation.curSprite[(i
						+ 3)] & 0xFF);
			} else {
				Animation.modID = 5 * (Animation.curSprite[(i + 3)] & 0xFF);
			}

			// a module id of all ones marks a hotspot
			if ((Animation.curSprite[(i + 3)] == -1)
					&& ((!this.m_anim.m_moduleUseShort) || (Animation.curSprite[(i
							+ 2)] == -1))) {
				// hotspotIdx counts every hotspot marker, even when it has no child, so child i
				// always matches the i-th marker. The child draw overwrites the shared curSprite,
				// so it is restored afterwards.
				if ((this.m_hotspotAnim != null)
						&& (hotspotIdx < this.m_hotspotAnim.length)
						&& (this.m_hotspotAnim[hotspotIdx] != null)) {
					this.m_hotspotAnim[hotspotIdx].draw(Animation.posX,
							Animation.posY, Animation.flipXs, Animation.flipYs);

					Animation.curSprite = this.m_anim.m_sprites[this.m_frameIndex];
				}

				hotspotIdx++;
			} else {
				Animation.modW = this.m_anim.m_modules[(Animation.modID + 3)];
				Animation.modH = this.m_anim.m_modules[(Animation.modID + 4)];
				// A flipped module is shifted back by its width or height so that it covers the
				// same box. For example, posX 10 with width 8 is drawn from 2. It is skipped when
				// it lies wholly outside the clip or left of or above the origin.
				if (!Animation.rotate) {
					Animation.posX -= (Animation.flipXs ? Animation.modW : 0);
					Animation.posY -= (Animation.flipYs ? Animation.modH : 0);
					if ((Animation.posX + Animation.modW < left)
							|| (Animation.posX + Animation.modW < 0)
							|| (Animation.posY + Animation.modH < top)
							|| (Animation.posY + Animation.modH < 0)
							|| (Animation.posX > right)
							|| (Animation.posY > bottom)) {
						continue;
					}
					Animation.transform = (!Animation.flipXs)
							&& (!Animation.flipYs) ? Sprite.TRANS_NONE
							: (Animation.flipXs) && (!Animation.flipYs) ? Sprite.TRANS_MIRROR
									: ((!Animation.flipXs) && (Animation.flipYs) ? Sprite.TRANS_MIRROR_ROT180
											: Sprite.TRANS_ROT180);
				} else {
					// Rotated modules swap width and height for the shift and the clip test.
					Animation.posX -= ((Animation.flipXs) ? 0
							: Animation.modH);
					Animation.posY -= (Animation.flipYs ? Animation.modW : 0);
					if ((Animation.posX + Animation.modH < left)
							|| (Animation.posX + Animation.modH < 0)
							|| (Animation.posY + Animation.modW < top)
							|| (Animation.posY + Animation.modW < 0)
							|| (Animation.posX > right)
							|| (Animation.posY > bottom)) {
						continue;
					}
					if (Animation.flipYs)
						Animation.transform = (Animation.flipXs) ? Sprite.TRANS_ROT270 : Sprite.TRANS_MIRROR_ROT90;
					else {
						Animation.transform = ((Animation.flipXs) ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90);
					}
				}

				Image img = (Image) this.m_anim.m_images[this.m_anim.m_modules[Animation.modID]].ro_ref;

				// An image that is not loaded yet ends the whole frame's drawing, not just this
				// entry.
				if (img == null) {
					return;
				}
				Animation.modX = this.m_anim.m_modules[(Animation.modID + 1)];
				Animation.modY = this.m_anim.m_modules[(Animation.modID + 2)];

				KGraphics.drawRegion(img, Animation.modX,
						Animation.modY, Animation.modW, Animation.modH,
						Animation.transform, Animation.posX, Animation.posY);
			}
		}
	}

	/**
	 * Only images in state 1 (loaded but unused by the current action) are released, and they
	 * return to state 0.
	 */
	private void releaseUnusedImages() {
		for (int i = this.m_imageStates.length - 1; i >= 0; i--) {
			if (this.m_imageStates[i] == 1) {
				KResource.releaseRes(this.m_anim.m_images[i].ro_hHandle);
				this.m_imageStates[i] = 0;
			}
		}
	}

	/**
	 * In auto mode every used image is first demoted to unused, so releaseUnusedImages frees them
	 * all. Auto-released hotspot children are emptied the same way.
	 */
	private void releaseImages() {
		if (this.m_anim.m_autoManageHeap) {
			for (int i = this.m_imageStates.length - 1; i >= 0; i--) {
				if (this.m_imageStates[i] == 2) {
					this.m_imageStates[i] = 1;
				}
			}
			releaseUnusedImages();
		} else {
			this.m_anim.releaseAllImages();
		}

		if (this.m_hotspotAnim != null) {
			for (int i = this.m_hotspotAnim.length - 1; i >= 0; i--)
				if ((this.m_hotspotAnim[i] != null)
						&& (this.m_hotspotAnim[i].m_hotspotAutoReleased))
					this.m_hotspotAnim[i].releaseImages();
		}
	}
}
