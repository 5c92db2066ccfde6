/*
 * Runs a frame loop on its own thread: run calls paintFrame about every 92 ms, and paintFrame
 * latches input, resets the soft key bar, lets the subclass draw through drawContent, draws the
 * soft keys, latches held keys and flushes the buffer. Around that loop it gives subclasses
 * sprites and strings read from the packed /resource.bin, a sprite cache whose shared atlas images
 * are reference counted, two fonts from GameMenuCanvas, MIDI sounds from entries 141 to 151, a
 * byte buffer saved to a record store, an LSB-first bit reader and a run-length tile map. The
 * graphics field is set only while paintFrame runs, so the helpers that use it work only inside a
 * frame.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses override drawContent to draw each frame; keyPressed and keyReleased are called by the
 * platform while run paints on its own thread.
 */
public abstract class BaseCanvas extends GameCanvas implements Runnable {

    /**
     * Volatile because run polls it while other threads call start and stop.
     */
    private volatile Thread thread = null;

    /**
     * Read again by setFullScreen, which paintFrame calls twice per frame, so they follow any
     * change in canvas size.
     */
    public int screenWidth, screenHeight;

    /**
     * Non-null only from the start to the end of paintFrame; setViewport, resetClip, drawChars and
     * drawTiles dereference it, so they work only inside a frame.
     */
    public Graphics graphics;
    /**
     * Counts completed frames, one increment at the end of each paintFrame.
     */
    public int frameCount;

    protected CMIDlet midlet;

    // Resource system
    private byte[] resourceData;
    /**
     * Atlas images by atlas index, shared by every cached sprite packed into the same /cNNNN.png.
     */
    private Image[] images;
    /**
     * Number of cached sprites using each atlas image; freeSprite drops the image when its count
     * reaches zero.
     */
    private int[] imageRefCounts;
    /**
     * SpriteFrame cache by resolved entry id, filled lazily by getSprite; its length of 75 bounds
     * the ids that can be cached.
     */
    private SpriteFrame[] sprites;
    /**
     * Added, minus the 0x1000 bit, to ids that carry bit 0x1000 in readEntry and getSprite.
     */
    private int pageBase;
    /**
     * Flag byte of the entry last read by readEntry; readString reads it right after its call.
     */
    private int entryFlags;

    // Font system
    private Font[] fonts;
    /**
     * Color per font slot; font id -1 maps to slot 0 and -2 to slot 1 through -font - 1.
     */
    private int[] fontColors;
    /**
     * Bitmap fonts addressed by non-negative font ids; each character is drawn as one frame of the
     * sprite.
     */
    private SpriteFrame[] iconSprites;

    // Sound system
    public boolean soundEnabled, vibrationEnabled;
    /**
     * Slot k plays resource entry 141 + k.
     */
    private Player[] players;
    /**
     * Slot of the player last seen in STARTED state after start, or -1; playSound starts a
     * different slot only once this one is no longer started.
     */
    private int currentSound;

    // Input system
    private int lastKey, actionCode, heldKeys, keyState;
    /**
     * Set once takeKeys has latched in this frame, so further calls in the same frame return the
     * same snapshot; latchInput clears it at the start of each frame.
     */
    private boolean inputLatched;
    /**
     * Value heldKeys had at the last latch, returned by every takeKeys call until the next one.
     */
    private int prevKeys;
    /**
     * lastPressed is the last key pressed before this frame began (0 if none), currentKey the key
     * now down, prevAction the action code latched for this frame and currentAction the action of
     * the key now down.
     */
    public int lastPressed, currentKey, prevAction, currentAction;

    // Layout system
    public int clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight;
    /**
     * Top of the soft key bar: screen height minus the line height of font -2.
     */
    public int softKeyY;
    /**
     * Label texts drawn with font -2; null means no label, and the matching soft key then stays
     * inactive.
     */
    private String leftSoftLabel, rightSoftLabel;
    /**
     * hideSoftKeys overrides showSoftKeys: the bar is drawn only when show is set and hide is not.
     */
    private boolean showSoftKeys;
    /**
     * -1 means no bar background is filled.
     */
    private int softKeyBarColor;
    /**
     * hasLeftLabel and hasRightLabel are set in drawSoftKeys each frame; keyPressed clears the one
     * it uses, so a soft key acts at most once per frame.
     */
    private boolean hideSoftKeys, hasLeftLabel, hasRightLabel;

    // Scratch
    private byte[] recordBuffer;
    /**
     * Next read or write index into recordBuffer; createBuffer, loadRecords and saveRecords reset
     * it to 0.
     */
    private int recordPos;

    // Bit reader
    private int dataLength;
    /**
     * Entry read by readBit, null after closeBits.
     */
    private byte[] bitData;
    /**
     * bitBuffer holds the unread bits of the current byte, lowest first, bitCount how many remain
     * and bitPos the next byte to load.
     */
    private int bitBuffer, bitCount, bitPos;

    // Tile map
    public int tileCountX, tileCountY, cellWidth, cellHeight, viewWidth, viewHeight;
    /**
     * Sprite whose frames are the tiles; its frame size gives cellWidth and cellHeight.
     */
    private SpriteFrame tileSprite;
    /**
     * One byte per cell, row by row, tileCountX cells per row.
     */
    private byte[] tileIndices;

