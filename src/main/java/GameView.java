/*
 * Runs the game's frame loop on a full-screen canvas and provides the shared static services the
 * rest of the game calls: key state tracking, sound playback, reading entries from a chunked
 * resource archive, rebuilding indexed PNG images and bitmap fonts from those entries, text tables
 * and wrapping, record-store saves, and a byte buffer for serializing them. openArchive must run
 * before anything that reads entries, including initResources, because key blocks and sounds come
 * from the archive. Key callbacks only set bit masks. Each frame, run() folds those masks into
 * keyStates before GameMenu.updateFrame reads them, then repaints through GameMenu.paint. All
 * archive reads share one stream and one cursor, so each reader seeks, reads and closes before the
 * next one starts.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends FullCanvas implements Runnable {
	/**
	 * Target milliseconds per frame for run(); 50 ms gives the 20 frames per second printed by the
	 * constructor.
	 */
	public static int frameInterval = 50;
	private Image offscreen = null;
	public static int screenWidth = 128;
	/**
	 * initDisplay overwrites both sizes with the canvas's measured width and height.
	 */
	public static int screenHeight = 128 + App.canvasVariance;
	public static boolean running = false;
	/**
	 * One bit per key code from mapKey, set by the event callbacks and folded in and cleared by
	 * updateKeyStates once per frame.
	 */
	private static int keysPressed;
	private static int keysReleased;
	/**
	 * Eighteen groups of key codes loaded by loadKeyBlocks; isBlockActive and isBlockPending test
	 * a whole group by index, so one action can be bound to several keys.
	 */
	public static final byte[][] keyBlocks = new byte[18][];
	/**
	 * Bits for keys whose just-pressed flag was read by takePendingFlag; the next updateKeyStates
	 * clears that flag.
	 */
	private static int pendingKeys;
	/**
	 * Per-key state for codes 0 to 22: bit 4 means held, bit 2 means pressed and not yet taken,
	 * bit 1 means released. A press sets 6; updateKeyStates applies the other transitions.
	 */
	public static byte[] keyStates = null;
	private static boolean soundEnabled = true;
	/**
	 * Slot of the last sound playSound started, or -1; isSoundPlaying checks only this slot.
	 */
	private static byte lastSoundId;
	private static Sound[] sounds;
	/**
	 * Archive entry ids for the three sound slots, indexed like sounds.
	 */
	public static short[] soundResourceIds = new short[] {
        2100,
        2101,
        2102
    };
	/**
	 * entryIds, entrySizes and entryOffsets are parallel arrays filled by openArchive, one element
	 * per archive entry. Offsets are positions in the chunk files read as one continuous stream.
	 */
	public static short entryCount;
	public static short[] entryIds;
	public static short[] entrySizes;
	public static int[] entryOffsets;
	public static String resourceBase;
	/**
	 * Shared read cursor: the open chunk stream, the position within it, the entry being read and
	 * the chunk number. seekEntry sets them and readBytes advances them.
	 */
	public static InputStream currentStream;
	public static int offsetInChunk;
	public static int currentEntry;
	public static int currentChunk;
	public static int chunkSize;
	/**
	 * Image slots with their frame sizes and frame counts, filled by loadFrames and drawn by
	 * drawFrame.
	 */
	public static Image[] images = new Image[31];
	public static byte[] imageFrameCounts = new byte[31];
	public static short[] frameWidths = new short[31];
	/**
	 * Column count of the last image drawn by drawFrame.
	 */
	public static int columns;
	public static short[] frameHeights = new short[31];
	/**
	 * Fixed byte runs that buildPng copies into each rebuilt image around the data read from the
	 * archive.
	 */
	public static byte[] pngSignature = new byte[]{
        (byte) 137,
        80,
        78,
        71,
        13,
        10,
        26,
        10
    };
	public static byte[] pngIhdrLength = new byte[]{
        0,
        0,
        0,
        13
    };
	public static byte[] pngIhdrData = new byte[]{
        8,
        3,
        0,
        0,
        0
    };
	public static byte[] pngTrnsChunk = new byte[]{
        0,
        0,
        0,
        1,
        116,
        82,
        78,
        83,
        0,
        64,
        (byte) 230,
        (byte) 216,
        102
    };
	public static byte[] pngIendChunk = new byte[]{
        0,
        0,
        0,
        0,
        73,
        69,
        78,
        68,
        (byte) 174,
        66,
        96,
        (byte) 130
    };
	public static byte[] pngIhdrType = new byte[]{
        73,
        72,
        68,
        82
    };
	public static byte[] pngPlteType = new byte[]{
        80,
        76,
        84,
        69
    };
	public static byte[] pngIdatType = new byte[]{
        73,
        68,
        65,
        84
    };
	/**
	 * When buildPng is asked to recolor, a palette entry equal to paletteFrom[i] becomes
	 * paletteTo[i]; both arrays hold 24-bit RGB values.
	 */
	public static int[] paletteFrom;
	public static int[] paletteTo;
	/**
	 * Standard CRC-32 lookup table that crc32 uses for the chunk checksums buildPng writes.
	 */
	public static int[] crcTable = buildCrcTable();
	/**
	 * Two tables of text lines, addressed through getText.
	 */
	public static String[][] textTables;
	/**
	 * Fixed x positions used by drawText anchors 3, 4 and 5.
	 */
	public static int leftX;
	public static int rightX;
	public static int centerX;
	/**
	 * Per-font data for two fonts: glyph widths, glyph positions in the atlas as x,y pairs, line
	 * height, extra vertical offset, the characters in atlas order, and the atlas image.
	 */
	public static byte[][] glyphWidths = new byte[2][];
	public static short[][] glyphCoords = new short[2][];
	public static short[] lineHeights = new short[2];
	public static byte[] letterSpacing = new byte[2];
	public static String[] glyphChars = new String[2];
	public static Image[] fontImages = new Image[2];
	/**
	 * Subtracted from glyph 0's width to give the advance for spaces.
	 */
	public static int spaceAdjust;
	/**
	 * Serialization buffer for save data. bufferPos is its shared read and write cursor, and
	 * readRecordSize and saveBuffer move data between the buffer and the record store.
	 */
	public static byte[] byteBuffer = new byte[6000];
	public static int bufferPos;

	/**
	 * Caller's clip rectangle, saved and restored by drawImageClipped around each clipped draw.
	 */
	public static int savedClipX;

	public static int savedClipY;

	public static int savedClipWidth;

	public static int savedClipHeight;

	public GameView() {
		System.out.println("the fps is: 20");
		initDisplay();
	}

	/**
	 * Allocates one state per key code 0 to 22, and the offscreen image only when double buffering
	 * is enabled; that image keeps the size measured here.
	 */
	private void initDisplay() {
		keyStates = new byte[23];
		screenWidth = getWidth();
		screenHeight = getHeight();
		if (App.useDoubleBuffer) {
			offscreen = Image.createImage(screenWidth, screenHeight);
		}
	}

	/**
	 * Needs an open archive first: loadKeyBlocks reads entry 2000 and indexes into the result, so
	 * a missing entry ends in an exception here.
	 */
	public static void initResources() {
		loadKeyBlocks(2000);
		initSoundSlots();
	}

	/**
	 * Forces a synchronous repaint from outside the frame loop.
	 */
	public static void refreshDisplay() {
		App.canvas.repaint();
		App.canvas.serviceRepaints();
	}

	/**
	 * With double buffering, GameMenu draws into the offscreen image, which is then copied at the
	 * top-left corner (anchor 20), so the screen receives only the finished frame.
	 */
	public final void paint(Graphics g) {
		if (!App.useDoubleBuffer) {
			GameMenu.paint(g);
		} else {
			GameMenu.paint(offscreen.getGraphics());
			g.drawImage(offscreen, 0, 0, 20);
		}
	}

	public final void showNotify() {
		GameMenu.resumeGame();
	}

	public final void hideNotify() {
		GameMenu.pauseGame();
	}

	/**
	 * Back-key presses are dropped. Other mapped keys set their bit under the class lock, which
	 * updateKeyStates also holds as a static synchronized method while it reads and clears the
	 * masks. The 50 ms sleep runs on the event thread before the key is mapped.
	 */
	public final void keyPressed(int key) {
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			// ignore
		}
		if (key == App.backKeyCode) {
			return;
		}
		byte keyCode;
		if ((keyCode = mapKey(key)) != -1) {
			synchronized (GameView.class) {
				keysPressed |= 1 << keyCode;
			}
		}
	}

	/**
	 * Unlike keyPressed, this method has no delay and does not filter the back key.
	 */
	public final void keyReleased(int key) {
		byte keyCode;
		if ((keyCode = mapKey(key)) != -1) {
			synchronized (GameView.class) {
				keysReleased |= 1 << keyCode;
			}
		}
	}

	/**
	 * Each frame updates key states, advances the game, repaints synchronously, then sleeps for
	 * whatever remains of frameInterval. For example, a 30 ms frame sleeps 20 ms, while a frame of
	 * 50 ms or more only yields. Clearing running ends the loop after the current frame and calls
	 * App.quit.
	 */
	public final void run() {
		running = true;

		long startTime = 0;
		long elapsed = 0;
		do {
			startTime = System.currentTimeMillis();

			updateKeyStates();

			GameMenu.updateFrame();

			repaint();
			serviceRepaints();

			elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < frameInterval) {
				try {
					Thread.sleep(frameInterval - elapsed);
				} catch (InterruptedException e) {
					// ignore
				}
			} else {
				Thread.yield();
			}
		} while (running);

		App.quit();
	}

	/**
	 * Byte 0 of the entry is skipped because reads use pre-increment. Each of the 18 blocks is
	 * then a length byte followed by that many key codes. For data {x, 2, 12, 19, 1, 5, ...},
	 * block 0 is {12, 19} and block 1 is {5}.
	 */
	private static void loadKeyBlocks(int id) {
		byte[] data = loadEntryBytes(id);
		int pos = 0;
		for (int i = 0; i < keyBlocks.length; i++) {
			keyBlocks[i] = new byte[data[++pos]];
			for (int j = 0; j < keyBlocks[i].length; j++) {
				keyBlocks[i][j] = data[++pos];
			}
		}
	}

	/**
	 * Maps a device key code to a bit index 0 to 22, or -1 for keys the game ignores. Digits map
	 * to 0 to 9, '*' to 10 and '#' to 11. The configured soft keys are checked before the fixed
	 * cases, so they win and can be swapped with App.reverseSoftkeys.
	 */
	private static byte mapKey(int key) {
		if (key == App.leftKeyCode) {
			return (byte) (App.reverseSoftkeys ? 13 : 12);
		}
		if (key == App.rightKeyCode) {
			return (byte) (App.reverseSoftkeys ? 12 : 13);
		}
		switch (key) {
			case -50: {
				return 21;
			}
			case -11: {
				return 22;
			}
			case -10: {
				return 14;
			}
			case -8: {
				return 20;
			}
			case -7: {
				return 13;
			}
			case -6: {
				return 12;
			}
			case -5: {
				return 19;
			}
			case -4: {
				return 18;
			}
			case -3: {
				return 17;
			}
			case -2: {
				return 16;
			}
			case -1: {
				return 15;
			}
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return (byte) (key - 48);
			case 35: {
				return 11;
			}
			case 42: {
				return 10;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Clears events not yet folded in, pending takes and every key state, so the next frame sees
	 * no key as held or pressed.
	 */
	public static synchronized final void resetKeys() {
		keysPressed = 0;
		keysReleased = 0;
		pendingKeys = 0;
		for (int i = 0; i < 23; i++) {
			keyStates[i] = 0;
		}
	}

	/**
	 * Per key, in order: a press sets 6 and cancels any pending take; a release turns 4 into 1 and
	 * 6 into 3; a pending take then turns an even state into 4 and an odd one into 0. So a key
	 * pressed in one frame reads 6, and after one isBlockPending call it reads 4 from the next
	 * frame. A press and release within one frame give 3, which drops to 0 once taken.
	 */
	private static synchronized void updateKeyStates() {
		int bit = 1;
		for (int i = 0; i < 23; i++) {
			if ((keysPressed & bit) != 0) {
				keyStates[i] = 6;
				// A fresh press this frame keeps its just-pressed flag even if the previous press
				// was already taken.
				if ((pendingKeys & bit) != 0) {
					pendingKeys ^= bit;
				}
			}
			if ((keysReleased & bit) != 0) {
				if (4 == keyStates[i]) {
					keyStates[i] = 1;
				} else if (keyStates[i] == 6) {
					keyStates[i] = 3;
				}
			}
			if ((pendingKeys & bit) != 0) {
				pendingKeys ^= bit;
				keyStates[i] = (keyStates[i] & 1) == 0 ? (byte) 4 : 0;
			}
			bit <<= 1;
		}
		// The event masks are cleared after each frame; key events wait for this loop to finish.
		keysReleased = 0;
		keysPressed = 0;
	}

	/**
	 * Bit 4 is set in states 6 and 4, so a key counts as held from its press until its release is
	 * folded in.
	 */
	private static boolean checkActive(byte keyCode) {
		if ((keyStates[keyCode] & 4) != 0) {
			return true;
		}
		return false;
	}

	private static boolean anyActive(byte[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if (checkActive(keys[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBlockActive(byte index) {
		return anyActive(keyBlocks[index]);
	}

	/**
	 * Reads the just-pressed bit and, if it is set, schedules it to be cleared at the next
	 * updateKeyStates; repeated calls within the same frame all see true.
	 */
	private static boolean takePendingFlag(byte keyCode) {
		boolean pressed;
		if (pressed = (keyStates[keyCode] & 2) != 0) {
			pendingKeys |= 1 << keyCode;
		}
		return pressed;
	}

	/**
	 * Visits every key in the group without stopping early, so each pressed key in it is marked
	 * taken, not only the first.
	 */
	private static boolean takeAnyPending(byte[] keys) {
		boolean anyPressed = false;
		for (int i = 0; i < keys.length; i++) {
			if (takePendingFlag(keys[i])) {
				anyPressed = true;
			}
		}
		return anyPressed;
	}

	public static boolean isBlockPending(byte index) {
		return takeAnyPending(keyBlocks[index]);
	}

	/**
	 * stopAllSounds, releaseAllSounds and loadSound index sounds directly, so this must run first
	 * unless App.noSound is set.
	 */
	private static void initSoundSlots() {
		if (App.noSound) {
			return;
		}
		sounds = new Sound[3];
		lastSoundId = -1;
	}

	/**
	 * Creates the slot's Sound from its archive entry only once; later calls keep the existing
	 * one. Any failure, including a missing entry, leaves the slot null.
	 */
	public synchronized static final void loadSound(byte index) {
		if (App.noSound) {
			return;
		}
		if (null != sounds[index]) {
			return;
		}
		try {
			sounds[index] = new Sound(loadEntryBytes(soundResourceIds[index]), 1);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * A request made while another sound plays is dropped unless forceStop is set, which stops all
	 * sounds first. A slot that was never loaded plays only if createIfMissing allows loading it.
	 * lastSoundId is recorded before playing, even when the slot is still null after loading.
	 */
	public synchronized static final void playSound(byte index, boolean forceStop, boolean createIfMissing) {
		if (App.noSound) {
			return;
		}
		if (!soundEnabled) {
			return;
		}
		if (-1 == index || null == sounds) {
			return;
		}
		if (isSoundPlaying()) {
			if (!forceStop) {
				return;
			}
			stopAllSounds();
		}
		if (null == sounds[index]) {
			if (!createIfMissing) {
				return;
			}
			loadSound(index);
		}
		lastSoundId = index;
		try {
			if (null == sounds[index]) {
				return;
			}
			sounds[index].play(1);
		} catch (Exception e) {
			// ignore
		}
	}

	public static final boolean isSoundPlaying() {
		if (App.noSound) {
			return false;
		}
		return isSoundStarted(lastSoundId);
	}

	/**
	 * Returns false for -1, for an unallocated slot array and for an unloaded slot.
	 */
	public static final boolean isSoundStarted(byte index) {
		if (-1 == index || null == sounds) {
			return false;
		}
		if (null == sounds[index]) {
			return false;
		}
		// Only SOUND_PLAYING counts as started.
		return sounds[index].getState() == Sound.SOUND_PLAYING ? true : false;
	}

	/**
	 * Errors from stopping are ignored.
	 */
	public static final void stopSound(byte index) {
		if (App.noSound) {
			return;
		}
		try {
			if (isSoundStarted(index)) {
				sounds[index].stop();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * When a sound was playing and GameMenu.running is set, waits 50 ms after stopping before
	 * returning.
	 */
	public static final synchronized void stopAllSounds() {
		if (App.noSound) {
			return;
		}
		boolean wasPlaying = isSoundPlaying();
		for (byte i = 0; i < sounds.length; i++) {
			stopSound(i);
		}
		if (wasPlaying) {
			if (GameMenu.running) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Frees the Sound and empties the slot, so loadSound will build it again.
	 */
	private static void releaseSound(byte index) {
		if (App.noSound) {
			return;
		}
		if (sounds[index] != null) {
			sounds[index].release();
			sounds[index] = null;
		}
	}

	public synchronized static final void releaseAllSounds() {
		if (App.noSound) {
			return;
		}
		for (byte i = 0; i < sounds.length; i++) {
			releaseSound(i);
		}
		System.gc();
	}

	/**
	 * Disabling also stops anything playing; while sound is disabled, playSound does nothing.
	 */
	public static final void setSoundEnabled(boolean enable) {
		if (App.noSound) {
			return;
		}
		soundEnabled = enable;
		if (!enable) {
			stopAllSounds();
		}
	}

	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Returns the last slot only while it is still playing, otherwise -1.
	 */
	public static final byte getLastSoundId() {
		if (App.noSound) {
			return -1;
		}
		return isSoundPlaying() ? lastSoundId : -1;
	}

	public static void loadResources() {
		openArchive("res");
	}

	/**
	 * The index file "/<base>hd" holds a short entry count and an int chunk size, then for each
	 * entry a short id, an int size kept as a short, and an int offset. A missing index file
	 * returns early, and read errors are swallowed.
	 */
	public static void openArchive(String baseName) {
		try {
			resourceBase = baseName;
			InputStream index = resourceBase.getClass().getResourceAsStream("/" + resourceBase + "hd");
			if (null == index) {
				return;
			}
			DataInputStream dataIndex;
			entryCount = (dataIndex = new DataInputStream(index)).readShort();
			chunkSize = dataIndex.readInt();
			entryIds = new short[entryCount];
			entrySizes = new short[entryCount];
			entryOffsets = new int[entryCount];
			for (int j = 0; j < entryCount; j++) {
				entryIds[j] = dataIndex.readShort();
				entrySizes[j] = (short) dataIndex.readInt();
				entryOffsets[j] = dataIndex.readInt();
			}
			dataIndex.close();
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Linear search by id that returns the entry's position in the parallel arrays, or -1.
	 */
	public static int findEntry(int id) {
		for (int i = 0; i < entryCount; i++) {
			if (entryIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the chunk file holding the entry's first byte and skips to it. With chunkSize 10000,
	 * an offset of 25000 opens chunk 2 ("/<base>2") and skips 5000 bytes. Throws when the id is
	 * unknown.
	 */
	public static void seekEntry(int id) throws Exception {
		currentEntry = findEntry(id);
		if (-1 == currentEntry) {
			throw new Exception("File: '" + id + "' not found.");
		}
		currentChunk = entryOffsets[currentEntry] / chunkSize;
		currentStream = entryIds.getClass().getResourceAsStream("/" + resourceBase + currentChunk);
		offsetInChunk = entryOffsets[currentEntry] % chunkSize;
		for (int j = 0; j < offsetInChunk; j++) {
			currentStream.read();
		}
	}

	/**
	 * Does nothing when no stream is open.
	 */
	public static void closeStream() throws Exception {
		if (null != currentStream) {
			currentStream.close();
			currentStream = null;
			System.gc();
		}
	}

	/**
	 * Reads the smaller of length and the entry size into target at offset. Whenever the current
	 * stream returns -1 or 0, reading continues in the next numbered chunk file, so an entry can
	 * span chunks. The cap applies to each call on its own.
	 */
	public static void readBytes(byte[] target, int offset, int length) throws Exception {
		int bytesLeft = (length < entrySizes[currentEntry]) ? length : entrySizes[currentEntry];
		while (bytesLeft != 0) {
			int bytesRead;
			if (-1 == (bytesRead = currentStream.read(target, offset, bytesLeft)) || 0 == bytesRead) {
				// the entry continues in the next chunk file
				closeStream();
				currentChunk++;
				currentStream = entryIds.getClass().getResourceAsStream("/" + resourceBase + currentChunk);
				offsetInChunk = 0;
			} else {
				bytesLeft -= bytesRead;
				offsetInChunk += bytesRead;
				offset += bytesRead;
			}
		}
	}

	public static void readFully(byte[] target) throws Exception {
		readBytes(target, 0, target.length);
	}

	/**
	 * Reads the whole entry; expects the cursor at the entry's start, as after seekEntry.
	 */
	public static byte[] readByteArray() throws Exception {
		byte[] buffer = new byte[entrySizes[currentEntry]];
		readBytes(buffer, 0, buffer.length);
		return buffer;
	}

	/**
	 * Uses half the entry size: a 10-byte entry gives five big-endian shorts.
	 */
	public static short[] readShortArray() throws Exception {
		short[] buffer = new short[entrySizes[currentEntry] >> 1];
		readShorts(buffer);
		return buffer;
	}

	public static void readShorts(short[] target) throws Exception {
		for (int i = 0; i < target.length; i++) {
			target[i] = readShort();
		}
	}

	public static byte readByte() throws Exception {
		byte[] buf = new byte[1];
		readBytes(buf, 0, 1);
		return buf[0];
	}

	/**
	 * Big-endian: bytes 0x01, 0x02 give 258.
	 */
	public static short readShort() throws Exception {
		byte[] buf = new byte[2];
		readBytes(buf, 0, 2);
		return (short) (((buf[0] & 255) << 8) | (buf[1] & 255));
	}

	public static int readInt() throws Exception {
		byte[] buf = new byte[4];
		readBytes(buf, 0, 4);
		return ((buf[0] & 255) << 24) | ((buf[1] & 255) << 16) | ((buf[2] & 255) << 8) | (buf[3] & 255);
	}

	/**
	 * Reads a short length followed by that many UTF-8 bytes; any error gives an empty string.
	 */
	public static String readUtf() {
		String result = "";
		try {
			short length = readShort();
			byte[] buf = new byte[length];
			readBytes(buf, 0, length);
			result = new String(buf, "UTF-8");
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * Seeks, reads the whole entry and closes the stream; returns null for an unknown id or a read
	 * error.
	 */
	public static byte[] loadEntryBytes(int id) {
		byte[] buffer;
		try {
			seekEntry(id);
			buffer = readByteArray();
			closeStream();
		} catch (Exception e) {
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Standard CRC-32 with an all-ones start value and a final inversion, over length bytes
	 * starting at offset.
	 */
	public static int crc32(byte[] bytes, int offset, int length) {
		int crc = -1;
		while (true) {
			if (--length < 0) {
				return ~crc;
			}
			crc = crcTable[(crc ^ bytes[offset++]) & 255] ^ (crc >>> 8);
		}
	}

	/**
	 * Each entry is i shifted right eight times, with the reflected polynomial 0xedb88320 xored in
	 * whenever the bit shifted out is 1.
	 */
	public static int[] buildCrcTable() {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			int k = 8;
			while (--k >= 0) {
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
			table[i] = c;
		}
		return table;
	}

	public static void clearPalette() {
		paletteFrom = null;
		paletteTo = null;
	}

	/**
	 * Appends pairs to the existing mapping, masking both sides to 24 bits. The call is ignored
	 * when either array is null or to is shorter than from. Earlier pairs come first, so they win
	 * in recolorPixels when a color is mapped twice.
	 */
	public static void addPaletteMapping(int[] from, int[] to) {
		if (null == from || null == to || to.length < from.length) {
			return;
		}
		int oldLen = 0;
		if (null != paletteFrom) {
			oldLen = paletteFrom.length;
		}
		int[] newFrom = new int[from.length + oldLen];
		int[] newTo = new int[from.length + oldLen];
		if (null != paletteFrom) {
			System.arraycopy(paletteFrom, 0, newFrom, 0, paletteFrom.length);
			System.arraycopy(paletteTo, 0, newTo, 0, paletteTo.length);
		}
		for (int i = 0; i < from.length; i++) {
			newFrom[oldLen + i] = from[i] & 16777215;
			newTo[oldLen + i] = to[i] & 16777215;
		}
		paletteFrom = newFrom;
		paletteTo = newTo;
	}

	/**
	 * Walks three-byte RGB entries from start+3 up to start+length, so the first entry in the
	 * range is not changed; each color takes its first matching mapping. With no mapping set, a
	 * range longer than one entry throws NullPointerException, which decodeImage turns into a null
	 * image.
	 */
	public static void recolorPixels(byte[] data, int start, int length) {
		int end = start + length;
		for (int p = start + 3; p < end; p = p + 3) {
			int color;
			if (-1 != (color = readRgb(data, p))) {
				for (int i = 0; i < paletteFrom.length; i++) {
					if (paletteFrom[i] == (16777215 & color)) {
						writeRgb(data, p, paletteTo[i]);
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes four bytes big-endian; does nothing if they would run past the buffer.
	 */
	public static void writeInt(byte[] buf, int pos, int value) {
		if (buf.length >= pos + 4) {
			buf[pos] = (byte) ((value & -16777216) >> 24);
			buf[pos + 1] = (byte) ((value & 16711680) >> 16);
			buf[pos + 2] = (byte) ((value & 65280) >> 8);
			buf[pos + 3] = (byte) (value & 255);
		}
	}

	public static void writeRgb(byte[] buf, int pos, int value) {
		if (buf.length >= pos + 3) {
			buf[pos] = (byte) ((value >> 16) & 255);
			buf[pos + 1] = (byte) ((value >> 8) & 255);
			buf[pos + 2] = (byte) (value & 255);
		}
	}

	/**
	 * Returns the 24-bit color at pos, or -1 when fewer than three bytes remain; recolorPixels
	 * skips that case.
	 */
	public static int readRgb(byte[] buf, int pos) {
		if (buf.length >= pos + 3) {
			return 0 | ((255 & buf[pos]) << 16) | ((255 & buf[pos + 1]) << 8) | (255 & buf[pos + 2]);
		}
		return -1;
	}

	public static void loadImage(int index, int entryId) {
		loadFrames(index, entryId, 0, 1, 1);
	}

	public static void loadFrameRow(int index, int entryId, int mode, int frameCount) {
		loadFrames(index, entryId, mode, frameCount, 1);
	}

	/**
	 * Does nothing if the slot is already filled, so unloadImage must clear it before reuse.
	 * Positive frameCount and rows count frames across and down; negative values give a frame size
	 * instead. For example, frameCount -16 on a 64-pixel-wide image means 4 frames, each 16 wide.
	 * The stored count is frameCount times rows, cast to byte.
	 */
	public static void loadFrames(int index, int entryId, int mode, int frameCount, int rows) {
		if (images[index] != null) {
			return;
		}
		Image image;
		if (null == (image = loadImageFromEntry(entryId, mode))) {
			return;
		}
		if (frameCount < 0) {
			frameCount = image.getWidth() / (-frameCount);
		}
		if (rows < 0) {
			rows = image.getHeight() / (-rows);
		}
		frameHeights[index] = (short) (image.getHeight() / rows);
		frameWidths[index] = (short) (image.getWidth() / frameCount);
		imageFrameCounts[index] = (byte) (frameCount * rows);
		images[index] = image;
	}

	/**
	 * Returns null for an unknown id or any read failure.
	 */
	public static Image loadImageFromEntry(int id, int mode) {
		Image image = null;
		try {
			seekEntry(id);
			image = decodeImage(mode);
			closeStream();
		} catch (Exception e) {
			// ignore
		}
		return image;
	}

	/**
	 * Mode bit 1 asks buildPng to recolor the palette. Returns null if rebuilding throws.
	 */
	public static Image decodeImage(int mode) {
		byte[] png;
		try {
			png = buildPng(mode);
		} catch (Exception e) {
			return null;
		}
		if (null == png) {
			return null;
		}
		return Image.createImage(png, 0, png.length);
	}

	// Rebuilds an indexed PNG from the stripped chunk data stored in the archive
	public static byte[] buildPng(int mode) throws Exception {
		// The entry begins with the finished PNG's total length as an int, which sizes the output
		// buffer; the rest is written in PNG chunk order.
		byte[] png = new byte[readInt()];
		System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
		int pos = 0 + pngSignature.length;
		System.arraycopy(pngIhdrLength, 0, png, pos, pngIhdrLength.length);
		pos = pos + pngIhdrLength.length;
		int crcStart = pos;
		System.arraycopy(pngIhdrType, 0, png, pos, pngIhdrType.length);
		pos = pos + pngIhdrLength.length;
		// The first eight IHDR data bytes, the width and height, come from the entry; the
		// remaining five are fixed.
		readBytes(png, pos, 8);
		pos = pos + 8;
		System.arraycopy(pngIhdrData, 0, png, pos, pngIhdrData.length);
		pos = pos + pngIhdrData.length;
		// The IHDR CRC covers its type and data, from crcStart up to pos.
		writeInt(png, pos, crc32(png, crcStart, pos - crcStart));
		pos = pos + 4;
		// The palette length comes from the entry; the PLTE type, bytes and CRC follow it.
		int paletteSize = readInt();
		writeInt(png, pos, paletteSize);
		pos = pos + 4;
		crcStart = pos;
		System.arraycopy(pngPlteType, 0, png, pos, pngPlteType.length);
		pos = pos + pngPlteType.length;
		readBytes(png, pos, paletteSize);
		pos = pos + paletteSize;
		// Recoloring happens before the CRC is computed, so the checksum matches the changed
		// palette.
		if ((mode & 1) != 0) {
			recolorPixels(png, pos - paletteSize, paletteSize);
		}
		writeInt(png, pos, crc32(png, crcStart, pos - crcStart));
		pos = pos + 4;
		// A flag byte of 1 inserts the fixed pngTrnsChunk bytes.
		if (readByte() == 1) {
			System.arraycopy(pngTrnsChunk, 0, png, pos, pngTrnsChunk.length);
			pos = pos + pngTrnsChunk.length;
		}
		int dataSize = readInt();
		writeInt(png, pos, dataSize);
		pos = pos + 4;
		System.arraycopy(pngIdatType, 0, png, pos, pngIdatType.length);
		pos = pos + pngIdatType.length;
		// Reads the image data together with the four bytes after it, the IDAT CRC stored in the
		// entry, so no CRC is computed for this chunk.
		readBytes(png, pos, dataSize + 4);
		System.arraycopy(pngIendChunk, 0, png, pos + (dataSize + 4), pngIendChunk.length);
		return png;
	}

	public static void unloadImage(int index) {
		images[index] = null;
	}

	public static int getFrameWidth(int index) {
		return frameWidths[index];
	}

	public static int getFrameHeight(int index) {
		return frameHeights[index];
	}

	/**
	 * Loads a newline-separated UTF-8 entry into text slot id (0 or 1) once; a loaded slot is kept
	 * until unloadTextTable. The first parseLines pass only counts lines to size the array, and
	 * the second fills it.
	 */
	public static void loadTextTable(int id, int entryId) {
		int numLines;
		byte[] text;
		if (textTables == null) {
			textTables = new String[2][];
		}
		if (textTables[id] != null) {
			return;
		}
		try {
			seekEntry(entryId);
			text = readByteArray();
			closeStream();
		} catch (Exception e) {
			return;
		}
		numLines = parseLines(text, -1);
		textTables[id] = new String[numLines];
		parseLines(text, id);
	}

	public static void unloadTextTable(int index) {
		textTables[index] = null;
		System.gc();
	}

	/**
	 * With id -1, this only counts '\n' bytes. Otherwise each line is stored without its '\n' and
	 * without the byte just before it, so 'a','b','x','\n' stores "ab". Bytes after the last '\n'
	 * form no line. The 128-byte scratch array grows for longer lines.
	 */
	public static int parseLines(byte[] text, int id) {
		int lineCount = 0;
		int start = 0;
		byte[] encoded = new byte[128];
		for (int h = 0; h < text.length; h++) {
			if (text[h] == '\n') {
				if (id != -1) {
					try {
						if (encoded.length < h - start - 1) {
							encoded = new byte[h - start - 1];
						}
						System.arraycopy(text, start, encoded, 0, h - start - 1);
						textTables[id][lineCount] = new String(encoded, 0, h - start - 1, "UTF-8");
					} catch (Exception e) {
						// ignore
					}
				}
				start = h + 1;
				lineCount++;
			}
		}
		return lineCount;
	}

	public static String getText(int index) {
		short row = (short) (((short) index >> 10) & 255);
		int col = index & 1023;
		if (col >= 0 && col < textTables[row].length) {
			return textTables[row][col];
		}
		return "";
	}

	/**
	 * Splits text into lines whose measured width reaches maxWidth, breaking after the last
	 * space, else after the last '.', else at the current character. '|' forces a break and is
	 * dropped.
	 */
	public static Vector wrapText(Vector container, int font, int maxWidth, String text, boolean fillAll) {
		if (null == container) {
			container = new Vector();
		}
		// lastSpace and lastDot carry over between lines; only positions after the current
		// segmentStart are used.
		int pos = 0;
		int lastSpace = 0;
		int lastDot = 0;
		boolean inProgress = false;
		while (pos < text.length()) {
			// After a line ended by width or by the last character, the next line's leading spaces
			// are skipped unless fillAll is set; after a '|' break they are kept.
			if (!fillAll && inProgress) {
				while (pos < text.length() && text.charAt(pos) == ' ') {
					pos++;
				}
				if (pos >= text.length()) {
					if (container.size() == 0) {
						container.addElement("");
					}
					return container;
				}
			}
			int lineWidth = 0;
			int segmentStart = pos;
			// With every glyph 5 wide and maxWidth 20, "abc defg" reaches 20 at the space, so "abc
			// " is emitted and the next line starts at 'd'. "defg" then ends at the last
			// character, which is emitted before the width test.
			do {
				lineWidth += measureChar(font, text.charAt(pos));
				if (text.charAt(pos) == ' ') {
					lastSpace = pos;
				}
				if (text.charAt(pos) == '.') {
					lastDot = pos;
				}
				// The '|' itself is skipped and belongs to neither line.
				if (text.charAt(pos) == '|') {
					inProgress = false;
					container.addElement(text.substring(segmentStart, pos++));
					break;
				}
				if (pos == text.length() - 1) {
					inProgress = true;
					container.addElement(text.substring(segmentStart, ++pos));
					break;
				}
				if (lineWidth >= maxWidth) {
					// The space or dot must lie after segmentStart, so one at the very start of
					// the line does not count. With neither, the line breaks after the current
					// character, which is included even though the width has reached maxWidth.
					if (lastSpace > segmentStart) {
						container.addElement(text.substring(segmentStart, lastSpace + 1));
						pos = lastSpace + 1;
					} else if (lastDot > segmentStart) {
						container.addElement(text.substring(segmentStart, lastDot + 1));
						pos = lastDot + 1;
					} else {
						container.addElement(text.substring(segmentStart, ++pos));
					}
					inProgress = true;
					break;
				}
				pos++;
			} while (pos < text.length());
		}
		return container;
	}

	/**
	 * Reads record 1 of store "NT"+id into byteBuffer and returns its length. Returns 0 if the
	 * store is missing or reading fails, including when the record is too large for the 6000-byte
	 * buffer. bufferPos is left alone, so reset it before reading fields.
	 */
	public static int readRecordSize(int id) {
		try {
			RecordStore store;
			int result = (store = RecordStore.openRecordStore("NT" + id, false)).getRecord(1, byteBuffer, 0);
			store.closeRecordStore();
			return result;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Keeps a single record per store. An empty store gets the data added; a store that already
	 * has records is deleted, and the loop reopens it empty and adds the data. Returns false on
	 * any record-store error.
	 */
	public static boolean saveRecord(int id, byte[] buffer, int offset, int length) {
		boolean retry = false;
		while (true) {
			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore("NT" + id, true)).getNumRecords() == 0 || store.getNumRecords() == 0) {
					try {
						store.addRecord(buffer, offset, length);
					} finally {
						store.closeRecordStore();
					}
					return true;
				}
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NT" + id);
				retry = true;
			} catch (Exception e) {
				return false;
			}
			if (!retry) {
				break;
			} else {
				retry = false;
			}
		}
		return true;
	}

	/**
	 * Saves the bytes written since the last resetBuffer.
	 */
	public static boolean saveBuffer(int id) {
		return saveRecord(id, byteBuffer, 0, bufferPos);
	}

	public static int getTextWidth(int font, int index) {
		return measureText(font, getText(index));
	}

	public static int measureText(int font, String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += measureChar(font, text.charAt(i));
		}
		return width;
	}

	/**
	 * Spaces advance by glyph 0's width minus spaceAdjust; characters missing from the font take
	 * glyph 0's full width.
	 */
	public static int measureChar(int font, char ch) {
		if (ch == ' ') {
			return glyphWidths[font][0] - spaceAdjust;
		}
		int idx;
		if ((idx = glyphChars[font].indexOf(ch)) == -1) {
			idx = 0;
		}
		return glyphWidths[font][idx];
	}

	/**
	 * Requires 'W' in the font's character set; otherwise indexOf gives -1 and the array lookup
	 * throws.
	 */
	public static int getMaxCharWidth(int font) {
		return glyphWidths[font][glyphChars[font].indexOf('W')];
	}

	/**
	 * Line height plus the font's extra vertical offset.
	 */
	public static int getLineSpacing(int font) {
		return lineHeights[font] + letterSpacing[font];
	}

	/**
	 * The entry holds the atlas image first, then a short glyph count, a byte line height, the
	 * characters as UTF text, and one width byte per glyph, all read through the same open stream.
	 * Glyphs are then laid out left to right, starting a new row one line height down when the
	 * next glyph would pass the atlas width. For example, widths 8, 8, 8 on a 20-pixel atlas give
	 * (0,0), (8,0), (0,h). Any failure leaves that font partly set.
	 */
	public static void loadFont(int id, int entryId, int mode) {
		try {
			seekEntry(entryId);
			fontImages[id] = decodeImage(mode);
			short glyphCount = readShort();
			lineHeights[id] = readByte();
			glyphChars[id] = readUtf();
			byte[] widths = new byte[glyphCount];
			readFully(widths);
			glyphWidths[id] = widths;
			closeStream();
			glyphCoords[id] = new short[glyphCount * 2];
			int atlasWidth = fontImages[id].getWidth();
			short x = 0;
			short y = 0;
			for (int i = 0; i < glyphCount; i++) {
				if (x + glyphWidths[id][i] > atlasWidth) {
					x = 0;
					y = (short) (y + lineHeights[id]);
				}
				glyphCoords[id][i * 2] = x;
				glyphCoords[id][i * 2 + 1] = y;
				x = (short) (x + glyphWidths[id][i]);
			}
		} catch (Exception e) {
			return;
		}
	}

	public static void drawTextId(Graphics graphics, int font, int index, int x, int y, int anchor) {
		drawText(graphics, font, getText(index), x, y, anchor);
	}

	public static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
		int textWidth = measureText(font, text);
		// The low byte selects horizontal placement: 1 right-aligns on x, 2 centres on x, and 3, 4
		// and 5 ignore x in favour of leftX, rightX and centerX.
		switch (anchor & 255) {
			case 1: {
				x -= textWidth;
				break;
			}
			case 2: {
				x -= textWidth >> 1;
				break;
			}
			case 3: {
				x = leftX;
				break;
			}
			case 4: {
				x = rightX - textWidth;
				break;
			}
			case 5: {
				x = centerX - (textWidth >> 1);
			}
		}
		// Bits 8 to 11 pick vertical placement: 256 treats y as the bottom of the line, 512 as its
		// middle, and 768 as its top; any other value moves down by the font's letterSpacing.
		switch (anchor & 3840) {
			case 256: {
				y -= lineHeights[font];
				break;
			}
			case 512: {
				y -= lineHeights[font] >> 1;
				break;
			}
			case 768: {
				break;
			}
			default: {
				y += letterSpacing[font];
			}
		}
		int totalLength = text.length();
		// Characters missing from the font are not drawn and advance by glyph 0's width minus
		// spaceAdjust, the same as a space.
		int charWidth = glyphWidths[font][0] - spaceAdjust;
		short glyphHeight = lineHeights[font];
		// Bit 4096 selects a second loop that draws the same way.
		if ((anchor & 4096) == 4096) {
			for (int i = 0; i < totalLength; i++) {
				int idx;
				if ((idx = glyphChars[font].indexOf(text.charAt(i))) != -1) {
					byte glyphWidth = glyphWidths[font][idx];
					drawImageClipped(g, fontImages[font], glyphCoords[font][idx * 2], glyphCoords[font][1 + idx * 2], glyphWidth, glyphHeight, x, y, 0);
					x += glyphWidth;
				} else {
					x += charWidth;
				}
			}
			return;
		}
		for (int i = 0; i < totalLength; i++) {
			int idx;
			if ((idx = glyphChars[font].indexOf(text.charAt(i))) != -1) {
				byte glyphWidth = glyphWidths[font][idx];
				drawImageClipped(g, fontImages[font], glyphCoords[font][idx * 2], glyphCoords[font][1 + idx * 2], glyphWidth, glyphHeight, x, y, 0);
				x += glyphWidth;
			} else {
				x += charWidth;
			}
		}
	}

	/**
	 * Frames are numbered row by row. A 64-pixel-wide image with 16-pixel frames has 4 columns, so
	 * phase 6 is column 2, row 1. Empty slots draw nothing.
	 */
	public static void drawFrame(Graphics g, int index, int phase, int x, int y, int align) {
		if (null == images[index]) {
			return;
		}
		columns = images[index].getWidth() / frameWidths[index];
		drawImageClipped(g, images[index], frameWidths[index] * (phase % columns), frameHeights[index] * (phase / columns), frameWidths[index], frameHeights[index], x, y, align);
	}

	/**
	 * Draws the sw by sh region at (sx, sy) of the image so that it lands at (dx, dy) adjusted by
	 * the anchor: 32 or 2 moves it up by the full or half height, and 8 or 1 moves it left by the
	 * full or half width. The clip limits the whole-image draw to that rectangle, and the caller's
	 * clip is restored afterwards.
	 */
	public static void drawImageClipped(Graphics g, Image image, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
		if (null == image) {
			return;
		}
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		if (0 != (anchor & 32)) {
			dy -= sh;
		} else if (0 != (anchor & 2)) {
			dy -= sh >> 1;
		}
		if (0 != (anchor & 8)) {
			dx -= sw;
		} else if (0 != (anchor & 1)) {
			dx -= sw >> 1;
		}
		g.setClip(dx, dy, sw, sh);
		g.drawImage(image, dx - sx, dy - sy, 20);
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static void writeBufferBoolean(boolean value) {
		writeBufferByte((byte) (value ? 1 : 0));
	}

	/**
	 * Reads and writes share bufferPos; moving the cursor past 5999 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte readBufferByte() {
		return byteBuffer[bufferPos++];
	}

	public static void writeBufferByte(byte value) {
		byteBuffer[bufferPos++] = value;
	}

	/**
	 * Only the byte 1 reads as true.
	 */
	public static boolean readBufferBoolean() {
		return readBufferByte() == 1 ? true : false;
	}

	/**
	 * Call before writing a save, so saveBuffer stores only the new bytes, and before reading a
	 * record loaded by readRecordSize.
	 */
	public static void resetBuffer() {
		bufferPos = 0;
	}
}
