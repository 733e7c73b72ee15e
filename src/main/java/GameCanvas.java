/*
 * Runs the game's frame loop and gathers the device services that other code calls statically: key
 * input, sound, vibration, packed resource reading, PNG images and sprite frames, text tables,
 * bitmap fonts, record storage and a byte buffer for save data. The run thread repeats one pattern
 * each frame: latch keys with updateKeyStates, call GameScreen.updateMenu, then repaint
 * synchronously. The event thread only sets bits in shared key masks, and each frame folds those
 * bits into per-key states under the class lock. Resources come from an index file plus numbered
 * data files. open positions one shared stream, the read methods consume it and closeStream ends
 * it, so only one resource is read at a time. Images and fonts are rebuilt as PNG bytes from that
 * stream and stored in slot arrays addressed by small numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Off-screen image at the design size, created only when App.useBackBuffer is set; paint draws
	 * into it and then copies it to the screen in one call.
	 */
	private Image buffer = null;
	
	/**
	 * Bit masks indexed by mapKey results 0 to 22. pressedKeys and releasedKeys collect events
	 * between frames, and consumedKeys marks taps already handled by consumeKeyTap;
	 * updateKeyStates folds all three into keyStates.
	 */
	private static int pressedKeys = 0;

	private static int releasedKeys = 0;
	
	private static int consumedKeys = 0;


	/**
	 * Target frame length in milliseconds for run; a frame that took 10 ms sleeps the remaining
	 * 15.
	 */
	public static int frameDelay = 25;
	

	public static int designWidth = 176;

	/**
	 * Height of the back buffer and target of scaleY; App.heightOffset is added to 205 once, when
	 * the class is initialized.
	 */
	public static int designHeight = 205 + App.heightOffset;		
	/**
	 * Cleared elsewhere to stop run after its current frame.
	 */
	public static boolean running = false;
	/**
	 * Eighteen key-index lists filled by loadChunks; isChunkActive and consumeChunk treat each
	 * list as one input that any of its keys can trigger.
	 */
	public static final byte[][] chunks = new byte[18][]; 
	/**
	 * Per-key state for the 23 indices mapKey can return: bit 4 means held, bit 2 means a tap not
	 * yet consumed, bit 1 means released. A press stores 6, and a release turns 6 into 3 and 4
	 * into 1.
	 */
	public static byte[] keyStates;
	
	private static boolean soundEnabled = true;

	private static byte currentSound;

	/**
	 * Volume step; setSoundVolume maps 3 or more to level 100 and multiplies smaller steps by 33.
	 */
	private static byte soundVolume = 2;	

	/**
	 * initSound creates one slot, so the sound index passed to the methods below must be 0;
	 * volumeControls runs parallel to it.
	 */
	private static Player[] players;

	private static VolumeControl[] volumeControls;

	private static boolean vibrationEnabled = true;

	public GameCanvas()
	{
		initCanvas();
	}

	private void initCanvas()
	{

		setFullScreenMode (true);
		
		// One entry per index mapKey can return, 0 through 22.
		keyStates = new byte [23];
		

		if (App.useBackBuffer)
		{
			buffer = Image.createImage(designWidth, designHeight);
		}
	}
	
	/**
	 * Needs the resource index loaded first, because loadChunks reads resource 2000 through open.
	 */
	public static void loadResources()
	{
		loadChunks(2000);
		initSound();
	}

	/**
	 * Forces an immediate repaint of App.canvas and waits until paint has returned.
	 */
	public static void flushScreen()
	{
		App.canvas.repaint();
		App.canvas.serviceRepaints();
	}
	
	public final void paint(Graphics g)
	{
		// Draws either straight to the screen graphics or into the back buffer, which is then
		// copied at the origin.
		Graphics dg = (App.useBackBuffer == false) ? g : buffer.getGraphics();
		

		if (App.useBackBuffer)
		{
			GameScreen.paint(dg);
			g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			GameScreen.paint(dg);
		}
	}
	
	/**
	 * Rendering is resumed and paused through GameScreen as the canvas is shown and hidden.
	 */
	public final void showNotify()
	{
		GameScreen.resumeRendering();
	}

	public final void hideNotify()
	{
		GameScreen.pauseRendering();
	}
	

	public final void keyPressed(int key)
	{
		try
		{
			Thread.sleep(50);
		}
		catch (Exception e)
		{
		}
		
		// Only presses are filtered; a release of App.ignoredKey still maps and sets its release
		// bit.
		if(key == App.ignoredKey)return ;
		
		byte ind = mapKey(key);
		if (ind != -1)
		{
			// The class lock is the same lock taken by the synchronized static updateKeyStates, so
			// a bit set here is not lost between that method reading the masks and clearing them.
			synchronized (GameCanvas.class)
			{
				pressedKeys |= 1 << ind;
			}
		}
	}
	
	public final void keyReleased(int key)
	{
		byte ind = mapKey(key);
		if (ind != -1)
		{
			synchronized (GameCanvas.class)
			{
				releasedKeys |= 1 << ind;
			}
		}
	}
	
	/**
	 * Fixed-step loop that sleeps whatever is left of frameDelay after each frame. A 30 ms frame
	 * against a 25 ms delay only yields, so slow frames run back to back and lost time is never
	 * made up.
	 */
	public final void run()
	{

    	
		long t = 0;
		long sleep = 0;
		
		running = true;
	
		
		while (true)
		{
			t = System.currentTimeMillis();
			
			// Input is latched before the update, so the whole frame sees one key snapshot.
			updateKeyStates();                         

			GameScreen.updateMenu(); 
			
			repaint();
			
			// serviceRepaints blocks until paint has run, so the measured frame time includes
			// drawing.
			serviceRepaints();
			
			t = System.currentTimeMillis() - t;
			sleep = frameDelay;
			
			if (sleep > t)
			{

				sleep -= t;
				
				try
				{
					Thread.sleep(sleep);
				}
				catch (InterruptedException ie)
				{
				}
			}
			else
			{
				
				Thread.yield();
			}
			
			// running is checked only after a full frame, so a stop takes effect at the end of the
			// current frame, and then App.exit is called.
			if(!running)
			break;
		}
		App.exit();	
	}
	
	/**
	 * Splits resource 2000 into the chunks lists. After one leading byte the data is a series of
	 * records, each a length byte followed by that many key indices; the bytes 0,2,15,16,1,19 give
	 * chunk 0 = {15,16} and chunk 1 = {19}. Lengths are read as signed bytes, so a list holds at
	 * most 127 keys.
	 */
	private static void loadChunks(int resId)
	{
		byte[] data = loadResourceBytes(resId);
		int p = 0;
		int length = 0;
		
		for(int i = 0; i < chunks.length; i++)
		{

			p++;
			
			length = data[p];
			
			chunks[i] = new byte[length];
			
			for(int n = 0; n < chunks[i].length; n++)
			{
				p++;
				
				chunks[i][n] = data[p];
			}
		}
		
		data = null; 
	}
	

	// Maps a key code to its bit index in the key-state table.
	private byte mapKey(int key)
	{
		
		// Soft keys are checked first, so their fixed indices 12 and 13 take precedence over any
		// game action for the same code; App.swapSoftKeys exchanges the two.
		if (key == App.leftSoftKey)
		{
			if (!App.swapSoftKeys)
				return 12;
			else
				return 13;
		}
		else if (key == App.rightSoftKey)
		{
			if (!App.swapSoftKeys)
				return 13;
			else
				return 12;
		}
		
		// Game actions use the same indices as the raw-code cases below, so up, down, left, right
		// and fire read as 15, 16, 17, 18 and 19 whichever way they arrive.
		switch (getGameAction(key))
		{
		case Canvas.UP:
			return 15;
		case Canvas.LEFT:
			return 17;
		case Canvas.RIGHT:
			return 18;
		case Canvas.DOWN:
			return 16;
		case Canvas.FIRE:
			return 19;
		default:
			// Digits map to their own value, star to 10 and pound to 11; unknown codes return -1,
			// which both key handlers ignore.
			switch (key)
			{
			case -11:
				return 22;
			case -10:
				return 14;
			case 1:
				return 15;
			case 2:
				return 17;
			case 5:
				return 18;
			case 6:
				return 16;
			case 20:
				return 19;
			case 21:
				return 12;
			case 22:
				return 13;
			case Canvas.KEY_POUND:
				return 11;
			case Canvas.KEY_STAR:
				return 10;
			case Canvas.KEY_NUM0:
				return 0;
			case Canvas.KEY_NUM1:
				return 1;
			case Canvas.KEY_NUM2:
				return 2;
			case Canvas.KEY_NUM3:
				return 3;
			case Canvas.KEY_NUM4:
				return 4;
			case Canvas.KEY_NUM5:
				return 5;
			case Canvas.KEY_NUM6:
				return 6;
			case Canvas.KEY_NUM7:
				return 7;
			case Canvas.KEY_NUM8:
				return 8;
			case Canvas.KEY_NUM9:
				return 9;
			default:
				return -1;
			}			
		}
	}
	

	/**
	 * Drops pending events, consume marks and every state, so a key held across this call reads as
	 * idle until it is pressed again.
	 */
	public static final synchronized void clearKeys()
	{
		pressedKeys = 0;
		 releasedKeys = 0;
		consumedKeys = 0;
		
		for (int i = 0; i < keyStates.length; i++)
		{
		     keyStates[i] = 0;
		}
	}
	
	/**
	 * Runs once per frame, walking the 23 bits with code as the mask, and applies a press, then a
	 * release, then a consumption. Tap handled while held: the press gives 6, consumeKeyTap marks
	 * it, the next frame turns it into 4 (held, no tap), and the release gives 1.
	 */
	private static synchronized void updateKeyStates()
	{
		
		int code = 1;
		
		for (int key = 0; key < keyStates.length; key++)
		{
			if ((pressedKeys & code) != 0)
			{
				keyStates[key] = 6;

				// A new press cancels an older consume mark, so the fresh tap is not swallowed by
				// a mark set for the previous one.
				if ((consumedKeys & code) != 0)
				{
					consumedKeys ^= code;
				}
			}

			if ((releasedKeys & code) != 0)
			{
				// State 4 (held, tap consumed) becomes 1. State 6 (unconsumed press) becomes 3 and
				// keeps its tap bit for a later consumeKeyTap.
				if (keyStates[key] == 4)
				{
					keyStates[key] = 1;
				}
				else if (keyStates[key] == 6)
				{
					keyStates[key] = 3;
				}
			}

			if ((consumedKeys & code) != 0)
			{
				consumedKeys ^= code;

				// A consumed key that is still down (bit 1 clear) keeps only the held bit, 6
				// becoming 4; one already released goes to 0, so 3 becomes 0.
				if ((keyStates[key] & 1) == 0)
				{
					keyStates[key] = 4;
				}
				else
				{
					keyStates[key] = 0;
				}	
			}
			
			code <<= 1;
		}
		
		releasedKeys = 0;
		pressedKeys = 0;
	}
	

	/**
	 * True while the key is down, whether or not its tap has been consumed (states 6 and 4).
	 */
	public static boolean isKeyPressed(byte key)
	{
		if ((keyStates[key] & 4) != 0)
		{
			return true;
		}

		return false;
	}
	
	
	private static boolean anyKeyPressed(byte[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			if (isKeyPressed(keys[i]) == true)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True if any key listed in the chunk is held.
	 */
	public static boolean isChunkActive(byte chunkIndex)
	{
		return anyKeyPressed(chunks[chunkIndex]);
	}

	
	/**
	 * Reports a tap (bit 2, states 6 and 3) and marks the key consumed. keyStates changes only at
	 * the next updateKeyStates, so further calls in the same frame still return true.
	 */
	public static boolean consumeKeyTap(byte key)
	{
		boolean tapped;
		
		if (tapped = (keyStates[key] & 2) != 0)
		{
			consumedKeys |= 1 << key;
		}
		
		
		return tapped;
	}
	
	
	/**
	 * Visits every key even after a match, so every tapped key in the list is consumed, not only
	 * the first.
	 */
	private static boolean consumeAnyTap(byte[] keys)
	{
		boolean handled = false;

		for (int i = 0; i < keys.length; i++)
		{
			if (consumeKeyTap(keys[i]) == true)
			{
				handled = true;
			}
		}

		return handled;
	}
	
	public static boolean consumeChunk(byte chunkIndex)
	{
		
		return consumeAnyTap(chunks[chunkIndex]);
		
		
	}
	


	
	/**
	 * Unless App.soundDisabled is set, creates the single player slot and sets currentSound to -1,
	 * which the playback checks read as nothing playing.
	 */
	private static void initSound()
	{
		if (App.soundDisabled)
			return;
		
		players = new Player[1];

		volumeControls = new VolumeControl[1];
		
		currentSound = -1;
	}
	
	/**
	 * Loads the sound whose resource id is GameScreen.startScript[index], once per slot. The
	 * resource is copied into memory and the shared stream closed before a player is made, so the
	 * stream is free for other reads. MIDI is tried first, then WAV, then MPEG, each only when the
	 * previous call gave null. The prefetched player gets volume soundVolume * 33, which is 66 for
	 * step 2.
	 */
	public static final synchronized void loadSound(byte index)
	{
		if (App.soundDisabled)
			return;

		if (null != players[index])
			return;
	
		try
		{
			open(GameScreen.startScript[index]);
			
			ByteArrayInputStream bs = new ByteArrayInputStream(readByteArray());
			
			closeStream();
			
			players[index] = Manager.createPlayer(bs, "audio/midi");

			if (null == players[index])
			{
				players[index] = Manager.createPlayer(bs, "audio/x-wav");

				if (null == players[index])
				{
					players[index] = Manager.createPlayer(bs, "audio/mpeg");		
					
					if (null == players[index])
						return;
				}
			}

			if (null == players[index])
				return;
			
			players[index].prefetch();

			if (null == players[index])
				return;
			
			volumeControls[index] = (VolumeControl)players[index].getControl("VolumeControl");

			if (null == volumeControls[index])
				return;

			volumeControls[index].setLevel(soundVolume * 33);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Does nothing when sound is off, the volume step is 0 or index is -1. A playing sound blocks
	 * the call unless forcePlay stops everything first, and an unloaded slot is loaded here only
	 * with forceLoad. currentSound is set before start.
	 */
	public static final synchronized void playSound(byte index, boolean forcePlay, boolean forceLoad)
	{
		if (App.soundDisabled)
			return;

		
		
		if (!soundEnabled)
			return;
		if (soundVolume == 0)
			return;
		if (-1 == index || null == players)
		{
			return;
		}
		if (isSoundPlaying() == true)
		{
			if (forcePlay == true)
			{
				stopAllSounds();
			}
			else
			{
				return;
			}
		}
		
		if (null == players[index])
		{
			if (forceLoad == true)
			{
				loadSound(index);
			}
			else
			{
				return;
			}
		}
		
		currentSound = index;
		
		try
		{
			if (null == players[index])
				return;
			
			players[index].start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * True only when the player for currentSound exists and is in the STARTED state.
	 */
	public static final boolean isSoundPlaying()
	{
		if (App.soundDisabled)
			return false;
		
		return isPlayerPlaying(currentSound);
	}
	
	private static boolean isPlayerPlaying(byte index)
	{
		if (-1 == index || null == players)
			return false;
		if (null == players[index])
			return false;
		if (players[index].getState() == Player.STARTED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static final void stopSound(byte index)
	{
		if (App.soundDisabled)
			return;
		
		try
		{
			if (isPlayerPlaying(index) == true)
			{
				players[index].stop();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Stops every player slot; if something was playing and GameScreen.running is set, it then
	 * waits 50 ms before returning.
	 */
	public static final synchronized void stopAllSounds()
	{
		if (App.soundDisabled)
			return;

		boolean wasPlaying = isSoundPlaying();
		
		for (byte i = 0; i < players.length; i++)
		{
			stopSound(i);
		}
		
		if (wasPlaying == true && GameScreen.running)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception e)
			{				
			}
		}
	}
	
	private static void closePlayer(byte index)
	{
		if (App.soundDisabled)
			return;

		if (players[index] != null)
		{
			players[index].close();
			
			players[index] = null;
			volumeControls[index] = null;
		}
	}
	
	/**
	 * Releases every player and volume control, so a sound plays again only through forceLoad or a
	 * new loadSound.
	 */
	public static final synchronized void closeAllPlayers()
	{
		if (App.soundDisabled)
			return;

		for (byte i = 0; i < players.length; i++)
		{
			closePlayer(i);
		}
		System.gc();
	}

	/**
	 * Disabling also stops current playback; enabling restarts nothing.
	 */
	public static final void setSoundEnabled(boolean enable)
	{
		if (App.soundDisabled)
			return;
		
		soundEnabled = enable;
		
		if (!enable)
		{
			stopAllSounds();
		}
	}

	public static final boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	/**
	 * Returns the current index only while it is actually playing, otherwise -1.
	 */
	public static final byte getCurrentSound()
	{
		if (App.soundDisabled)
			return -1;
		
		return (isSoundPlaying() ? currentSound : -1);
	}

	/**
	 * Stores the step and applies it to each loaded volume control: 0 gives 0, 1 gives 33, 2 gives
	 * 66, and 3 or more gives 100. Players loaded later take the step in loadSound.
	 */
	public static final synchronized void setSoundVolume(int volume)
	{
		if (App.soundDisabled)
			return;

		soundVolume = (byte)volume;
		
		if (volume >= 3)
			volume = 100;
		else
			volume *= 33;
	
		for (byte i = 0; i < volumeControls.length; i++)
		{
			if (volumeControls[i] != null)
			{
				volumeControls[i].setLevel(volume);
			}
		}
	}

	public static final int getSoundVolume()
	{
		return soundVolume;
	}

	/**
	 * Vibrates for duration milliseconds when allowed; exceptions from the display call are
	 * ignored.
	 */
	public static final void vibrate(int duration)
	{
			
		if (App.vibrationDisabled)
			return;
			
		if (vibrationEnabled == false)
			return;	
		
		try
		{
			
			Display.getDisplay(App.instance).vibrate(duration);
		}
		catch(Exception e)
		{
			
			
		}
	}
	
	/**
	 * A duration of 0 ends any vibration in progress.
	 */
	public static final void stopVibrate()
	{
		try
		{
			Display.getDisplay(App.instance).vibrate(0);
		}
		catch(Exception e)
		{			
			
		}
	}
	
	public static boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}
	
	/**
	 * Turning vibration off also stops one already running.
	 */
	public static void setVibrationEnabled(boolean enable)
	{
		vibrationEnabled = enable; 

		
		if (vibrationEnabled == false)
			stopVibrate();
	}
	
	
	                                     
	/**
	 * 130 sprite-sheet slots. imageFlags holds a loaded sheet's frame count, and a negative value
	 * marks a slot made by copyImage that drawFrame renders mirrored. frameWidths and frameHeights
	 * give the size of one frame.
	 */
	public static Image[] images = new Image[130];
	public static byte[] imageFlags = new byte[130];   	
	public static short[] frameWidths  = new short[130];            
	public static short[] frameHeights = new short[130];
	/**
	 * Shares the source sheet and frame size with another slot but stores the negated frame count,
	 * so the copy draws as a horizontal mirror without a second image.
	 */
	public static void copyImage(int dest, int src)
	{
		images[dest] = images[src];
		imageFlags[dest] = (byte)-imageFlags[src];
		frameWidths[dest] = frameWidths[src];
		frameHeights[dest] = frameHeights[src];
	}

	/**
	 * Scratch values overwritten by each drawFrame and drawFrameFlipped call.
	 */
	public static int columnsPerRow;
	public static int srcX;
	public static int srcY;
    public static void drawFrame(Graphics g, int id, int frame, int x, int y)
	{
		drawFrame(g, id, frame, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Frames are numbered row by row across the sheet. A 96-pixel sheet of 32-pixel frames has 3
	 * columns, so frame 4 comes from column 1, row 1: x 32, y one frame height. Empty slots draw
	 * nothing.
	 */
	public static void drawFrame(Graphics g, int id, int frame, int x, int y, int anchor)
	{
		if (null == images[id])
			return;

		columnsPerRow = images[id].getWidth() / frameWidths[id];
		srcX = (frameWidths[id] * (frame % columnsPerRow));
		
		if (imageFlags[id] < 0)
		{
			drawFrameFlipped(g, id, frame, x, y, true, false, anchor);
			return;
		}
		
		srcY = (frameHeights[id] * (frame / columnsPerRow));
		
		g.drawRegion(images[id], srcX, srcY, frameWidths[id], frameHeights[id], 0, x, y, anchor);
	}
	

	public static int transformFlags;
		
	/**
	 * Builds a Sprite transform: horizontal flip is TRANS_MIRROR (2) and vertical flip is
	 * TRANS_MIRROR_ROT180 (1). Both together give 3, which is TRANS_ROT180. The source region is
	 * found as in drawFrame.
	 */
	public static void drawFrameFlipped(Graphics g, int id, int frame, int x, int y, boolean horizontalFlip, boolean verticalFlip, int anchor)
	{
		if (images[id] == null)
			return;
		columnsPerRow = images[id].getWidth() / frameWidths[id];
		
		transformFlags = 0;
		
		if (horizontalFlip)
			transformFlags |= Sprite.TRANS_MIRROR;
	
		if (verticalFlip)
			transformFlags |= Sprite.TRANS_MIRROR_ROT180;
		
		g.drawRegion(images[id], (frameWidths[id] * (frame % columnsPerRow)), (frameHeights[id] * (frame / columnsPerRow)), frameWidths[id], frameHeights[id], transformFlags, x, y, anchor);
	}
	
	/**
	 * A null image, such as a font sheet that failed to load, draws nothing.
	 */
	public static void drawImageRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int x, int y, int anchor)
	{
		if (null != src)
		{
			g.drawRegion(src, xSrc, ySrc, width, height, 0, x, y, anchor);
		}
	}
	

	                                               
	/**
	 * Resource index filled by loadResourceIndex, with one id, length and absolute offset per
	 * resource. The data is split across files named resourcePrefix plus a number, each chunkSize
	 * bytes long. currentStream, currentIndex, currentChunk and streamPos describe the single
	 * resource being read.
	 */
	public static short resourceCount;
	public static short[] resourceIds;
	public static short[] resourceLengths;
	public static int[] resourceOffsets;
	public static String resourcePrefix;
	public static InputStream currentStream;
	public static int streamPos;
	public static int currentIndex;
	public static int currentChunk;
	public static int chunkSize;
	
	public static void loadDefaultResourceIndex()
	{
		loadResourceIndex("res");
	}
	
	/**
	 * Reads prefix + "hd" from the jar root: a short count and an int chunk size, then for each
	 * resource a short id, an int length kept as a short, and an int offset. resourcePrefix is set
	 * even when the file is missing, and read errors are swallowed.
	 */
	public static void loadResourceIndex(String prefix)
	{
		try
		{
			resourcePrefix = prefix;
			
			InputStream inStream = prefix.getClass().getResourceAsStream("/" + resourcePrefix + "hd");

			if (null == inStream)
				return;
			
			DataInputStream in = new DataInputStream(inStream);
			
			resourceCount = in.readShort();
			
			chunkSize = in.readInt();
			
			resourceIds = new short[resourceCount];
			resourceLengths = new short[resourceCount];
			resourceOffsets = new int[resourceCount];
			
			for (int c = 0; c < resourceCount; c++)
			{
				resourceIds[c] = in.readShort();
				resourceLengths[c] = (short)in.readInt();
				resourceOffsets[c] = in.readInt();
			}

			in.close();
			
			inStream = null;
			
			System.gc();
		}
		catch (Exception e)
		{
		}

	}
	
	/**
	 * Linear search that returns the position in the index arrays, not the id, or -1.
	 */
	public static int findResourceIndex(int id)
	{
		for (int i = 0; i < resourceCount; i++)
		{
			if (resourceIds[i] == id)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Positions currentStream at the first byte of resource id. With chunkSize 4096 and offset
	 * 10000, data file 2 is opened and 1808 bytes are skipped one at a time. Throws when the id is
	 * not in the index.
	 */
	public static void open(int id) throws Exception 
	{
		currentIndex = findResourceIndex(id);

		if (-1 == currentIndex)
		{
			throw new Exception("File: '" + id + "' not found.");
		}

		currentChunk = resourceOffsets[currentIndex] / chunkSize;
		
		currentStream = resourceIds.getClass().getResourceAsStream("/" + resourcePrefix + currentChunk);
		
		streamPos = resourceOffsets[currentIndex] % chunkSize;
		
		for (int i = 0; i < streamPos; i++)
		{
			currentStream.read();			
		}
	}

	/**
	 * Does nothing without an open stream. Otherwise it closes the stream and clears the
	 * reference, so the next read starts from a fresh open.
	 */
	public static void closeStream() throws Exception 
	{
		if (null != currentStream)
		{
			currentStream.close();
			currentStream = null;
			System.gc();
		}
	}

	/**
	 * Fills b from offset, capped at the current resource's total length. A read that returns -1
	 * or 0 counts as the end of the current data file, and reading continues from the start of the
	 * next numbered file. So a 100-byte read with 40 bytes left in file 2 takes 40 there and 60
	 * from file 3.
	 */
	public static void readBytes(byte[] b, int offset, int length) throws Exception 
	{
		int readBytes;
		
		int remaining = resourceLengths[currentIndex];

		if (length < remaining)
		{
			remaining = length;
		}
		
		int currentOffset = offset;

		while (0 != remaining)
		{

			readBytes = currentStream.read(b, currentOffset, remaining);
			
			if (-1 == readBytes || 0 == readBytes)
			{
				closeStream();
				currentChunk++;
				currentStream = resourceIds.getClass().getResourceAsStream("/" + resourcePrefix + currentChunk);
				streamPos = 0;
				continue;
			}
			
			remaining -= readBytes;
			streamPos += readBytes;
			currentOffset += readBytes;
		}

	}

	public static void readFully(byte[] b) throws Exception 
	{
		readBytes(b, 0, b.length);
	}
	
	public static byte[] readByteArray() throws Exception
	{
		byte[] b = new byte[resourceLengths[currentIndex]];

		readBytes(b, 0, b.length);
		
		return b;
	}
	
	/**
	 * Sizes the array at half the resource length and fills it with big-endian shorts; an odd
	 * trailing byte is not read.
	 */
	public static short[] readShortArray() throws Exception
	{
		short[] b = new short[resourceLengths[currentIndex] >> 1];
		
		readShortsInto(b);
		
		return b;
	}
	
	public static void readShortsInto(short[] s) throws Exception
	{
		for (int i = 0; i < s.length; i++)
		{
			s[i] = readShort();
		}
	}
		
	public static byte readByte() throws Exception 
	{
		byte[] b = new byte[1];
		
		readBytes(b, 0, b.length);
		
		return b[0];
	}
	
	/**
	 * Big-endian: the bytes 1 and 2 give 258, matching the DataInputStream order used for the
	 * index.
	 */
	public static short readShort() throws Exception 
	{
		byte[] b = new byte[2];

		readBytes(b, 0, b.length);
		
		return (short)(((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}
	
	public static int readInt() throws Exception 
	{
		byte[] b = new byte[4];
		
		readBytes(b, 0, b.length);
		
		return (((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
	}
	
	/**
	 * Reads a two-byte length and that many UTF-8 bytes; any failure returns an empty string
	 * instead of throwing.
	 */
	public static String readString()
	{
		String s = "";
		
		try
		{
			int len = readShort();
			
			byte[] b = new byte[len];
			
			readBytes(b, 0, b.length);
			
			s = new String(b, "UTF-8");
			
			b = null;
		}
		catch(Exception e)
		{
						
		}
		
		return s;
	}
	
	/**
	 * Reads a whole resource into a new array, or returns null when it cannot be opened or read.
	 */
	public static byte[] loadResourceBytes(int id)
	{
		byte[] a = null;
		
		try
		{
			open(id);
		
			a = readByteArray();
			
			closeStream();
		}
		catch(Exception e)
		{
			a = null;
		}
		
		return a;
	}
	
	
	
	/**
	 * Built once during class initialization; crc32 uses it for every checksum buildPngBytes
	 * writes.
	 */
	public static int[] crcTable = buildCrcTable();
	
	/**
	 * Table-driven CRC-32 over length bytes from offset: the register starts with all bits set,
	 * each byte indexes the table through the low 8 bits, and the result is inverted. A length of
	 * 0 returns 0.
	 */
	public static int crc32(byte[] chunk, int offset, int length)
	{
		int crc = 0xFFFFFFFF;
		
		--length;
		
		while (length >= 0)
		{
			crc = crcTable[(crc ^ chunk[offset++]) & 0xFF] ^ (crc >>> 8);
			--length;
		}

		return ~crc;
	}
	
	/**
	 * Each entry is byte i shifted right eight times, XOR-ing in the constant whenever a 1 bit is
	 * shifted out.
	 */
	public static int[] buildCrcTable()
	{
		int[] localCrcTable = new int[256];
		int crc;
		
		for (int i = 0; i < 256; i++)
		{
			crc = i;

			for (byte j = 8; --j >= 0; )
			{
				if ((crc & 0x01) != 0)
				{
					crc = (crc >>> 1) ^ 0xEDB88320;
				}
				else
				{
					crc >>>= 1;
				}
			}

			localCrcTable[i] = crc;
		}

		return localCrcTable;
	}
	
	/**
	 * Fixed byte sequences that buildPngBytes copies verbatim into each rebuilt PNG; the resource
	 * stream carries only the variable parts.
	 */
	public static byte[] pngSignature =
	{
		(byte)137, 80, 78, 71, 13, 10, 26, 10
	};

	public static byte[] ihdrLength =
	{
		0, 0, 0, 13
	};

	public static byte[] ihdrData =
	{
		8, 3, 0, 0, 0
	};

	public static byte[] trnsData =
	{
		0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
	};

	public static byte[] iendChunk =
	{
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};

	public static byte[] ihdrType =
	{
		73, 72, 68, 82
	};

	public static byte[] plteType =
	{
		80, 76, 84, 69
	};

	private static byte[] trnsType =
	{
		116, 82, 78, 83
	};

	public static byte[] idatType =
	{
		73, 68, 65, 84
	};

	/**
	 * Parallel lists of 24-bit colors and their replacements. They are applied to palettes when an
	 * image is loaded with transparency bit 1 and stay in effect until clearTransparency.
	 */
	public static int[] transparentColors = null;

	public static int[] transparentReplacements = null;

	public static void clearTransparency()  
	{
		transparentColors = null;
		transparentReplacements = null;
	}
	
	/**
	 * Appends pairs by copying the existing entries into new arrays, masking both values to 24
	 * bits, so 0xFF00FF00 is stored as 0x00FF00. The call is ignored if either array is null or
	 * there are fewer replacements than colors.
	 */
	public static void addTransparentColors(int[] colors, int[] replacements) 
	{
		if (colors == null || replacements == null || replacements.length < colors.length) 
		{
			return;
		}
		int oldCount = 0;
		if (transparentColors != null) 
		{
			oldCount = transparentColors.length;
		}
		int[] newColors = new int[oldCount + colors.length];
		int[] newReplacements = new int[oldCount + colors.length];
		if (transparentColors != null) 
		{
			System.arraycopy(transparentColors, 0, newColors, 0, transparentColors.length);
			System.arraycopy(transparentReplacements, 0, newReplacements, 0, transparentReplacements.length);
		}

		for (int i = 0; i < colors.length; i++) 
		{
			newColors[oldCount + i] = colors[i] & 0xFFFFFF; 
			newReplacements[oldCount + i] = replacements[i] & 0xFFFFFF;
		}
		transparentColors = newColors;
		transparentReplacements = newReplacements;
	}

	/**
	 * Walks 3-byte palette entries from the second one on and rewrites the first listed color that
	 * matches. For a 9-byte palette at offset o, the entries at o+3 and o+6 are checked. Needs
	 * transparentColors to be set.
	 */
	public static void replaceTransparentColors(byte[] chunk, int offset, int length) 
	{
		int rgb;
		final int last = offset + length;
		for (int i = offset + 3; i < last; i += 3) 
		{
			rgb = readRgb(chunk, i);
			if (-1 != rgb) 
			{
				for (int j = 0; j < transparentColors.length; j++) 
				{
					if (transparentColors[j] == (0xFFFFFF & rgb)) 
					{
						writeRgb(chunk, i, transparentReplacements[j]);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Big-endian int writer that does nothing when fewer than 4 bytes fit from offset.
	 */
	public static void writeInt(byte[] chunk, int offset, int value)
	{
		if (chunk.length >= offset + 4)
		{
			chunk[offset]     = (byte)((value & 0xFF000000) >> 24);
			chunk[offset + 1] = (byte)((value & 0xFF0000) >> 16);
			chunk[offset + 2] = (byte)((value & 0xFF00) >> 8);
			chunk[offset + 3] = (byte)(value & 0xFF);
		}
	}
	
	public static void writeRgb(byte[] chunk, int offset, int rgb) 
	{
		if (chunk.length >= offset + 3) 
		{
			chunk[offset] = (byte)((rgb >> 16) & 0xFF);
			chunk[offset + 1] = (byte)((rgb >> 8) & 0xFF);
			chunk[offset + 2] = (byte)((rgb) & 0xFF);
		}
	}
	
	/**
	 * Returns the three bytes as 0xRRGGBB, or -1 when they run past the array, which the caller
	 * skips.
	 */
	public static int readRgb(byte[] chunk, int start) 
	{
		if (chunk.length >= start + 3) 
		{
			return  0x00000000 | ((0xFF & chunk[start]) << 16) |
					((0xFF & chunk[start + 1]) << 8) |
					(0xFF & chunk[start + 2]);
		}
		return -1;
	}
	
	public static void loadImage(int index, int id)
	{
		loadScaledImageSlot(index, id, 0, 1, 1);
	}
	
	public static void loadScaledImage(int index, int id, int transparency, int cnt)
	{
		loadScaledImageSlot(index, id, transparency, cnt, 1);
	}
	
	/**
	 * Loads resource id into slot index unless the slot is already filled. A positive count is
	 * frames along that axis; a negative one is a frame size in pixels, so -32 on a 128-pixel
	 * sheet gives 4 columns. The product of both counts goes to imageFlags, so a 4 by 2 sheet
	 * stores 8.
	 */
	public static void loadScaledImageSlot(int index, int id, int transparency, int xFrameCount, int
	yFrameCount)
	{
		if (images[index] != null)
		return;

		Image image = loadImageFromRes(id, transparency);
		
		if (null == image)
			return;
		
		if(xFrameCount < 0) xFrameCount = image.getWidth() / -xFrameCount;	
		if(yFrameCount < 0) yFrameCount = image.getHeight() / -yFrameCount;

		frameHeights[index] = ((short)(image.getHeight() / (yFrameCount)));

		frameWidths[index] = (short)(image.getWidth() / (xFrameCount));
		
		imageFlags[index] = (byte)((xFrameCount) * (yFrameCount));
		
		images[index] = image;              
	}
	
	/**
	 * Returns null if the resource is missing or no PNG bytes could be built.
	 */
	public static Image loadImageFromRes(int resId, int transparency) 
	{
		Image val = null;
		try 
		{
			open(resId);
			
			val = createImageFromBytes(transparency);
			
			closeStream();
		}
		catch (Exception e) 
		{

		}
		return val;
	}
	
	public static Image createImageFromBytes(int transparency) 
	{
		byte[] img = null;
		try 
		{
			img = buildPngBytes(transparency);
		} 
		catch (Exception e) 
		{
			return null;
		}
		if (null == img) 
		{
			return null;
		}
		return Image.createImage(img, 0, img.length);
	}

	/**
	 * Rebuilds a PNG from a compact record on the open stream. The record holds an int total size,
	 * 8 bytes for the header chunk, an int palette length with the palette, one byte set to 1 when
	 * the fixed transparency chunk is wanted, and an int data length followed by the data and its
	 * stored checksum. Header and palette checksums are computed here, the palette one after any
	 * color replacement. The total size must cover the fixed parts too.
	 */
	public static byte[] buildPngBytes(int transparency) throws Exception 
	{
		int headerPos = 0;
		int crcBase = 0;
		int dataLength = 0;

		dataLength = readInt();

		byte[] pngFile = new byte[dataLength];

		System.arraycopy(pngSignature, 0, pngFile, 0, pngSignature.length);
		headerPos += pngSignature.length;

		System.arraycopy(ihdrLength, 0, pngFile, headerPos, ihdrLength.length);
		headerPos += ihdrLength.length;

		crcBase = headerPos;
		System.arraycopy(ihdrType, 0, pngFile, headerPos, ihdrType.length);
		headerPos += ihdrLength.length; 

		readBytes(pngFile, headerPos, 8);
		headerPos += 8;

		System.arraycopy(ihdrData, 0, pngFile, headerPos, ihdrData.length);
		headerPos += ihdrData.length;

		// The checksum spans the 4 type bytes and the 13 data bytes written since crcBase.
		writeInt(pngFile, headerPos, crc32(pngFile, crcBase, headerPos - crcBase));
		headerPos += 4;

		int paletteSize = readInt();
		writeInt(pngFile, headerPos, paletteSize);
		headerPos += 4;

		crcBase = headerPos;
		System.arraycopy(plteType, 0, pngFile, headerPos, plteType.length);
		headerPos += plteType.length;

		readBytes(pngFile, headerPos, paletteSize);
		headerPos += paletteSize;

		if((transparency & 1) != 0) replaceTransparentColors(pngFile, headerPos - paletteSize,
		paletteSize);

		writeInt(pngFile, headerPos, crc32(pngFile, crcBase, headerPos - crcBase));
		headerPos += 4;

		boolean isTrns = readByte() == 1;
		if (isTrns) 
		{
			System.arraycopy(trnsData, 0, pngFile, headerPos, trnsData.length);
			headerPos += trnsData.length;
		}

		int imageLength = readInt();
		writeInt(pngFile, headerPos, imageLength);              
		headerPos += 4;

		System.arraycopy(idatType, 0, pngFile, headerPos, idatType.length);
		headerPos += idatType.length;

		// image data followed by its CRC
		readBytes(pngFile, headerPos, imageLength + 4);
		headerPos += imageLength + 4; 

		System.arraycopy(iendChunk, 0, pngFile, headerPos, iendChunk.length);

		return pngFile;
	}
	
	/**
	 * Drops only the image reference; frame sizes and count stay until loadScaledImageSlot refills
	 * the slot.
	 */
	public static void unloadImage(int index)
	{
		images[index] = null;
	}	
	
	public static int getFrameWidth(int index)
	{
		return frameWidths[index];
	}

	public static int getFrameHeight(int index)
	{
		return frameHeights[index];
	}
		
	/**
	 * Up to 7 tables of lines, created on the first load; getText addresses them with one packed
	 * int.
	 */
	public static String[][] textTables;	
	
	/**
	 * Values for the %1 to %4 placeholders in getFormattedText, set through setTextArg with ids 1
	 * to 4.
	 */
	public static String[] textArgs = new String[4];
	/**
	 * Parses the resource twice, once to count lines and once to fill an array of that size. A
	 * table already loaded is kept; an unreadable resource leaves the slot null.
	 */
	public static void loadTextTable(int index, int res)
	{             
		if (textTables == null)
			textTables = new String[7][];

		if (textTables[index] != null)
			return;

		byte[] bytes = null;
		
		try
		{
			open(res);
			
			bytes = readByteArray();
			
			closeStream();
		}
		catch(Exception e)
		{
			
			return;
		}

		int count = parseTextLines(bytes, -1);
		
		textTables[index] = new String[count];
		
		parseTextLines(bytes, index);			
	}
	
	public static void unloadTextTable(int index)
	{
	  textTables[index] = null;

	  System.gc();
	}

	/**
	 * Each line ends at '\n' and drops the byte just before it, as with a \r\n ending, so "ab\r\n"
	 * gives "ab". Bytes after the last '\n' form no line. With index -1 only the count is
	 * returned; otherwise each line is decoded as UTF-8 into textTables[index], through a buffer
	 * that grows past 128 bytes when needed.
	 */
	public static int parseTextLines(byte[] b, int index)
	{
		int count = 0, start = 0;
		
		byte[] buf = new byte[128];
		
		for(int i = 0; i < b.length; i++)
		{
			if(b[i] == '\n')
			{
				if(index != -1)
				{
					try
					{
						if(buf.length < i - start - 1)
							buf = new byte[i - start - 1];
						
						System.arraycopy(b, start, buf, 0, i - start -1);
						
						textTables[index][count] = new String(buf, 0,  i - start - 1, "UTF-8");
					}
					catch(Exception e)
					{
						
					}
				}
				
				count++;
				start = i + 1;
			}
		}

		return count;
	}
	
	public static String getText(int index)
	{                                   			
		short table = (short)(((short)index >> 10) & 0xff);
		int ind = (index & 0x3ff);
		
		if(ind >= 0 && ind < textTables[table].length)
			return textTables[table][ind];
		else
			return "";				
	}
	
	/**
	 * Replaces each %n with textArgs[n - 1]. For "Score %1" with argument "12", at i = 7 the "%1"
	 * is deleted, "12" is inserted at 6, and i moves to 7, so scanning resumes after the inserted
	 * text. A '%' not followed by a digit 1 to 9 stays.
	 */
	public static String getFormattedText(int index) 
	{
		StringBuffer text = new StringBuffer(getText(index));
		boolean percentFlag = false;
		for (int i = 0; i < text.length(); i++) 
		{
			char c = text.charAt(i);
			if (c == '%' ) 
			{
				percentFlag = true;
			} 
			else if (percentFlag == true) 
			{
				percentFlag = false;
				if ((c >= '1' && c <= '9')) 
				{
					String replaceString = textArgs[c - '1'];
					text.delete(--i, i + 2);
					text.insert(i, replaceString);
					i += replaceString.length() - 1;
				}
			}
		}
		return text.toString();
	}
	
	public static void setTextArg(int argId, String arg) 
	{
		textArgs[argId - 1] = arg;
	}
	
	/**
	 * Adds rows that fit maxWidth in font fontId, creating the Vector if rows is null. Character
	 * widths add up until a row reaches maxWidth. The row then ends after the last space, else
	 * after the last dot, else right after the current character. Unless resetMode is set, leading
	 * spaces after a width break are skipped, and text ending in spaces still returns at least one
	 * row.
	 */
	public static Vector wrapText(Vector rows, int fontId, int maxWidth, String text, boolean resetMode)
	{
		if(rows == null) 
		rows = new Vector();

		int  pos    = 0;    //aktualna zkouman pozice v textu
		boolean returned = false;
		int start = 0;
		int space = 0;
		int dot = 0;
		//pravidla rozdelovani textu do dvou radku:
		// 1. Pri doteku ukonceni textu zobrazit cast textu a pokracovat dalsim radkem.
		// 2. Pri znaku "|" zobrazit cast textu a pokracovat dalsim radkem. Znak "|" se neuklada do retezce.
		// 4. Rozdelovat text az v poslednim moznem okamziku pred prekrocenim sirky.

		while(pos < text.length())
		{
			if(!resetMode && returned)
			{
				while(pos < text.length() && text.charAt(pos) == ' ') pos++;
				if(pos >= text.length()) 
				{
					if(rows.size() == 0) 
					rows.addElement("");
					return rows;
				}
			}

			int rowWidth = 0;
			start = pos;
			do
			{
				rowWidth += measureChar(fontId, text.charAt(pos));  
				if(text.charAt(pos) == ' ') 
				space = pos;
				if(text.charAt(pos) == '.') 
				dot = pos;

				if(text.charAt(pos) == '|') //pravidlo 2
				{
					returned = false;                   	  
					rows.addElement(text.substring(start, pos++));
					break;
				}

				if(pos == text.length() - 1)  //pravidlo 1
				{
					returned = true;
					pos++;					
					rows.addElement(text.substring(start, pos));
					break;
				}

				if( rowWidth >= maxWidth )                             
				{
					// space and dot carry over from earlier rows, so they count only past start.
					// For "ab cd" reaching the width at 'c', the row is "ab " and the next starts
					// at 'c'.
					if(space > start)
					{
						rows.addElement(text.substring(start, (space+1)));  
						pos = space + 1; 
					}
					else if(dot > start)
					{
						rows.addElement(text.substring(start, (dot+1))); 
						pos = dot + 1; 
					}
					else                                            
					{
						pos++;
						rows.addElement(text.substring(start, pos));
					}

					returned = true; 
					break;
				}
				pos++;
			}
			while( pos < text.length());
		}

		return rows;	
	}

	/**
	 * Each store is named NT plus the slot number and holds one record, id 1; returns null if the
	 * store is missing or unreadable.
	 */
	public static byte[] readRecord(int slot)
	{
		byte[] ret = null;
		
		try
		{
			RecordStore r = RecordStore.openRecordStore("NT" + slot, false);
			
			ret = r.getRecord(1);
			
			r.closeRecordStore();
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * Copies record 1 of the slot's store into ioBuffer from position 0 without moving bufferPos
	 * and returns its length, or 0 on any failure.
	 */
	public static int readRecordLength(int slot)
	{
		int ret = 0;
		
		try
		{
			RecordStore r = RecordStore.openRecordStore("NT" + slot, false);
			
			ret = r.getRecord(1, ioBuffer, 0);
			
			r.closeRecordStore();
		}
		catch(Exception e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * Replaces the slot's contents with dataLength bytes from src. A store that already has
	 * records is deleted, and the loop reopens it as a new empty store. The data is therefore
	 * added as the only record, id 1, which readRecord expects. Returns false on any record store
	 * error.
	 */
	public static boolean writeRecord(int slot, byte[] src, int offset, int dataLength)
	{
		try
		{
			boolean add = false;
			
			do
			{
				RecordStore r = RecordStore.openRecordStore("NT" + slot, true);

				// a non-empty store is deleted and recreated before writing
				if (r.getNumRecords() != 0 && r.getNumRecords() != 0)
				{
					r.closeRecordStore();
					RecordStore.deleteRecordStore("NT" + slot);
					add = true;
				}
				else
				{
					try
					{
						r.addRecord(src, offset, dataLength);
					}
					finally
					{
						r.closeRecordStore();
					}
					add = false;
				}
			}
			while (add);
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	public static boolean writeRecordAll(int slot, byte[] src)
	{
		return writeRecord(slot, src, 0, src.length);
	}
	
	/**
	 * Saves the first bufferPos bytes of ioBuffer, everything written since the cursor was last
	 * reset.
	 */
	public static boolean saveBuffer(int slot)
	{
		return writeRecord(slot, ioBuffer, 0, bufferPos);
	}
	
	/**
	 * A missing store and any other error are ignored.
	 */
	public static void deleteRecord(int slot)
	{
		try
		{RecordStore.deleteRecordStore("NT" + slot);}
		catch(Exception e)
		{};
	}

	
	                                               	
	/**
	 * Nine bitmap font slots. Each holds widths in glyphChars order, each glyph's x,y in
	 * fontImages stored as pairs in glyphSources, the line height, and extra spacing used by
	 * getLineHeight and drawString.
	 */
	public static byte[][] glyphWidths = new byte[9][];
	public static short[][] glyphSources = new short[9][];
	public static short[] lineHeight = new short[9];
	public static byte[] glyphSpacing = new byte[9];
	public static String[] glyphChars = new String[9];
	
	public static Image[] fontImages = new Image[9];

	/**
	 * Fixed x positions used by drawString alignment modes 3, 4 and 5.
	 */
	public static int centerX;
	public static int rightX;
	public static int middleX;

	/**
	 * Subtracted from glyph 0's width to give the width of a space.
	 */
	public static int spaceOffset;
	
	/**
	 * Reads, from one open stream in this order: a PNG record as in buildPngBytes, a short glyph
	 * count, a line-height byte, the character string and one width byte per glyph. Glyph
	 * positions are rebuilt by packing glyphs left to right in rows of lineHeight, starting a new
	 * row when the next glyph would pass the image width. On a 20-pixel sheet with widths 8, 8, 8
	 * this gives x 0 and 8 on row 0, then x 0 on row 1.
	 */
	public static void loadGlyphs(int id, int res, int transparency)
	{
		try
		{
			int imageWidth;
			
			open(res);
			
			fontImages[id] = createImageFromBytes(transparency);

			short cnt = readShort();
									
			lineHeight[id] = readByte();
								
			glyphChars[id] = readString();
														
			byte[] widths = new byte[cnt];
		
			readFully(widths);   

			glyphWidths[id] = widths;
			
			closeStream();                  

			glyphSources[id] = new short[cnt * 2];
			
			imageWidth = fontImages[id].getWidth();
			
			short rowX = 0, rowY = 0;
				
			int i;
			
			for(i = 0; i < cnt; i++)
			{
				if((rowX + glyphWidths[id][i]) > imageWidth)
				{
					rowX = 0;
					rowY += lineHeight[id];
				}
				
				glyphSources[id][i * 2] = rowX;
				glyphSources[id][i * 2 + 1] = rowY;
				
				rowX += glyphWidths[id][i]; 
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	public static void setGlyphSpacing(int id, int value)
	{
		glyphSpacing[id] = (byte)value;
	}
	
	public static int measureText(int id, int txtIndex)
	{
		return measureString(id, getText(txtIndex));
	}

	public static int measureString(int id, String s)
	{
		int tabWidth = 0;

		for(int i = 0; i < s.length(); i++)
		{
			tabWidth += measureChar(id, s.charAt(i));
		}
		
		return tabWidth;
	}
	
	/**
	 * A space is glyph 0's width minus spaceOffset, and a character missing from glyphChars takes
	 * glyph 0's full width.
	 */
	public static int measureChar(int id, char ch)
	{
		if (ch == ' ')
			return glyphWidths[id][0] - spaceOffset;
		
		int glyph = glyphChars[id].indexOf(ch);

		if(-1 == glyph)
			glyph = 0;

		return glyphWidths[id][glyph];
	}
	
	/**
	 * Requires the font to define 'W'.
	 */
	public static int getWidthOfW(int fontId)
	{
		return glyphWidths[fontId][glyphChars[fontId].indexOf('W')];
	}

	public static int getLineHeight(int id)
	{
		return lineHeight[id] + glyphSpacing[id];
	}
	
	public static void drawText(Graphics g, int id, int txt, int x, int y, int anchor)
	{
		drawString(g, id, getText(txt), x, y, anchor);
	}

	/**
	 * Measures s first so alignment can use its width. Low-byte modes: 1 ends the text at x, 2
	 * centers on x, 3 starts at centerX, 4 ends at rightX, 5 centers on middleX, and other values
	 * start at x. Width 40 in mode 2 at x 88 starts at 68. Vertically, 0x100 puts the bottom at y,
	 * 0x200 the middle and 0x300 the top; other values add glyphSpacing.
	 */
	public static void drawString(Graphics g, int id, String s, int x, int y, int anchor)
	{
		int sLen;

		int strWidth = measureString(id, s);

		// horizontal alignment mode in the low byte of anchor
		switch(anchor & 0xff)
		{
			case 1: x = x - strWidth; break;

			case 2: x = x - (strWidth >> 1); break;

			case 3:  x = centerX; break;

			case 4:   x = rightX - strWidth; break;

			case 5:  x = middleX - (strWidth >> 1); break;
		}
	
		// vertical alignment mode in bits 8-11 of anchor
		switch (anchor & 0xf00)
		{
		case 0x100:
			y = y - lineHeight[id];
			break;

		case 0x200:
			y = y - (lineHeight[id] >> 1);
			break;
			
		case 0x300:
			break;

		default:
			y = y + glyphSpacing[id];
			break;
		}
		
		sLen = s.length();

		int rendChar  = 0;
		
		int txLen     = 0;
		
		int spaceSize = (glyphWidths[id][0] - spaceOffset);

		// drawRegion treats anchor 0 as TOP|LEFT, so each glyph is placed by its top-left corner.
		int drawFlags = 0;

		short localHeight = lineHeight[id];

		// With bit 0x1000 set, this loop draws and returns; both loops draw a known character from
		// its sheet region and advance past a missing one by the space width without drawing.
		if ((anchor & 0x1000) == 0x1000)
		{
			for (int i = 0; i < sLen; i++)
			{
				rendChar = glyphChars[id].indexOf(s.charAt(i));
				
				if (-1 != rendChar)
				{
					txLen = glyphWidths[id][rendChar];

					drawImageRegion(g,fontImages[id], glyphSources[id][rendChar * 2], glyphSources[id][(rendChar * 2) + 1], txLen,  localHeight, x, y, drawFlags);
				}
				else
				{
					txLen = spaceSize;
				}

				x += txLen;
			}

			return;
		}
		
		for (int i = 0; i < sLen; i++)
		{
			rendChar = glyphChars[id].indexOf(s.charAt(i));
			
			if (-1 != rendChar)
			{
				txLen = glyphWidths[id][rendChar];
				drawImageRegion(g, fontImages[id], glyphSources[id][rendChar * 2], glyphSources[id][(rendChar * 2) + 1], txLen,  localHeight, x, y, drawFlags);
			}
			else
			{
				txLen = spaceSize;
			}
			
			x += txLen;
		}
	}
	
	                                     
	/**
	 * Shared 6000-byte buffer for building and parsing save data, with bufferPos as the one cursor
	 * for both reading and writing, so callers set or reset it before switching direction. All
	 * multi-byte values are big-endian.
	 */
	public static byte[] ioBuffer = new byte[6000];

	public static int bufferPos;

	public static byte readBufferByte()
	{
		return ioBuffer[bufferPos++];
	}
	
	public static void writeBufferByte(byte b)
	{
		ioBuffer[bufferPos++] = b;
	}
	
	public static void writeBufferUnsignedByte(int b)
	{
		ioBuffer[bufferPos++] = (byte)(b & 0xff);
	}
	
	public static byte[] readBufferBytes(int length)
	{
		byte[] arr = new byte[length];
		
		readBufferInto(arr, 0, length);
		
		return arr;
	}
	
	public static void readBufferInto(byte[] arr, int offset, int length)
	{
		System.arraycopy(ioBuffer, bufferPos, arr, offset, length);
		bufferPos += length;
	}
	
	public static void writeBufferBytes(byte[] arr)
	{
		writeBufferInto(arr, 0, arr.length);
	}
	
	public static void writeBufferInto(byte[] arr, int offset, int length)
	{
		System.arraycopy(arr, offset, ioBuffer, bufferPos, length);
		bufferPos += length;
	}

	public static short readBufferShort()
	{
		// Java evaluates the left operand first, so the first byte read becomes the high byte.
		return (short)(((0xff & readBufferByte()) << 8) | (0xff & readBufferByte()));
	}
	
	public static void writeBufferShort(short s)
	{
		writeBufferByte((byte)(s >> 8));
		writeBufferByte((byte)(s));
	}
	
	public static int readBufferInt()
	{
		return (((0xffff & readBufferShort()) << 16) | (0xffff & readBufferShort()));
	}
	
	public static void writeBufferInt(int i)
	{
		writeBufferShort((short)(i >> 16));
		writeBufferShort((short)(i));
	}
	
	public static long readBufferLong()
	{
		// The low half is masked so its sign does not spread into the high 32 bits.
		return (((long)readBufferInt() << 32) | ((long)readBufferInt() & 0xFFFFFFFFL));
	}
	
	public static void writeBufferLong(long l)
	{
		writeBufferInt((int)(l >> 32));
		writeBufferInt((int)(l));
	}
	
	public static boolean readBufferBoolean()
	{
		return (readBufferByte() == 1) ? true : false;
	}
	
	public static void writeBufferBoolean(boolean b)
	{
		writeBufferByte((byte)(b ? 1 : 0));
	}
	
	/**
	 * Reads the two-byte length, then that many UTF-8 bytes straight from ioBuffer, mirroring
	 * writeBufferString.
	 */
	public static String readBufferString() throws Exception
	{
		short len = readBufferShort();
		
		String s = new String(ioBuffer, bufferPos, len, "UTF-8");
		
		bufferPos += len;
		
		return s;
	}
	
	/**
	 * The length written is the UTF-8 byte count, not the character count.
	 */
	public static void writeBufferString(String s)
	{
		byte[] b = null;
		
		try
		{
			b = s.getBytes("UTF-8");
		}
		catch(Exception e)
		{

		}
		
		writeBufferShort((short)b.length);
		writeBufferBytes(b);
	}
	
	public static void setBufferPos(int pos)
	{
		bufferPos = pos;
	}
	
	public static void resetBufferPos()
	{
		bufferPos = 0;
	}
	
	/**
	 * Only the position is scaled; the frame is drawn at its natural size.
	 */
	public static void drawFrameScaled(Graphics g, int spriteId, int frameId, int x, int y, int anchor)
	{
		drawFrame(g, spriteId, frameId, scaleX(x), scaleY(y), anchor);
	}

	public static void drawTextScaled(Graphics g, int fontId, int txtIndex, int x, int y, int anchor)
	{
		drawStringScaled(g, fontId, getText(txtIndex), x, y, anchor);
	}


	public static void drawChar(Graphics g, char ch, int rightMargin, int anchor, int x, int y)
	{
		GameEngine.drawChar(g, ch, rightMargin, scaleX(x), scaleY(y));	
	}
	
	public static void drawStringScaled(Graphics g, int fontId, String s, int x, int y, int anchor)
	{
		drawString(g, fontId, s, scaleX(x), scaleY(y), anchor);
	}
	
	public static void drawLineScaled(Graphics g, int x1, int y1, int x2, int y2)
	{
		int sx1 = scaleX(x1);
		int sx2 = scaleX(x2);
		
		g.drawLine(sx1, scaleY(y1), sx2, scaleY(y2));
	}
	
	/**
	 * Width and height use the same factors as the position, so the rectangle keeps its share of
	 * the virtual screen.
	 */
	public static void fillRectScaled(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
	}
	
	public static void drawArcScaled(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		g.drawArc(scaleX(x), scaleY(y), scaleX(w), scaleY(h), startAngle, arcAngle);
	}
	
	// coordinates are given on a 500 x 700 virtual screen
	public static int scaleX(int x)
	{
		// With designWidth 176, x 250 becomes 88; integer division truncates, so values below 3
		// become 0.
		return ((x * designWidth) / 500);
	}

	public static int scaleY(int y)
	{
		// With App.heightOffset 0, a height of 205, y 350 becomes 102.
		return ((y * designHeight) / 700);
	}

	public static int unscaleX(int x)
	{
		// Inverse of scaleX and also truncating: 88 maps back to 250, while 1 maps to 2, so a
		// round trip can be off by a few units.
		return ((x * 500) / designWidth);
	}

	public static int unscaleY(int y)
	{
		return ((y * 700) / designHeight);
	}
}