    public BaseCanvas(CMIDlet midlet) {
        // false keeps game key events delivered to keyPressed and keyReleased.
        super(false);

        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Init layout
        clipRight = screenWidth;
        clipBottom = screenHeight;
        clipWidth = screenWidth;
        clipHeight = screenHeight;

        // Init resources
        initResources();

        // Init fonts
        initFonts();
        // Fonts must exist before initLayout, which measures font -2 for the soft key bar; -1 and
        // -2 fill font slots 0 and 1.
        prepare(-1);
        prepare(-2);

        // Init layout soft keys
        initLayout();

        // Init sounds
        initSounds();

        // Reset input state
        resetState();
    }

    /**
     * Replaces any running loop thread; the old loop sees thread changed and exits after its
     * current frame.
     */
    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stop() {
        // Clearing the reference is what ends run; the thread is not interrupted, so it may still
        // finish one frame and one wait of up to 92 ms.
        thread = null;
    }

    /**
     * Each frame aims at 92 ms; the remainder is waited out on this object. The loop ends after
     * the frame in progress once stop or a new start replaces thread.
     */
    public final void run() {
        long targetMs = 92L;
        Thread thisThread = Thread.currentThread();

        try {
            while (thisThread == thread) {
                long startTime = System.currentTimeMillis();
                paintFrame();
                long elapsed = System.currentTimeMillis() - startTime;

                // A frame taking 92 ms or more gets only a yield; a 30 ms frame waits 62 ms.
                if (elapsed < targetMs)
                    synchronized (this) {
                        // wait releases the monitor, so the synchronized start and stop can run
                        // meanwhile.
                        wait(targetMs - elapsed);
                    }
                else
                    Thread.yield();

            }

            return;
        } catch (InterruptedException e) {
            // An interrupt ends the loop the same way stop does.
            return;
        }
    }

    protected final void paintFrame() {
        graphics = getGraphics();
        // The clip is restored from the current viewport before anything draws.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Order matters: latchInput moves key events of the past frame into lastPressed and
        // prevAction before drawContent reads them, clearSoftKeys wipes the last labels so
        // drawContent can set new ones, drawSoftKeys draws them and arms the soft keys, and
        // processInput latches held keys after drawing.
        latchInput();
        clearSoftKeys();
        drawContent();
        drawSoftKeys();
        processInput();
        // Shows the off-screen buffer drawn in this frame.
        flushGraphics();

        frameCount++;
        graphics = null;
    }

    private final InputStream openResource(String s) {
        // The callers pass paths with a leading slash, which getResourceAsStream reads from the
        // root of the jar.
        return getClass().getResourceAsStream(s);
    }

    // --- Layout system ---

