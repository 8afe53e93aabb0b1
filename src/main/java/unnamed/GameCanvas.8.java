/*
 * Runs the game's input, sound, sprite drawing, tile ordering and purchase-flag storage on a fixed
 * 360 by 640 layout. Device key events and touches only set or clear bits in keyState; updateKeys
 * compares that with the previous frame to produce the pressed, released, held and double-tapped
 * masks. Touches are also sent, by screenState, to hit-tested buttons that switch screens through
 * changeState and save progress. Sound uses one shared Player array that is built lazily, and the
 * current track and loop count are kept so playback can resume when sound is turned back on.
 */
package unnamed;
import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

	public static Font font = Font.getFont(0, 0, 8);
	public static final int presetValue;
	public static Main midlet;
	public boolean softKeysEnabled;
	public boolean stateFlag;
	public static int currentLevel;
	public static boolean purchasePromptPending;
	public static int[] posY;
	public static int[] levelCounts;
	public static Image backBuffer2;
	public static Graphics screenGraphics;
	public static boolean[][] levelUnlocked;
	public static int[] bestScores;
	public static int levelScore;
	public static int totalScore;
	public static int savedTotalScore;
	public static int frameTick;
	public static boolean boxVisible;
	public static boolean pendingRedirect;
	public static boolean[] featureFlags;
	public static String[] labels;
	public String[] hintTexts;
	public String lastMessage;
	public static boolean audioBlocked;
	public static byte screenState;
	public static boolean tapToContinue;
	public static boolean overlapSort;
	public static Random random;
	public static int soundCount;
	public static Player[] players;
	public static boolean soundEnabled;
	public static int currentTrack;
	public static int currentLoops;
	public static long lastStopTime;
	/**
	 * Bit masks from mapKeyCode, one bit per logical key; keysPressed and keysReleased hold only
	 * the changes since the previous updateKeys call.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysDoubleTapped;
	public static int lastPressedKeys;
	public static int framesSincePress;
	/**
	 * Live key bits, written by the key and pointer callbacks and read by updateKeys.
	 */
	public static int keyState;
	public static int[] keyHold;
	/**
	 * Five purchase flags persisted by saveSmsRecord; onSmsResult sets entries 1 to 3.
	 */
	public static int[] smsFlags;
	/**
	 * The key bit that the current touch pressed, so pointerReleased can clear exactly that bit.
	 */
	public int pointerKey;
	public static int lastDragX;
	public static int lastDragY;
	public boolean openedFromPause;

	/**
	 * The track and loop count are recorded even when sound is off, so that switching sound on in
	 * the settings screen can call playSound(currentTrack, currentLoops) and resume the same
	 * music.
	 */
	private static void playSound(int track, int loops) {
		if (track < 0) {
			return;
		}
		currentLoops = loops;
		currentTrack = track;
		if (soundEnabled && !audioBlocked) {
			if (players == null) {
				try {
					// The Player array is only created once this resource opens; if opening
					// throws, players stays null.
					DataInputStream stream = openResource(Resources.files[58], 0);
					stream.close();
					players = new Player[soundCount];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			loadSound(track);
			// Stops whatever is playing when the requested slot has no player or is already
			// running, so only one track sounds at a time.
			if (players[track] == null || players[track].getState() == Player.STARTED) {
				stopCurrentSound();
			}
			try {
				// leave a short gap after the last stop before starting again
				if (System.currentTimeMillis() - lastStopTime < 100L) {
					Thread.sleep(100L);
				}
				currentLoops = loops;
				currentTrack = track;
				players[track].setLoopCount(loops);
				players[track].start();
				return;
			} catch (Exception e) {
				logError("pSd");
				return;
			}
		}
	}

	/**
	 * With release false the player only stops and can be restarted. With release true it is
	 * closed and its slot emptied, and currentTrack becomes -1 so a later playSound(currentTrack,
	 * ...) returns at once. Either way the stop time is recorded for the 100 ms gap in playSound.
	 */
	private static void stopSound(int track, boolean release) {
		if (track >= 0 && players != null && players[track] != null) {
			try {
				players[track].stop();
				if (release) {
					players[track].close();
					players[track] = null;
					currentTrack = -1;
					currentLoops = -1;
					System.gc();
				}
				lastStopTime = System.currentTimeMillis();
				return;
			} catch (Exception e) {
				logError("sSd");
				return;
			}
		}
	}

	private static void stopCurrentSound() {
		stopSound(currentTrack, false);
	}

	/**
	 * Releases every slot, leaving currentTrack and currentLoops at -1.
	 */
	private static void releaseAllSounds() {
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			stopSound(i, true);
		}
	}

	/**
	 * Pressed bits are first moved into keysReleased so that a key pressed this frame is also
	 * reported as released after the reset. Every other mask and all 32 hold counters are cleared.
	 */
	public static void resetKeys() {
		keysReleased |= keysPressed;
		lastPressedKeys = 0;
		keysDoubleTapped = 0;
		keysPressed = 0;
		keysHeld = 0;
		framesSincePress = 0;
		keyState = 0;
		for (int i = 0; i < 32; i++) {
			keyHold[i] = 0;
		}
	}

	private static int readKeyState() {
		return keyState;
	}

	/**
	 * Edge detection against the previous state. For example, with keysHeld 0 and state 4:
	 * keysPressed is 4, keysReleased is 0 and keysHeld becomes 4. On the next frame, with state 0,
	 * keysReleased is 4.
	 */
	private static void updateKeys() {
		int state = readKeyState();
		keysPressed = ~keysHeld & state;
		keysReleased = keysHeld & ~state;
		keysHeld = state;
		// Incremented before the double-tap test, and reset to 0 on each first press, so a repeat
		// press counts as a double tap when it arrives in fewer than 4 calls.
		framesSincePress++;
		if (keysPressed != 0) {
			// the same keys pressed again within 4 frames count as a double tap
			if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == keysPressed) {
				keysDoubleTapped = keysPressed;
				// Clearing lastPressedKeys means a third quick press starts a new sequence and is
				// not a second double tap.
				lastPressedKeys = 0;
				return;
			}
			framesSincePress = 0;
			keysDoubleTapped = 0;
			lastPressedKeys = keysPressed;
			return;
		}
		// A double tap is reported for one frame only; the first frame without a new press clears
		// it.
		if (keysDoubleTapped != 0) {
			keysDoubleTapped = 0;
		}
	}

	private static boolean anyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		pressKey(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
	}

	private static void pressKey(int mask) {
		keyState |= mask;
	}

	private static void releaseKey(int mask) {
		keyState &= ~mask;
	}

	// maps a device key code to the game's key bit mask
	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
			case 35:
				return 1048576;
			case 42:
				return 524288;
			case 48:
				return 65536;
			case 49:
				return 4096;
			case 50:
				return 256;
			case 51:
				return 8192;
			case 52:
				return 512;
			case 53:
				return 128;
			case 54:
				return 1024;
			case 55:
				return 16384;
			case 56:
				return 2048;
			case 57:
				return 32768;
			default:
				try {
					switch (getGameAction(keyCode)) {
						case 1:
							return 4;
						case 2:
							return 1;
						case 5:
							return 2;
						case 6:
							return 8;
						default:
							break;
					}
				} catch (Exception e) {}
				// soft keys and fire differ between devices
				switch (Math.abs(keyCode)) {
					case 5:
					case 20:
						return 16;
					case 6:
					case 21:
						return 32;
					case 7:
					case 22:
						return 64;
					default:
						return 0;
				}
		}
	}

	/**
	 * Positions the region by its anchor, then draws it with top-left anchoring. With toScreen
	 * set, the call targets screenGraphics and shifts the region by offsetX and offsetY plus half
	 * the width and the full height of backBuffer2.
	 */
	public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor, boolean toScreen, int offsetX, int offsetY) {
		int offset = anchorOffset(anchor, transform, width, height);
		// Unpacks the x part of anchorOffset; with anchor 3 and a 44 by 42 region the offset is
		// (22, 21), so the region is drawn 22 pixels left of x and 21 pixels above y.
		int left = x - ((short) (offset >> 16) & 0xffff);
		int top = y - (short) (offset & 0xffff);
		if (toScreen) {
			screenGraphics.drawRegion(image, srcX, srcY, width, height, transform,
					left - offsetX + backBuffer2.getWidth() / 2, top - offsetY + backBuffer2.getHeight(), 20);
			return;
		}
		graphics.drawRegion(image, srcX, srcY, width, height, transform, left, top, 20);
	}

	/**
	 * Frames are read from a sheet left to right, then top to bottom. For example, an
	 * 88-pixel-wide sheet with 44-pixel frames has 2 columns, so frame 3 starts at source (44,
	 * frameHeight). Frame -1 draws nothing.
	 */
	private static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int transform, int anchor,
			int frameWidth, int frameHeight) {
		if (frame == -1) {
			return;
		}
		int columns = image.getWidth() / frameWidth;
		drawRegion(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
				transform, x, y, anchor, false, x, y);
	}

	/**
	 * Draws text as glyphs cut from a horizontal strip, where each character's position in digits
	 * selects its cell. Characters not found are skipped but still advance the pen.
	 */
	private static void drawNumber(Graphics graphics, Image image, String text, String digits, int x, int y,
			int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(text);
		// Left-pads with zeros: "7" with minLength 3 becomes "007"; text already that long is not
		// changed.
		for (int padded = buffer.length(); padded < minLength; padded++) {
			buffer.insert(0, "0");
		}
		String padText = buffer.toString();
		int length = padText.length();
		// The anchor box counts one spacing only, not one per digit gap.
		int offset = anchorOffset(anchor, 0, length * digitWidth + spacing, digitHeight);
		int drawX = x - ((offset & ~0xffff) >> 16);
		int drawY = y - (offset & 0xffff);
		int i = 0;
		while (i < length) {
			int index = digits.indexOf(padText.charAt(i));
			if (index != -1) {
				drawRegion(graphics, image, index * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 0, false, 0, 0);
			}
			i++;
			drawX += digitWidth + spacing;
		}
	}

	private static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 360, 640);
	}

	// returns the anchor's offset from the top left corner, packed as x << 16 | y
	private static int anchorOffset(int anchor, int transform, int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		if ((transform & 4) != 0) {
			int swap = width;
			width = height;
			height = swap;
		}
		if ((anchor & 0x40) != 0) {
			throw new IllegalArgumentException();
		}
		if ((anchor & 1) != 0) {
			offsetX = width >> 1;
		} else if ((anchor & 8) != 0) {
			offsetX = width;
		}
		if ((anchor & 2) != 0) {
			offsetY = height >> 1;
		} else if ((anchor & 0x20) != 0) {
			offsetY = height;
		}
		return offsetX << 16 | offsetY;
	}

	/**
	 * Splits text into lines no wider than maxWidth, and also at each separator. A separator is
	 * appended so the last line is always flushed. For example, "ab|cd" with separator '|' gives
	 * "ab" and "cd".
	 */
	private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
		Vector vector = new Vector<>();
		try {
			String source = new StringBuffer().append(text).append(separator).toString();
			int breakIndex = 0;
			int lineStart = 0;
			for (int i = 0; i < source.length(); i++) {
				char ch = source.charAt(i);
				boolean isSeparator = ch == separator;
				if ((ch == ' ' || ch == ',') && isLatinChar(ch) || isSeparator || !isLatinChar(ch)) {
					breakIndex = i;
				}
				boolean tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth;
				// On overflow the break is moved to the current character, so the line ends just
				// before the character that overflowed and that character starts the next line. On
				// a separator, the separator itself is skipped.
				if (tooWide || isSeparator) {
					if (tooWide) {
						breakIndex = i;
					}
					vector.addElement(source.substring(lineStart, breakIndex));
					if (isSeparator) {
						lineStart = breakIndex + 1;
					} else {
						lineStart = breakIndex;
					}
				}
			}
		} catch (Exception e) {
			logError("subS");
		}
		String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	private static boolean isLatinChar(char ch) {
		// Compares the char as a signed short, so only code values below 255 read that way count
		// as Latin; every other character is a possible break point in wrapText.
		if ((short) ch < 255) {
			return true;
		}
		return false;
	}

	private static void drawLeftSoftKey(Graphics graphics, int x, int y) {
		// Both soft keys use 44 by 42 cells of image 80. Frame 0 has its bottom-left corner at (x,
		// y), and frame 1 its bottom-right corner.
		drawFrame(graphics, 0, getImage(80), x, y - 42, 0, 20, 44, 42);
	}

	private static void drawRightSoftKey(Graphics graphics, int x, int y) {
		drawFrame(graphics, 1, getImage(80), x - 44, y - 42, 0, 20, 44, 42);
	}

	/**
	 * Recursive merge sort on copied halves, ordered by depth times scale; ties keep the left tile
	 * first, so equal tiles keep their order.
	 */
	private void sortTiles(Tile[] tiles, int count) {
		if (count > 1) {
			Tile[] left = new Tile[count >> 1];
			Tile[] right = new Tile[count - (count >> 1)];
			for (int i = 0; i < count >> 1; i++) {
				left[i] = tiles[i];
			}
			for (int i = count >> 1; i < count; i++) {
				right[i - (count >> 1)] = tiles[i];
			}
			sortTiles(left, count >> 1);
			sortTiles(right, count - (count >> 1));
			// Instead of merging, this branch makes one pairwise pass over the whole array.
			// Positions come from tileToScreen packed as x << 16 | y, with bounds[2] and bounds[3]
			// added as the right and bottom extents.
			if (overlapSort) {
				// order by screen overlap instead of merging by depth
				for (int i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						int pos1 = tileToScreen(tiles[i].col, tiles[i].row * tiles[i].scale);
						short y1 = (short) (pos1 & 0xffff);
						short x1 = (short) (pos1 >> 16 & 0xffff);
						int right1 = x1 + tiles[i].bounds[2];
						int bottom1 = y1 + tiles[i].bounds[3];
						int pos2 = tileToScreen(tiles[j].col, tiles[j].row * tiles[j].scale);
						short y2 = (short) (pos2 & 0xffff);
						short x2 = (short) (pos2 >> 16 & 0xffff);
						int right2 = x2 + tiles[j].bounds[2];
						int bottom2 = y2 + tiles[j].bounds[3];
						// Swaps when tile i lies entirely below or entirely right of tile j while
						// overlapping its top-left area, so the lower or right tile moves later
						// and is drawn over the other.
						if (bottom1 > y2 && right1 > x2 && (y1 >= bottom2 || x1 >= right2)) {
							Tile swap = tiles[j];
							tiles[j] = tiles[i];
							tiles[i] = swap;
						}
					}
				}
			} else {
				mergeTiles(tiles, left, right, count >> 1, count - (count >> 1));
			}
		}
	}

	/**
	 * Standard merge of two sorted runs into target. The last two branches drain whichever run is
	 * left over once the other is used up.
	 */
	private void mergeTiles(Tile[] target, Tile[] left, Tile[] right, int leftCount, int rightCount) {
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i = 0; i < leftCount + rightCount; i++) {
			if (leftIndex < leftCount && rightIndex < rightCount && drawsBefore(left[leftIndex], right[rightIndex])) {
				target[i] = left[leftIndex];
				leftIndex++;
			} else if (leftIndex < leftCount && rightIndex < rightCount && !drawsBefore(left[leftIndex], right[rightIndex])) {
				target[i] = right[rightIndex];
				rightIndex++;
			} else if (leftIndex >= leftCount) {
				target[i] = right[rightIndex];
				rightIndex++;
			} else if (rightIndex >= rightCount) {
				target[i] = left[leftIndex];
				leftIndex++;
			}
		}
	}

	private static int[] getPixels(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static Image createImage(int[] pixels, int width, int height) {
		Image image;
		return image = Image.createRGBImage(pixels, width, height, true);
	}

	// inverts the colour channels, keeping alpha
	private static Image invertImage(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = getPixels(image);
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;
		int i4 = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (pixels[row * width + col] == -1) {
					pixels[row * width + col] = 16777215;
				}
				int pixel = pixels[row * width + col];
				pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24
						| 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
			}
		}
		return createImage(pixels, width, height);
	}

	private static boolean drawsBefore(Tile first, Tile second) {
		int i1 = 0;
		boolean before;
		if (first.depth * first.scale <= second.depth * second.scale) {
			before = true;
		} else {
			before = false;
		}
		return before;
	}

	/**
	 * Returns a value from min to max inclusive. The unsigned shift makes the raw value
	 * non-negative before the modulo. For min 2 and max 5, the range size is 4, so the result is 2
	 * to 5. Needs max >= min, since a range size of 0 divides by zero.
	 */
	public static int randomInt(int min, int max) {
		int value;
		int result;
		return result = (value = random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	/**
	 * Writes the five flags as 20 bytes to record 1, overwriting it when the store already has a
	 * record. Any failure is ignored, so the flags may go unsaved.
	 */
	private static void saveSmsRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("WhereisMyWater_SMS", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			for (int i = 0; i < 5; i++) {
				output.writeInt(smsFlags[i]);
			}
			byte[] data = stream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			output.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Opens without creating the store. When no store exists, the exception leaves smsFlags as
	 * they were, and only the error is logged.
	 */
	private static void loadSmsRecord() {
		DataInputStream stream = null;
		try {
			RecordStore store = RecordStore.openRecordStore("WhereisMyWater_SMS", false);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				stream = new DataInputStream(input);
				for (int i = 0; i < 5; i++) {
					smsFlags[i] = stream.readInt();
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
			logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
				}
			}
		}
	}

	/**
	 * On failure, item 1 clears its flag and sets purchasePromptPending so the menu offers it
	 * again; item 4 goes to screen 43 once if a redirect is pending, otherwise back to play. On
	 * success, items 1 to 3 set their flag. Every successful item, including 4, is persisted and
	 * then granted.
	 */
	private void onSmsResult(boolean success, int item) {
		if (!success) {
			switch (item) {
				case 1:
					smsFlags[1] = 0;
					purchasePromptPending = true;
					changeState((byte) 4, 6, null);
					return;
				case 4:
					if (pendingRedirect) {
						pendingRedirect = false;
						changeState((byte) 43, 6, null);
						return;
					}
					changeState((byte) 10, 2, null);
					break;
				default:
					break;
			}
			return;
		}
		if (success) {
			switch (item) {
				case 1:
					smsFlags[1] = 1;
					changeState((byte) 4, 6, null);
					break;
				case 2:
					smsFlags[2] = 1;
					break;
				case 3:
					smsFlags[3] = 1;
					break;
				default:
					break;
			}
			saveSmsRecord();
			saveProgress();
			grantPurchase(item);
		}
	}

	public final void pointerDragged(int x, int y) {
		if (screenState == 10) {
			// only react once the pointer moved more than 8 pixels
			if (y - 8 > lastDragY || y + 8 < lastDragY || x - 8 > lastDragX || x + 8 < lastDragX) {
				lastDragX = x;
				lastDragY = y;
				dragTo(x, y);
			}
			super.pointerDragged(x, y);
		}
	}

	public final void pointerPressed(int x, int y) {
		if (softKeysEnabled) {
			handleSoftKeyTouch(x, y);
		}
		// A tap anywhere acts as key 128 and skips all other button handling; pointerReleased
		// clears it.
		if (tapToContinue && intersects(x, y, 1, 1, 0, 0, 360, 640)) {
			pointerKey = 128;
			pressKey(pointerKey);
			return;
		}
		if (screenState == 2) {
			if (handleSoftKeyTouch(x, y)) {
				return;
			}
		} else if (screenState != 10 && screenState != 34) {
			if (screenState == 4) {
				if (intersects(x, y, 1, 1, 115, 180, 128, 43)) {
					// While purchase item 1 is unbought and a prompt is pending, this button sends
					// the purchase request and stays on the menu. The result comes back through
					// onSmsResult.
					if (smsFlags[1] == 0 && purchasePromptPending) {
						if (smsFlags[1] == 0 && purchasePromptPending) {
							purchasePromptPending = false;
							sendSms(1, SmsTexts.messages[1], 40);
							return;
						}
						prepareLevels();
					} else if (shouldPrepareLevels()) {
						prepareLevels();
					}
					changeState((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 235, 96, 32)) {
					changeState((byte) 7, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 270, 96, 32)) {
					changeState((byte) 6, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 315, 96, 32)) {
					changeState((byte) 5, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 355, 96, 32)) {
					// Progress is saved and the track released before the midlet exits.
					saveProgress();
					stopSound(currentTrack, true);
					midlet.exitGame();
					return;
				}
			} else if (screenState == 7) {
				// The back button returns to the menu, or to the pause screen (21) when settings
				// were opened from there.
				if (!openedFromPause) {
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						changeState((byte) 4, 7, null);
					}
				} else if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					changeState((byte) 21, 7, null);
					openedFromPause = false;
				}
				if (intersects(x, y, 1, 1, 116, 150, 128, 43)) {
					// Enabling sound restarts the remembered track, which is why playSound keeps
					// currentTrack while muted.
					soundEnabled = true;
					stopCurrentSound();
					playSound(currentTrack, currentLoops);
					return;
				}
				if (intersects(x, y, 1, 1, 116, 190, 128, 43)) {
					soundEnabled = false;
					stopCurrentSound();
					return;
				}
			} else if (screenState == 21) {
				if (intersects(x, y, 1, 1, 118, 150, 128, 43)) {
					changeState((byte) 10, 2, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 220, 128, 43)) {
					openedFromPause = true;
					changeState((byte) 7, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 290, 128, 43)) {
					clearLevel();
					saveProgress();
					changeState((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 360, 128, 43)) {
					clearLevel();
					saveProgress();
					changeState((byte) 4, 7, null);
					return;
				}
			} else if (screenState == 39) {
				if (intersects(x, y, 1, 1, 0, 0, 360, 640)) {
					pointerKey = 128;
					pressKey(pointerKey);
					return;
				}
			} else if (screenState == 37) {
				if (intersects(x, y, 1, 1, 30, 505, 128, 43)) {
					// Score handling below keeps the higher of the stored best and levelScore for
					// this level, then adds every best score into totalScore and copies the result
					// to savedTotalScore before saving.
					levelUnlocked[currentLevel / 5][(currentLevel + 1) % 5] = true;
					if (bestScores[currentLevel] < levelScore) {
						bestScores[currentLevel] = levelScore;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					savedTotalScore = totalScore;
					clearLevel();
					saveProgress();
					changeState((byte) 10, 6, null);
					return;
				}
				if (intersects(x, y, 1, 1, 205, 505, 128, 43)) {
					if (bestScores[currentLevel] < levelScore) {
						bestScores[currentLevel] = levelScore;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					// Levels run from 0 to 19 on a 4 by 5 grid; after the last level the next
					// button opens the level grid (34) instead of play.
					if (currentLevel < 19) {
						currentLevel++;
						levelUnlocked[currentLevel / 5][currentLevel % 5] = true;
						changeState((byte) 10, 6, null);
					} else {
						changeState((byte) 34, 6, null);
					}
					savedTotalScore = totalScore;
					clearLevel();
					saveProgress();
					return;
				}
				if (intersects(x, y, 1, 1, 115, 570, 128, 43)) {
					if (bestScores[currentLevel] < levelScore) {
						bestScores[currentLevel] = levelScore;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					if (currentLevel < 19) {
						currentLevel++;
						levelUnlocked[currentLevel / 5][currentLevel % 5] = true;
					}
					savedTotalScore = totalScore;
					clearLevel();
					saveProgress();
					changeState((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					changeState((byte) 4, 7, null);
					return;
				}
			} else if (screenState == 5 || screenState == 6) {
				if (!openedFromPause) {
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						changeState((byte) 4, 7, null);
						return;
					}
				} else {
					openedFromPause = false;
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						changeState((byte) 21, 7, null);
					}
				}
			}
		} else {
			if (screenState == 34) {
				if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					changeState((byte) 4, 7, null);
				}
				// level grid of 4 rows by 5 columns
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 5; col++) {
						if (levelUnlocked[row][col] && intersects(x, y, 1, 1, 25 + col * 65, 95 + row * 55, 43, 44)) {
							currentLevel = row * 5 + col;
							changeState((byte) 10, 7, null);
							return;
						}
					}
				}
			}
			if (screenState == 10) {
				if (intersects(x, y, 1, 1, 255, 10, 28, 28)) {
					changeState((byte) 10, 7, null);
					return;
				}
				// The top-right buttons restart the level (state 10) and open pause (21); any
				// other touch goes to the play area.
				if (intersects(x, y, 1, 1, 290, 10, 53, 27)) {
					changeState((byte) 21, 4, null);
					return;
				}
				touchPlayArea(x, y);
				return;
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		releaseKey(pointerKey);
		pointerKey = 0;
	}

	/**
	 * The bottom 39-pixel strip holds two 75-pixel soft keys: the left one presses bit 32 and the
	 * right one bit 64, the same bits as the device soft-key codes.
	 */
	private boolean handleSoftKeyTouch(int x, int y) {
		if (intersects(x, y, 1, 1, 0, 601, 75, 39)) {
			if (intersects(x, y, 1, 1, 0, 601, 75, 39)) {
				pointerKey = 32;
				pressKey(pointerKey);
				return true;
			}
		} else if (intersects(x, y, 1, 1, 285, 601, 75, 39)) {
			pointerKey = 64;
			pressKey(pointerKey);
			return true;
		}
		return false;
	}

	private static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (!(y2 + height2 < y1 | y2 > y1 + height1 | x2 + width2 < x1 | x2 > x1 + width1)) {
			return true;
		}
		return false;
	}
}