    public void setViewport(int x, int y, int w, int h) {
        // Stores the viewport and applies it as the clip at once; clipRight and clipBottom are
        // derived, so x 10 and w 100 give clipRight 110.
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void resetClip() {
        // Reapplies the stored viewport, replacing any clip set directly on graphics.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Called once per frame by paintFrame between clearing and drawing the soft keys; subclasses
     * draw here and may call setSoftKeys.
     */
    protected void drawContent() {
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    public void setFullScreen(boolean fullScreen) {
        // Size is read back after the mode change, since full screen can change the canvas size;
        // viewport width and height become the screen size while clipX and clipY stay as they
        // were.
        setFullScreenMode(fullScreen);
        screenWidth = getWidth();
        screenHeight = getHeight();
        softKeyY = screenHeight - getLineHeight(-2);
        clipRight = screenWidth;
        clipBottom = screenHeight;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    // --- Resource system ---

    private final byte[] loadBytes(String s) {
        // Measures the resource by skipping to its end, then reopens it and reads that many bytes.
        byte[] data = null;
        try {
            // skip to the end once to measure the resource length
            InputStream sizeStream = openResource(s);
            int i = (int) sizeStream.skip(2147483647L);
            sizeStream.close();
            InputStream inputstream = openResource(s);
            data = new byte[i];
            // read may fill only part of the array, so the loop keeps asking for the rest.
            for (int j = 0; j < i; ) {
                j += inputstream.read(data, j, i - j);
            }
            inputstream.close();
        } catch (IOException e) {
            // Errors are only printed; the caller gets null, or the array as far as it was filled.
            System.out.println(e);
        }
        return data;
    }

    /**
     * Returns null when the image cannot be read.
     */
    private final Image loadImage(String s, boolean opaque) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (IOException e) {
            System.out.println(e);
        }
        return image;
    }

    private final int readByte(int i) {
        // Unsigned byte at an absolute offset in resource.bin.
        return resourceData[i] & 0xff;
    }

    private final int readShort(int i) {
        // Little-endian unsigned 16-bit value, so bytes 0x34, 0x12 give 0x1234.
        return resourceData[i] & 0xff | (resourceData[i + 1] & 0xff) << 8;
    }

    // --- Resource manager ---

    private final void initResources() {
        // Caps the caches at 75 sprite entries and 6 atlas images.
        resourceData = loadBytes("/resource.bin");
        int spriteCount = 75;
        int imageCount = 6;
        if (spriteCount != 0) sprites = new SpriteFrame[spriteCount];
        if (imageCount != 0) {
            images = new Image[imageCount];
            imageRefCounts = new int[imageCount];
        }
    }

    public final void setPageBase(int base) {
        pageBase = base;
    }

    /**
     * Entry ids with bit 0x1000 set are relative to pageBase, so 0x1003 with pageBase 40 reads
     * entry 43. The table at the start of resource.bin holds 2-byte offsets, and entry i runs from
     * table[i] to table[i+1]. Its first byte is a flag byte kept in entryFlags for readString.
     */
    public final byte[] readEntry(int i) {
        if ((i & 0x1000) != 0) i += pageBase - 0x1000;
        int start = readShort(i * 2);
        int end = readShort((i + 1) * 2);
        int offset = start + 1;
        entryFlags = readByte(start);
        int len = end - offset;
        // Flag bit 1 marks an entry with no data; bit 0 means the data is in its own file instead
        // of resource.bin.
        if ((entryFlags & 2) != 0) return null;
        if ((entryFlags & 1) == 0) {
            byte[] data = new byte[len];
            for (int k = 0; k < len; k++)
                data[k] = resourceData[offset + k];
            return data;
        }
        // The file name spells the id as four octal digits, so entry 141 (octal 215) gives
        // /r0215.bin.
        return loadBytes("/r" + (i >> 9 & 7) + (i >> 6 & 7) + (i >> 3 & 7) + (i >> 0 & 7) + ".bin");
    }

    public final String readString(int i) {
        byte[] data = readEntry(i);
        if (data == null) return null;
        String result = null;
        // This relies on entryFlags still holding the flags from the readEntry call above. Bit 2
        // means UTF-16 little-endian pairs, and an odd trailing byte is dropped. Bit 3 without bit
        // 2 yields null.
        if ((entryFlags & 4) != 0) {
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k + 1 < data.length; k += 2) {
                // Bytes are lifted to 0..255 before combining, so 0x41, 0x00 becomes 'A'.
                int lo = data[k]     < 0 ? data[k]     + 256 : data[k];
                int hi = data[k + 1] < 0 ? data[k + 1] + 256 : data[k + 1];
                sb.append((char)(hi << 8 | lo));
            }
            result = sb.toString();
        } else if ((entryFlags & 8) == 0) {
            // Otherwise the bytes are decoded with the platform default encoding.
            result = new String(data);
        }
        return result;
    }

    /**
     * Builds and caches the SpriteFrame on first request. Bit 7 of the flag byte makes the entry
     * an alias holding another id (0xffff meaning none); the target is cached under its own id and
     * the alias id stays empty.
     */
    public final SpriteFrame getSprite(int i) {
        if ((i & 0x1000) != 0) i += pageBase - 0x1000;
        if (sprites[i] == null) {
            int pos = readShort(i * 2);
            readShort((i + 1) * 2);
            int flags = readByte(pos++);
            if (flags >> 7 != 0) {
                int alias = readShort(pos);
                if (alias == 0xffff) return null;
                return getSprite(alias);
            }
            Image image = null;
            // Column and row bytes follow the flag byte and are passed to SpriteFrame.
            int cols = readByte(pos++);
            int rows = readByte(pos++);
            boolean mirror = (flags >> 0 & 1) != 0;
            boolean hasAlpha = (flags >> 1 & 1) != 0;
            int flipMode = flags >> 2 & 3;
            // The remaining flag bits are: 0 mirror, 1 alpha, 2-3 flip mode, 6 packed into a shared
            // atlas "/cNNNN.png" at the offsets read below.
            boolean inAtlas = (flags >> 6 & 1) != 0;
            boolean opaque = !hasAlpha;
            int imgIndex = -1;
            int offsetX = 0, offsetY = 0, imgW = 0, imgH = 0;
            // A standalone sprite loads /rNNNN.png named from its id like readEntry's files, owns
            // that image and is not counted in imageRefCounts.
            if (!inAtlas) {
                String imgName = "/r" + (i >> 9 & 7) + (i >> 6 & 7) + (i >> 3 & 7) + (i >> 0 & 7) + ".png";
                image = loadImage(imgName, opaque);
                imgW = image.getWidth();
                imgH = image.getHeight();
                sprites[i] = new SpriteFrame(this, imgW, imgH, cols, rows, flipMode, image, 0, 0, opaque, i, -1, mirror);
            } else {
                // Atlas sprites store the atlas index, then four little-endian shorts: x and y of
                // the region in the atlas, then its width and height.
                imgIndex = readByte(pos++);
                offsetX = readShort(pos); pos += 2;
                offsetY = readShort(pos); pos += 2;
                imgW = readShort(pos); pos += 2;
                imgH = readShort(pos); pos += 2;
                image = images[imgIndex];
                // The atlas is loaded only for its first user; later sprites reuse the cached
                // image.
                if (image == null) {
                    String imgName = "/c" + (imgIndex >> 9 & 7) + (imgIndex >> 6 & 7) + (imgIndex >> 3 & 7) + (imgIndex >> 0 & 7) + ".png";
                    image = loadImage(imgName, opaque);
                }
                sprites[i] = new SpriteFrame(this, imgW, imgH, cols, rows, flipMode, image, offsetX, offsetY, opaque, i, imgIndex, mirror);
                images[imgIndex] = image;
                // Each cached atlas sprite adds one reference, taken back by freeSprite.
                imageRefCounts[imgIndex]++;
            }
        }
        return sprites[i];
    }

    /**
     * Takes an index as stored in SpriteFrame.index, without bit 0x1000. The atlas image is
     * dropped only when no cached sprite uses it. Returns null so callers can clear a field in the
     * same statement.
     */
    public final SpriteFrame freeSprite(int i) {
        if (sprites[i] != null) {
            // sharedImage is -1 when the sprite has its own image.
            int sharedImage = sprites[i].sharedImage;
            // The zero check keeps a count from going below zero.
            if (sharedImage != -1 && imageRefCounts[sharedImage] != 0) {
                imageRefCounts[sharedImage]--;
                if (imageRefCounts[sharedImage] == 0) images[sharedImage] = null;
            }
            sprites[i] = null;
        }
        return null;
    }

    public final SpriteFrame releaseSprite(SpriteFrame sprite) {
        // Uses the id the sprite was cached under.
        if (sprite != null) freeSprite(sprite.index);
        return null;
    }

    public final void freeAllSprites() {
        for (int i = 0; i < sprites.length; i++) freeSprite(i);
    }

    // --- Font system ---

    public final void initFonts() {
        // Two font slots for ids -1 and -2; iconSprites starts with length 0.
        fonts = new Font[2];
        fontColors = new int[2];
        iconSprites = new SpriteFrame[0];
    }

    /**
     * Negative ids fill a font slot from GameMenuCanvas after setMenuStyle selects that style;
     * non-negative ids load the bitmap font sprite whose id getStyleValue returns. Once a slot is
     * set, further calls change nothing.
     */
    public final void prepare(int i) {
        if (i < 0) {
            if (fonts[-i - 1] == null) {
                GameMenuCanvas.setMenuStyle(i);
                fonts[-i - 1] = GameMenuCanvas.menuFont;
                fontColors[-i - 1] = GameMenuCanvas.menuColor;
            }
        } else if (iconSprites[i] == null) {
            iconSprites[i] = getSprite(GameMenuCanvas.getStyleValue(i));
        }
    }

    public final int measureText(int font, String text) {
        // Fonts from GameMenuCanvas measure the text themselves; bitmap fonts advance frame width
        // plus 1 per character, so 5 characters of a 7-pixel frame give 40.
        return font < 0
            ? fonts[-font - 1].stringWidth(text)
            : text.length() * (iconSprites[font].frameWidth + 1);
    }

    public final int getLineHeight(int font) {
        // Bitmap font lines are the frame height plus one pixel of spacing.
        return font < 0 ? fonts[-font - 1].getHeight() : iconSprites[font].frameHeight + 1;
    }

    public final void drawText(String text, int x, int y, int anchor, int font) {
        drawChars(text.toCharArray(), x, y, anchor, font);
    }

    /**
     * Bitmap fonts draw one frame per character, advancing frame width plus 1 and ignoring anchor;
     * negative ids draw with the slot's font and color.
     */
    public final void drawChars(char[] chars, int x, int y, int anchor, int font) {
        if (font >= 0) {
            int step = iconSprites[font].frameWidth + 1;
            for (int k = 0; k < chars.length; k++) {
                // setStyleValue is expected to leave the arguments for draw in
                // GameMenuCanvas.scratchValue and scratchIndex.
                GameMenuCanvas.setStyleValue(chars[k], font);
                iconSprites[font].draw(x, y, GameMenuCanvas.scratchValue, GameMenuCanvas.scratchIndex);
                x += step;
            }
            return;
        }
        // Restores the viewport clip in case earlier drawing changed it.
        resetClip();
        graphics.setColor(fontColors[-font - 1]);
        graphics.setFont(fonts[-font - 1]);
        graphics.drawChars(chars, 0, chars.length, x, y, anchor);
    }

    // --- Sound system ---

    private final void initSounds() {
        // Sound is on from the start; vibration stays off until a caller sets vibrationEnabled.
        soundEnabled = true;
        currentSound = -1;
        int snd_count = 11; // entries 141..151

        players = new Player[snd_count];
        for (int i = 0; i < snd_count; i++)
        {
            System.out.println("create sound: " + i);
            createSound(i);
        }
    }

    /**
     * Creates the player of slot i from entry 141 + i. The runtime closes a MIDI player at the end
     * of its media, so playSound creates a closed one again.
     */
    private final void createSound(int i) {
        byte[] data = readEntry(141 + i);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            players[i] = Manager.createPlayer(bais, "audio/midi");
            // A loop count of 1 plays the MIDI once.
            players[i].setLoopCount(1);
            bais.close();
        } catch (MediaException e) {
            // At startup a failed slot stays null, and playSound then ignores it.
            System.out.println("sound error - MediaException");
        } catch (IOException e) {
            System.out.println("sound error - IOException");
        }
    }

    /**
     * Takes a resource id, not a slot; ids outside 141..151 and disabled sound report false.
     */
    public boolean isSoundPlaying(int i) {
        if (!soundEnabled || players == null) return false;
        if (i >= 141 && i < 141 + 11)
        {
            if (players[i - 141] != null && players[i - 141].getState() == Player.STARTED) return true;
        }
        return false;
    }

    /**
     * Takes a resource id. A sound starts when no slot is tracked, when the tracked slot is asked
     * again, or when the tracked slot has left STARTED; otherwise the request is dropped.
     */
    public final void playSound(int i) {
        if (!soundEnabled || players == null) return;
        if (i < 141 || i >= 141 + 11) return;
        if (players[i - 141] == null) return;

        // A closed player is rebuilt from its entry before starting.
        if (players[i - 141].getState() == Player.CLOSED) createSound(i - 141);
        try {
            if (currentSound == -1 || currentSound == i - 141)
            {
                players[i - 141].start();
                // currentSound follows the state after start, so a player that did not reach
                // STARTED is not tracked.
                int state = players[i - 141].getState();
                if (state == Player.STARTED) {
                    currentSound = i - 141;
                }
                else {
                    currentSound = -1;
                }
            }
            else {
                if (players[currentSound].getState() != Player.STARTED || currentSound == i - 141 ) {
                    // A sound still playing blocks the new one.
                    if (players[currentSound].getState() != Player.STARTED) {
                        players[i - 141].start();
                        int state = players[i - 141].getState();
                        if (state == Player.STARTED) {
                            currentSound = i - 141;
                        }
                        else {
                            currentSound = -1;
                        }
                    }
                }
            }
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Takes a resource id; any exception from stop, a null slot included, is swallowed.
     * currentSound is kept, and playSound later sees the stopped state and lets another sound
     * start.
     */
    public final void stopSound(int i) {
        if (!soundEnabled || players == null) return;
        if (i < 141 || i >= 141 + 11) return;

        try {
            players[i - 141].stop();
        } catch(Exception e) {
            ;
        }
    }

    public final void stopVibrate() {
        // vibrate(0) cancels a running vibration.
        if (vibrationEnabled)
            Display.getDisplay(midlet).vibrate(0);
    }

    public final void vibrate(int duration) {
        if (vibrationEnabled)
            Display.getDisplay(midlet).vibrate(duration);
    }

    // --- Input system ---

    private final void latchInput() {
        // Moves the key events of the past frame into lastPressed and prevAction and clears them,
        // so each is seen in one frame only; if several keys arrived, only the last survives.
        lastPressed = lastKey;
        lastKey = 0;
        prevAction = actionCode;
        actionCode = 0;
        inputLatched = false;
    }

    private final void processInput() {
        // Makes sure held keys are latched once per frame even when drawContent never called
        // takeKeys.
        takeKeys();
    }

    /**
     * Number keys are matched by key code first, and only other keys fall back to game actions, so
     * keypad 2 and a joystick up both give action 1 and bit 1. Action codes: 1 up, 2 down, 3 left,
     * 4 right, 5 fire, 6 to 9 game A to D, 10 and 11 left and right soft key.
     */
    protected final void keyPressed(int key) {
        boolean redirected = true;
        lastKey = key;
        currentKey = key;

        switch (key) {
            case Canvas.KEY_NUM2: actionCode = 1; keyState |= 1; break;
            case Canvas.KEY_NUM6: actionCode = 4; keyState |= 8; break;
            case Canvas.KEY_NUM8: actionCode = 2; keyState |= 2; break;
            case Canvas.KEY_NUM4: actionCode = 3; keyState |= 4; break;
            case Canvas.KEY_NUM5: actionCode = 5; keyState |= 16; break;
            case Canvas.KEY_NUM1: keyState |= 32; break;
            case Canvas.KEY_NUM7: keyState |= 64; break;
            case Canvas.KEY_NUM3: keyState |= 128; break;
            case Canvas.KEY_NUM9: keyState |= 256; break;
            // soft keys only react while their label is shown
            case -6: if (hasLeftLabel) { actionCode = 10; hasLeftLabel = false; } break;
            case -7: if (hasRightLabel) { actionCode = 11; hasRightLabel = false; } break;
            default: redirected = false; break;
        }

        if (!redirected) {
            switch (getGameAction(key)) {
                case Canvas.UP: actionCode = 1; keyState |= 1; break;
                case Canvas.RIGHT: actionCode = 4; keyState |= 8; break;
                case Canvas.DOWN: actionCode = 2; keyState |= 2; break;
                case Canvas.LEFT: actionCode = 3; keyState |= 4; break;
                case Canvas.FIRE: actionCode = 5; keyState |= 16; break;
                case Canvas.GAME_A: actionCode = 6; break;
                case Canvas.GAME_B: actionCode = 7; break;
                case Canvas.GAME_C: actionCode = 8; break;
                case Canvas.GAME_D: actionCode = 9; break;
            }
        }

        // heldKeys keeps every bit pressed since the last takeKeys, so a tap shorter than a frame
        // is still reported once.
        heldKeys |= keyState;
        currentAction = actionCode;
    }

    protected final void keyReleased(int key) {
        boolean redirected = true;
        // Any release clears currentKey and currentAction, even while another key is still held.
        currentKey = 0;
        currentAction = 0;

        switch (key) {
            case Canvas.KEY_NUM2: keyState &= ~1; break;
            case Canvas.KEY_NUM6: keyState &= ~8; break;
            case Canvas.KEY_NUM8: keyState &= ~2; break;
            case Canvas.KEY_NUM4: keyState &= ~4; break;
            case Canvas.KEY_NUM5: keyState &= ~16; break;
            case Canvas.KEY_NUM1: keyState &= ~32; break;
            case Canvas.KEY_NUM7: keyState &= ~64; break;
            case Canvas.KEY_NUM3: keyState &= ~128; break;
            case Canvas.KEY_NUM9: keyState &= ~256; break;
            default: redirected = false; break;
        }

        // Game A to D set no bits, so their release needs no handling.
        if (!redirected) {
            switch (getGameAction(key)) {
                case Canvas.UP: keyState &= ~1; break;
                case Canvas.RIGHT: keyState &= ~8; break;
                case Canvas.DOWN: keyState &= ~2; break;
                case Canvas.LEFT: keyState &= ~4; break;
                case Canvas.FIRE: keyState &= ~16; break;
            }
        }
    }

    public void clearKeys() {
        // Clears only the live bits; the next takeKeys can still return keys pressed before this
        // call.
        keyState = 0;
    }

    protected void pointerReleased(int x, int y) {
    }

    public final void resetState() {
        // Action codes are not touched here.
        lastPressed = currentKey = heldKeys = lastKey = keyState = 0;
        inputLatched = false;
        prevKeys = 0;
    }

    /**
     * Returns the bits held or pressed up to the previous latch and starts collecting anew from
     * the live bits; only the first call in a frame latches. A tap of 2 released before the latch
     * still returns 1 once, though keyState is already 0.
     */
    public final int takeKeys() {
        if (!inputLatched) {
            prevKeys = heldKeys;
            heldKeys = keyState;
            inputLatched = true;
        }
        return prevKeys;
    }

    // --- Layout init ---

    private final void initLayout() {
        layoutSoftKeys();
    }

    // --- Soft keys ---

    private final void layoutSoftKeys() {
        softKeyY = screenHeight - getLineHeight(-2);
    }

    /**
     * Must be called from drawContent in each frame the labels should show, since paintFrame
     * clears them before drawContent.
     */
    public final void setSoftKeys(String leftLabel, String rightLabel, boolean visible, int barColor, boolean fullscreenFlag) {
        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
        showSoftKeys = visible;
        softKeyBarColor = barColor;
        hideSoftKeys = fullscreenFlag;
    }

    private final void clearSoftKeys() {
        // Also resets the screen size and the viewport width and height for the new frame.
        setFullScreen(true);
        leftSoftLabel = null;
        rightSoftLabel = null;
        showSoftKeys = false;
        softKeyBarColor = -1;
        hideSoftKeys = false;
    }

    private final void drawSoftKeys() {
        // Called again so the bar follows the current screen size; this also resets the viewport
        // width and height set in drawContent.
        setFullScreen(true);
        hasLeftLabel = leftSoftLabel != null;
        hasRightLabel = rightSoftLabel != null;

        if (showSoftKeys && !hideSoftKeys) {
            // The viewport is saved and restored around the bar, which is drawn over the whole
            // screen.
            int oldClipX = clipX;
            int oldClipY = clipY;
            int oldClipW = clipWidth;
            int oldClipH = clipHeight;

            setViewport(0, 0, screenWidth, screenHeight);

            if (softKeyBarColor != -1) {
                graphics.setColor(softKeyBarColor);
                graphics.fillRect(0, softKeyY, screenWidth, screenHeight - softKeyY);
            }

            int paddingX = 1;
            // Screens shorter than 80 pixels drop the 1-pixel gap below the labels.
            int bottomOffset = (screenHeight >= 80) ? 1 : 0;

            if (leftSoftLabel != null) {
                // Anchor 20 is TOP|LEFT; with a 14-pixel font on a 320-pixel screen the labels sit
                // at y 320 - 13 - 1 = 306.
                drawText(leftSoftLabel, 0 + paddingX, screenHeight - (getLineHeight(-2) - 1) - bottomOffset, 20, -2);
            }
            if (rightSoftLabel != null) {
                // The right label is right-aligned by measuring it, with the same 1-pixel padding.
                int rightX = screenWidth - measureText(-2, rightSoftLabel) - paddingX;
                drawText(rightSoftLabel, rightX, screenHeight - (getLineHeight(-2) - 1) - bottomOffset, 20, -2);
            }

            setViewport(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    // --- Scratch buffer ---

    public final void writeByte(int value) {
        // Writes at recordPos; after createBuffer the buffer holds 64 bytes.
        recordBuffer[recordPos++] = (byte)value;
    }

    public final void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    /**
     * Returns 0..255.
     */
    public final int readUnsignedByte() {
        byte raw = recordBuffer[recordPos++];
        return raw >= 0 ? raw : raw + 256;
    }

    public final boolean readBoolean() {
        // Only the value 1 is true, matching writeBoolean.
        return readUnsignedByte() == 1;
    }

    /**
     * Returns the id of the first record the enumeration yields, or -1 if it fails; on an empty
     * store nextRecordId throws and -1 is returned.
     */
    private final int firstRecordId(RecordStore store) {
        RecordEnumeration records = null;
        try {
            records = store.enumerateRecords(null, null, false);
            int id = records.nextRecordId();
            records.destroy();
            return id;
        } catch (RecordStoreException e) {
            records.destroy();
        }
        return -1;
    }

    /**
     * Reads the first record of storeName into recordBuffer for the read methods; returns false
     * when the store does not exist or reading fails, leaving the buffer unchanged.
     */
    public final boolean loadRecords(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                recordBuffer = store.getRecord(firstRecordId(store));
            } finally {
                // The store is closed even when the read fails.
                store.closeRecordStore();
            }
            recordPos = 0;
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void discardBuffer() {
        recordBuffer = null;
        recordPos = 0;
    }

    public final void createBuffer() {
        // Fixed 64-byte capacity for writeByte.
        recordBuffer = new byte[0x40];
        recordPos = 0;
    }

    /**
     * Writes the first recordPos bytes as the store's first record, adding it on the first save
     * and overwriting it later; the buffer is released whether or not saving works.
     */
    public final void saveRecords(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0)
                    store.addRecord(recordBuffer, 0, recordPos);
                else
                    store.setRecord(firstRecordId(store), recordBuffer, 0, recordPos);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        recordBuffer = null;
        recordPos = 0;
    }

    // --- Drawing utilities ---

    public final void drawAligned(SpriteFrame sprite, int anchor, int frameIndex, boolean hCentered, int hOffset, boolean vCentered, int vOffset) {
        // On a centered axis, offset 0 centers the sprite in the viewport and a non-zero offset is
        // taken as its center point: a 20-wide sprite in a viewport from 0 to 128 goes to x 54,
        // and with hOffset 100 to x 90.
        if (hCentered) {
            if (hOffset == 0)
                hOffset = clipX + (clipRight - clipX - sprite.frameWidth) / 2;
            else
                hOffset -= sprite.frameWidth / 2;
        }
        if (vCentered) {
            if (vOffset == 0)
                vOffset = clipY + (clipBottom - clipY - sprite.frameHeight) / 2;
            else
                vOffset -= sprite.frameHeight / 2;
        }
        sprite.draw(hOffset, vOffset, anchor, frameIndex);
    }

    /**
     * Splits an entry into lines at newline bytes and replaces each '%' with the next element of
     * params, so "Hi %\nBye" with {"7"} gives "Hi 7" and "Bye".
     */
    public final String[] loadTextLines(int resIndex, String[] params) {
        byte[] data = readEntry(resIndex);

        int lineCount = 0;
        for (int k = 0; k < data.length; k++)
            if (data[k] == '\n') lineCount++;
        // The text has one more line than newlines.
        lineCount++;

        String[] lines = new String[lineCount];
        StringBuffer sb = new StringBuffer();
        int lineIndex = 0;
        int paramIndex = 0;

        for (int k = 0; k < data.length + 1; k++) {
            // Index data.length stands for a final newline that closes the last line.
            int ch = k < data.length ? data[k] : '\n';
            ch = ch < 0 ? ch + 256 : ch;

            // Bytes 32 to 255 become chars directly; lower control bytes, the newline included,
            // are not appended.
            if (ch >= 32 && ch <= 256) {
                if (ch == '%')
                    sb.append(params[paramIndex++]);
                else
                    sb.append((char)ch);
            }

            if (ch == '\n') {
                lines[lineIndex] = new String(sb);
                sb.setLength(0);
                lineIndex++;
            }
        }

        return lines;
    }

    // --- Bit reader ---

    public void openBits(int resIndex) {
        // Starts at the first byte of the entry with no buffered bits.
        bitBuffer = bitCount = 0;
        bitData = readEntry(resIndex);
        bitPos = 0;
        dataLength = bitData.length;
    }

    public void closeBits() {
        bitData = null;
    }

    public int readBit() {
        if (bitCount == 0) {
            // Bytes are read lowest bit first; the byte is sign-extended, but with eight bits per
            // byte only its own bits are returned.
            bitBuffer = bitData[bitPos++];
            bitCount = 8;
        }
        int bit = bitBuffer & 1;
        bitBuffer >>= 1;
        bitCount--;
        return bit;
    }

    /**
     * Assembles bits least significant first, so bits 1, 0, 1 read in that order give 5.
     */
    public int readBits(int numBits) {
        int result = 0;
        for (int k = 0; k < numBits; k++)
            result |= readBit() << k;
        return result;
    }

    public int readSignedBits(int numBits) {
        int result = 0;
        for (int k = 0; k < numBits; k++)
            result |= readBit() << k;
        // Sign-extends from the top bit read, so the 4-bit value 14 (1110) becomes -2.
        if (result >> numBits - 1 == 1)
            result |= -1 << numBits;
        return result;
    }

    // --- Tile map ---

    public void loadTileMap(int resIndex, int spriteId, int viewW, int viewH) {
        // The bit stream starts with width and height in tiles, bits per tile index and bits per
        // run length, 8 bits each, then a 16-bit field; cells follow row by row. An index of all
        // ones starts a run: runBits bits give the length minus 3, then the repeated index
        // follows.
        viewWidth = viewW;
        viewHeight = viewH;
        tileSprite = getSprite(spriteId);
        openBits(resIndex);
        cellWidth = tileSprite.frameWidth;
        cellHeight = tileSprite.frameHeight;
        tileCountX = readBits(8);
        tileCountY = readBits(8);
        int indexBits = readBits(8);
        int runBits = readBits(8);
        // With indexBits 4 the marker is 15, so index 15 cannot stand as a single tile.
        int runMarker = (1 << indexBits) - 1;
        tileIndices = new byte[tileCountX * tileCountY];
        int outPos = 0;
        int runRemaining = 0;
        int runValue = 0;
        // skip an unused 16-bit header field
        readBits(16);

        for (int row = 0; row < tileCountY; row++) {
            for (int col = 0; col < tileCountX; col++) {
                if (runRemaining == 0) {
                    runValue = readBits(indexBits);
                    if (runValue == runMarker) {
                        // A run fills at least 3 cells and the current cell is its first, hence
                        // the decrement; a stored 2 gives 5 cells.
                        runRemaining = readBits(runBits) + 3;
                        runValue = readBits(indexBits);
                        runRemaining--;
                    }
                } else {
                    runRemaining--;
                }
                tileIndices[outPos++] = (byte)runValue;
            }
        }

        closeBits();
    }

    public void unloadTileMap() {
        // releaseSprite returns null, so the field is cleared in the same step.
        tileSprite = releaseSprite(tileSprite);
        tileIndices = null;
    }

    /**
     * Draws only the cells overlapping a viewWidth by viewHeight view at the scroll position,
     * clamped to the map; cell (col, row) appears at col * cellWidth - scrollX, row * cellHeight -
     * scrollY.
     */
    public void drawTiles(int scrollX, int scrollY) {
        int viewL = scrollX;
        int viewT = scrollY;
        int viewR = scrollX + viewWidth - 1;
        int viewB = scrollY + viewHeight - 1;
        int startCol, endCol, startRow, endRow;

        // 16-pixel cells use shifts instead of division.
        if (cellWidth == 16) {
            startCol = viewL >> 4;
            endCol = viewR >> 4;
        } else {
            startCol = viewL / cellWidth;
            endCol = viewR / cellWidth;
        }
        if (cellHeight == 16) {
            startRow = viewT >> 4;
            endRow = viewB >> 4;
        } else {
            startRow = viewT / cellHeight;
            endRow = viewB / cellHeight;
        }

        startCol = startCol < 0 ? 0 : startCol;
        startRow = startRow < 0 ? 0 : startRow;
        endCol = endCol >= tileCountX ? tileCountX - 1 : endCol;
        endRow = endRow >= tileCountY ? tileCountY - 1 : endRow;

        int drawY = startRow * cellHeight - scrollY;
        int frameStep = 0;

        // A single-column tile sprite is drawn straight from its image: tile n sits n * 16 pixels
        // down a vertical strip, and the clip shows one row of cells at a time, so tile 3 is drawn
        // 48 pixels above its cell.
        if (tileSprite.columns == 1) {
            Image tileImage = tileSprite.image;
            // The first clip reaches from the top of the screen to the bottom of the first row.
            setViewport(0, 0, screenWidth, drawY + cellHeight);

            for (int row = startRow; row <= endRow; row++) {
                int idx = row * tileCountX + startCol;
                int drawX = startCol * cellWidth - scrollX;
                for (int col = startCol; col <= endCol;) {
                    frameStep = tileIndices[idx++] << 4;
                    graphics.drawImage(tileImage, drawX, drawY - frameStep, 0);
                    col++;
                    drawX += cellWidth;
                }
                drawY += cellHeight;
                // Later rows are clipped to one cell height, cut at viewHeight for the last.
                if (drawY + cellHeight < viewHeight)
                    setViewport(0, drawY, screenWidth, cellHeight);
                else
                    setViewport(0, drawY, screenWidth, viewHeight - drawY);
            }

            // Leaves a full-screen viewport, replacing the one in place before drawTiles.
            setViewport(0, 0, screenWidth, screenHeight);
        }
        else {
            // Otherwise each tile byte is split for draw into tile >> 2 and its low two bits.
            int shiftBits = 2;
            int maskBits = 3;

            for (int row = startRow; row <= endRow; row++) {
                int idx = row * tileCountX + startCol;
                int drawX = startCol * cellWidth - scrollX;
                for (int col = startCol; col <= endCol;) {
                    byte tile = tileIndices[idx++];
                    tileSprite.draw(drawX, drawY, tile >> shiftBits, tile & maskBits);
                    col++;
                    drawX += cellWidth;
                }
                drawY += cellHeight;
            }
        }
    }

    // --- Utility methods ---

    public void drawString(String s, int x, int y, Graphics g, int color) {
        // Draws on the given Graphics with a full-screen clip, so it does not depend on the
        // graphics field; the clip is left at full screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int scaleX(int baseSize) {
        // Scales a size laid out for a 128-pixel width with 4 fraction bits and rounding: width
        // 176 and size 10 give ((2816 / 128) * 10 + 8) >> 4 = 228 >> 4 = 14.
        return ((screenWidth << 4) / 128 * baseSize + 8) >> 4;
    }

    public int scaleY(int baseSize) {
        // Same scaling against a 128-pixel height.
        return ((screenHeight << 4) / 128 * baseSize + 8) >> 4;
    }
}
