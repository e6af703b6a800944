/*
 * Runs the whole game on one canvas: a thread loop drives a screen state machine of splash (1),
 * menu (2), race (3), an unplaced finish (4) and a win results screen (5), all sharing static
 * fields. Each state has an enter step run by runTransition, a per-frame update returning the next
 * state id, a draw routine chosen in paint, and a release step run by leaveState. run measures a
 * clamped frame delta, calls updateGame, then repaints and waits for the paint to finish, so
 * updates and drawing never overlap. Key events only set held flags, which are cleared after each
 * menu update and after every transition. Music playback, a recolorable bitmap font, translucent
 * fills and the race HUD are handled here too.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance is built; the constructor stores it in instance, which the static methods use to
 * repaint, to register as the music listener and to load resources.
 */
public final class RaceCanvas extends GameCanvas implements Runnable, PlayerListener {

    // ========================= APP INSTANCE STATE =============================
    public static XtremeIgnition midlet;
    public static RaceCanvas instance;
    /**
     * The loop in run continues while this is non-null; stopGame sets it to null, after which run
     * finishes its current frame and calls destroyApp.
     */
    public static Thread gameThread;
    // Key states
    
    public static boolean upHeld;
    /**
     * Key 8 sets this together with key8Held, and the DOWN game action sets it alone.
     */
    public static boolean downHeld;
    
    public static boolean leftHeld;
    public static boolean rightHeld;
    
    /**
     * Raw code -7, key 5 and the FIRE game action each set both fire flags, so the two differ only
     * after code clears one of them, as updateRace clears fireAltHeld and setupRace clears
     * fireHeld.
     */
    public static boolean fireHeld;
    public static boolean fireAltHeld;
    /**
     * Set only by raw key code -6; menu pages treat it as back, and the race uses it to open and
     * close the quit question.
     */
    public static boolean softKeyRightHeld;
    /**
     * Set by the raw value 1, not by the character code of key 1, which setKeyState ignores;
     * navigateMenu counts it as previous, as key6Held counts as next.
     */
    public static boolean key1Held;
    public static boolean key6Held;
    /**
     * Each press toggles the race intro panel in updateRace, which clears it at once.
     */
    public static boolean hashHeld;
    /**
     * Key 2 sets this together with upHeld, so it always moves a menu cursor the same way as up.
     */
    public static boolean key2Held;
    public static boolean key8Held;
    
    // Loop state and frame timing
    public static long lastFrameTime = 0;
    /**
     * Time spent in the current screen state, in 1/1024 s, added from frameDelta by updateGame and
     * reset to 0 by runTransition, by menu page changes and by the race when it finishes.
     */
    public static long stateTime;
    /**
     * Elapsed frame time in 1/1024 s, clamped by run to 32..127, so one update never advances less
     * than about 31 ms or more than about 124 ms of game time.
     */
    public static int frameDelta;
    /**
     * Race clock in 1/1024 s, printed by formatTime as the race time. setupRace starts it at
     * -4096. Negative values are the start countdown, which updateCountdown splits into 1024-unit
     * stages, and the lights stay on screen until it reaches 1024.
     */
    public static int raceTime;
    /**
     * Device screen size, set from the canvas size in the constructor and again whenever the size
     * changes.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Play area, at most 176 by 208 and centered on the screen by setClipSize; the draw routines
     * position everything against it rather than against the screen.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Middle of the play area in screen coordinates, used to center text, panels and sprites.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Has two uses: in the menu it keeps the title logo covering the list until it has slid apart,
     * and in the race it shows the quit question and freezes every update.
     */
    public static boolean overlayOpen;
    /**
     * In the menu it holds the logo still for its first seconds; in the race it shows the track
     * intro panel, and updateRace returns at once while it is set.
     */
    public static boolean showingIntro;
    /**
     * Set when the canvas is hidden; updateGame then skips whole frames until fire is held.
     */
    public static boolean hidden;
    /**
     * 0 draws the current state, 1 paints the loading screen before a state's enter step, 2 paints
     * a black screen after it; paint switches on this value.
     */
    public static byte transitionState;
    /**
     * Makes the next paint fill the whole screen white first, so areas outside the play area are
     * redrawn after the canvas was hidden or shown.
     */
    public static boolean repaintAll = false;
    public static String versionText;
    /**
     * Set only by setSoftKeyLit and read by drawSoftKeys to pick which of the three glyphs to
     * draw.
     */
    public static boolean leftKeyLit;
    public static boolean centerKeyLit;
    public static boolean rightKeyLit;
    /**
     * Chooses which bottom corner each soft-key glyph goes to in drawSoftKeys; the constructor
     * sets it false.
     */
    public static boolean softKeysMirrored;
    /**
     * When false the music row in the options is drawn grey and updateMenu does not change the
     * level; the constructor sets it true.
     */
    public static boolean musicChoiceEnabled;
    public static boolean vibrationChoiceEnabled;
    /**
     * Read by vibrate, flipped on the options page and stored under optVibration, from which the
     * constructor loads it.
     */
    public static boolean vibrationOn;
    
    /**
     * Index into volumeLabels; 0 means music is off, and playMusic sets the player volume to
     * musicLevel * 25, so level 2 gives 50.
     */
    public static byte musicLevel;
    public static Image softKeysImage;
    
    // Music / audio state
    public static Player musicPlayer;
    /**
     * Read by playerUpdate at end of media to decide between restarting the track and releasing
     * the player.
     */
    public static boolean loopMusic;

    // Reusable scratch sprite used for translucent fills
    public static Sprite fillTile = new Sprite(32, 32);
    
    // Race Help Text Buffers
	public static String[] helpGeneralText;
    public static String[] helpArcText;
    public static String[] helpTatText;
    public static String[] creditsText;
    /**
     * Shown by the results screen once its phase counter menuCursor reaches 2.
     */
    public static String[] endingText;
   
    // ========================= MENU & UI STATE ================================
    
    // Screen state machine and timing
    public static byte screenState;
    /**
     * State id returned by the current state's update this frame; 0 means the state stays.
     */
    public static byte nextState;
    /**
     * 0 means the current state has not been entered yet; updateGame then runs its transition and
     * sets it to 1 before any update runs.
     */
    public static byte stateStep;

    // Race
    public static Track raceTrack;
    /**
     * Built by setupRace for the chosen car and track, and dropped by releaseRaceAssets.
     */
    public static RacePhysics playerCar;
    /**
     * Built by setupRace with two racers and updated each race frame after the player physics.
     */
    public static Racer[] opponents;
    public static Image splashImage;

    /**
     * Set once the splash is released; from then on the loading screen draws only its text, not
     * the splash image.
     */
    public static boolean splashDone = false;
    /**
     * Indexed [car type][scale]: slot 0 holds the loaded body sprite and slots 1 to 5 come from
     * Sprite.createScaledCopies.
     */
    public static Sprite[][] carSprites;
    public static Sprite[][] flameSprites;
    public static Sprite[] shadowSprites;
    public static Sprite[] explosionSprites;
    /**
     * Indexed [item column][scale]; each column is one sixth of the item sheet with its own scaled
     * copies.
     */
    public static Sprite[][] itemSprites;
    /**
     * Index of the record-table row that the last race went into. 3 means none, because the table
     * shows at most rows 0 to 2.
     */
    public static byte recordRow;
    /**
     * Selects the menu page: 0 title, 1 mode list, 2 options, 3 help list, 4 credits, 5 quit
     * question, 6 to 8 help texts, 9 track select, 10 car select, 11 language list.
     */
    public static byte menuPage;
    /**
     * Selected row on the current page; the results screen reuses it as a phase: 0 shows the
     * result, 1 shows the result then the ending, 2 scrolls the ending.
     */
    public static byte menuCursor;
    /**
     * Cursor of the page most recently left, restored by some back actions; the options page also
     * uses it as scratch for the new music level.
     */
    public static byte lastCursor;

    /**
     * Horizontal offset of the track-select tile strip in 1/256 px, kept within four tile widths.
     */
    public static int tileScroll;
    /**
     * Shared offset: scrolling text position and the car bob in 1/256 px, and on the title page
     * the logo slide in whole pixels.
     */
    public static int textScrollY;
    /**
     * Scroll speed in pixels per second: each frame adds (scrollSpeed << 8) * frameDelta >> 10 in
     * 1/256 px.
     */
    public static int scrollSpeed;
    /**
     * Direction of the car bob on the car-select page, flipped at each end of its range.
     */
    public static boolean scrollReverse;
    /**
     * True from enterSplash until releaseMenu, so only the first menu visit loads the logo sprite
     * and runs its intro.
     */
    public static boolean splashShown;
    
    // Timed effects
    public static int flashTimer;
    /**
     * Length of the running timed effect in 1/1024 s; 0 means none is running, which lets
     * setFlashEffect start a new one.
     */
    public static int flashDuration;
    /**
     * Picks the effect: 0 to 3 are start-light stages, 4 and 6 to 9 choose race messages, and -1
     * marks an expired effect that draws nothing.
     */
    public static int flashKind;
    /**
     * Start banner position in 8.8 fixed point pixels, moved by updateCountdown; bannerY is the
     * one drawRaceOverlay reads.
     */
    public static int bannerX;
    public static int bannerY;
    
    // ====================== LIGHTWEIGHT BITMAP FONT ===========================
    public static Sprite fontSheet;
    /**
     * Color the font sheet is currently tinted to; drawFontText recolors only when a different
     * color is asked for.
     */
    public static short fontRed;
    public static short fontGreen;
    public static short fontBlue;
    /**
     * Width of one glyph: the sheet width divided by the number of characters in fontCharset.
     */
    public static short charWidth;
    public static short charHeight;
    
    // Character order for the font sheet
    //                0123456789/'"G-
    public static String fontCharset   = "0123456789/'\"G-";
    
    // ======================== TRACK RENDERING DATA ============================
    public static int[][] bandColors = {{192, 192, 255}, {92, 92, 230}};
    
    /**
     * One row per track pair (track / 2): outline RGB, then fill RGB, in the order drawFramedRect
     * takes them.
     */
    public static int[][] trackColors = {
        {0x2b, 0x1d, 0x00, 0x7f, 0x8a, 0x4c},
        {0x00, 0x05, 0x2d, 0x77, 0x7c, 0xa9},
        {0xff, 0xc9, 0x6b, 0x54, 0x0c, 0x00},
        {0x04, 0x00, 0x2b, 0xa4, 0x90, 0xba}
    };
    
    /**
     * One row per track pair; drawRace takes the first three entries as the panel text color.
     */
    public static int[][] textColors = {
        {0xff, 0xe0, 0x51, 0x2b, 0x1d, 0x00},
        {0xff, 0xff, 0xff, 0x00, 0x05, 0x2d},
        {0xff, 0xc9, 0x6b, 0x00, 0x00, 0x00},
        {0xff, 0xff, 0xff, 0x04, 0x00, 0x2b}
    };

    // ======================= APPLICATION LIFECYCLE ============================
    
    protected final void hideNotify() {
        // Makes updateGame pause until the player presses fire after returning.
        hidden = true;
        // The screen contents may be lost while hidden, so the next paint clears it fully.
        repaintAll = true;
        
        // Stops music processing
        stopMusic();
    }

    /**
     * The player was released by hideNotify, so the theme is restarted here only in the menu state
     * and only when music is on.
     */
    protected final void showNotify() {
        // hidden stays set, so the game waits for fire after returning.
        repaintAll = true;
        
        if (screenState == 2 && musicLevel != 0) {
			playMusic("/Theme.mid", "audio/midi", true);
		}
    }

    /**
     * Clamps the requested size to the screen and centers it. With a 240x320 screen and 176x208,
     * clipX is 32, clipY 56, centerX 120 and centerY 160.
     */
    public static final void setClipSize(int width, int height) {
        if (width > screenWidth) width = screenWidth;
        if (height > screenHeight) height = screenHeight;
        clipWidth = width;
        clipHeight = height;
        // Shifting right by one halves the spare space, splitting it evenly on both sides.
        clipX = (screenWidth - clipWidth) >> 1;
        clipY = (screenHeight - clipHeight) >> 1;
        centerX = clipX + (clipWidth >> 1);
        centerY = clipY + (clipHeight >> 1);
    }

    /**
     * Always asks for the fixed 176x208 play area, so a smaller screen gets a play area equal to
     * its full size.
     */
    public static final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        setClipSize(176, 208);
    }

    /**
     * Recomputes the centered play area whenever the platform changes the canvas size.
     */
    protected final void sizeChanged(int width, int height) {
        setScreenSize(width, height);
    }

	public RaceCanvas(XtremeIgnition sx) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which are the only
		// input path here.
		super(false);
        
        // Full-screen mode must be set before getWidth and getHeight are read below, so the play
        // area is centered on the whole display.
        setFullScreenMode(true);
        midlet = sx;
		instance = this;
        
        // Loads the splash screen image
        try {
            // Painted by the loading screen until the splash is released; a load failure is
            // swallowed.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {}
        
        // Seeds the frame timer so the first frame measures from construction time.
        lastFrameTime = System.currentTimeMillis();

        // Drawn at the bottom of the options page.
        versionText = new StringBuffer()
            .append("Ver. ")
            .append(sx.getAppProperty("MIDlet-Version"))
            .toString();
        
        softKeysMirrored = false;
        // Computes screen size, play area and center before anything is drawn.
        setScreenSize(getWidth(), getHeight());
        
        // Loads game stored data
        GameStorage.loadRecords();
        
        // Loads the saved sound level and vibration options
        musicChoiceEnabled = true;
        // Must follow loadRecords. updateMenu writes the music level and the vibration switch under
        // the same keys, so loading and saving stay paired.
        musicLevel = GameStorage.getByte(GameStorage.optMusicLevel);
        
        vibrationChoiceEnabled = true;
        // Any non-zero stored byte means vibration is on.
        vibrationOn = GameStorage.getByte(GameStorage.optVibration) != 0;
        
        // Initializes the game's first state
        screenState = 1;
        // Splash is the first state, and stateStep 0 makes the first updateGame run its
        // transition.
        stateStep = 0;
        // 3 means no record row was just written, so enterMenu opens on the title page.
        recordRow = 3;
        
        // Loads soft keys image
        try {
            // Holds the three soft-key glyphs side by side, as drawSoftKeys slices it.
            softKeysImage = Image.createImage("/SoftKeys.png");
        } catch (Exception e) {}
	}

    /**
     * Clears hidden so the first start does not wait for fire, then starts the loop thread.
     */
    public final void startGame() {
        hidden = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ends the loop after its current frame; run then calls destroyApp.
     */
    public static final void stopGame() {
        gameThread = null;
        stopMusic();
    }
    
    /**
     * Runs on the game thread until stopGame; each pass is one update plus one synchronous paint.
     */
    public final void run() {
        long delta;
        
        while (gameThread != null) {
            long now = System.currentTimeMillis();
            // Converts milliseconds to 1/1024 s: a 50 ms gap gives (50 << 10) / 1000 = 51.
            frameDelta = (int) (now - lastFrameTime << 10) / 1000;
            
            // Clamping means a long stall counts as only 127 units, so nothing jumps far, and a
            // fast frame still counts as 32.
            if (frameDelta > 127) frameDelta = 127;
            if (frameDelta < 32) frameDelta = 32;
            lastFrameTime = now;
            
            updateGame();
            // serviceRepaints blocks until paint returns, so update and paint never run at the
            // same time on the shared statics.
            instance.repaint(0, 0, getWidth(), getHeight());
            instance.serviceRepaints();
            
            // Measures update plus paint time and sleeps the rest of 32 ms; a frame that took 20
            // ms sleeps 12 ms.
            if ((delta = System.currentTimeMillis() - lastFrameTime) < 32) {
                try {
                    Thread.sleep(32 - delta);
                } catch (InterruptedException _ex) {}
            }
            
            // Gives other threads, such as event delivery, a chance to run even when no sleep was
            // needed.
            Thread.yield();
        }
        
        // Reached only after stopGame cleared gameThread.
        midlet.destroyApp(true);
    }
    
    // ======================== INPUT HANDLING ================================
    // Raw key codes are checked first; game actions only for keys not listed here
    public final void setKeyState(int key, boolean pressed) {
        // Raw codes are matched first, so keys 2, 4, 5, 6 and 8 always act as directions or fire,
        // whatever game action the device maps them to.
        switch(key) {
            // Raw code -7 acts as fire, setting both fire flags.
            case -7: {
                fireHeld = pressed;
                fireAltHeld = pressed;
                break;
            }
            // Raw code -6 is the only source of softKeyRightHeld.
            case -6: {
                softKeyRightHeld = pressed;
                break;
            }
            // Raw values 1 and 6 differ from the character codes of keys 1 and 6, which fall under
            // the ignored keys below.
            case 1: {
                key1Held = pressed;
                break;
            }
            case 6: {
                key6Held = pressed;
                break;
            }
            // Only the race reads this, to toggle its intro panel.
            case Canvas.KEY_POUND: {
                hashHeld = pressed;
                break;
            }
            // These keys are swallowed here so getGameAction never turns them into a direction or
            // fire.
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9: {
                break;
            }
            // Key 2 counts as up and also sets its own flag.
            case Canvas.KEY_NUM2: {
                key2Held = pressed;
                upHeld = pressed;
                break;
            }
            case Canvas.KEY_NUM4: {
                leftHeld = pressed;
                break;
            }
            // Key 5 counts as fire, like raw code -7.
            case Canvas.KEY_NUM5: {
                fireHeld = pressed;
                fireAltHeld = pressed;
                break;
            }
            case Canvas.KEY_NUM6: {
                rightHeld = pressed;
                break;
            }
            case Canvas.KEY_NUM8: {
                key8Held = pressed;
                downHeld = pressed;
                break;
            }
            // Only codes not listed above reach getGameAction, which maps device-specific keys
            // such as a joystick to directions and fire.
            default: {
                switch(getGameAction(key)) {
                    case Canvas.UP: {
                        upHeld = pressed;
                        break;
                    }
                    case Canvas.LEFT: {
                        leftHeld = pressed;
                        break;
                    }
                    case Canvas.RIGHT: {
                        rightHeld = pressed;
                        break;
                    }
                    case Canvas.DOWN: {
                        downHeld = pressed;
                        break;
                    }
                    case Canvas.FIRE: {
                        fireHeld = pressed;
                        fireAltHeld = pressed;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Every press clears all flags first, so only the most recent key is ever held.
     */
    protected final void keyPressed(int key) {
        clearKeys();
        setKeyState(key, true);
    }

    /**
     * Releasing any key clears every flag, even if another key is still down.
     */
    protected final void keyReleased(int key) {
        clearKeys();
    }

    /**
     * Called after each transition and at the end of each menu update, so every press is acted on
     * once.
     */
    public static final void clearKeys() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        fireAltHeld = false;
        softKeyRightHeld = false;
        key1Held = false;
        key6Held = false;
        hashHeld = false;
        key2Held = false;
        key8Held = false;
    }
    
    // ============================ UI HELPER METHODS ==========================
    
    /**
     * Sets which soft-key glyphs are visible.
     *
     * @param state 0 = none, 1 = left, 2 = center, 3 = right, 4 = left and center, 5 = left and right
     */
    public static final void setSoftKeyLit(int state) {
        // All three are reset first, so each call sets the full pattern and nothing carries over
        // from the previous one.
        rightKeyLit = false;
        centerKeyLit = false;
        leftKeyLit = false;
        // State 0, or any value not listed, leaves every glyph off.
        switch (state) {
            case 1:
                leftKeyLit = true;
                break;
            case 5:
                rightKeyLit = true;
                leftKeyLit = true;
                break;
            case 2:
                centerKeyLit = true;
                break;
            case 4:
                centerKeyLit = true;
                leftKeyLit = true;
                break;
            case 3:
                rightKeyLit = true;
        }
    }
    
    /**
     * Draws the visible soft-key glyphs.
     * The soft-key sheet contains three soft-key icons side by side.
     */
    public static final void drawSoftKeys(Graphics g) {
        // The sheet holds three equal glyphs; a 48 px wide sheet gives 16 px icons, each the full
        // sheet height.
        int iconWidth = softKeysImage.getWidth() / 3;
        int iconHeight = softKeysImage.getHeight();
        int leftX = clipX + 1;
        // Both corners are inset by 1 px from the play-area edges, and iconY sits 1 px above its
        // bottom.
        int rightX = clipX + clipWidth - 1 - iconWidth;
        int iconY = clipY + clipHeight - 1 - iconHeight;
        
        // Without mirroring glyph 0 goes to the right corner and glyphs 1 and 2 to the left one;
        // mirroring swaps each of them.
        if (leftKeyLit) {
            if (!softKeysMirrored) {
                Sprite.drawImageRegion(g, softKeysImage, 0 * iconWidth, 0, rightX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            } else {
                Sprite.drawImageRegion(g, softKeysImage, 0 * iconWidth, 0, leftX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            }
        }
        
        if (centerKeyLit) {
            if (softKeysMirrored) {
                Sprite.drawImageRegion(g, softKeysImage, 1 * iconWidth, 0, rightX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            } else {
                Sprite.drawImageRegion(g, softKeysImage, 1 * iconWidth, 0, leftX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            }
        }
        
        if (rightKeyLit) {
            if (softKeysMirrored) {
                Sprite.drawImageRegion(g, softKeysImage, 2 * iconWidth, 0, rightX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            } else {
                Sprite.drawImageRegion(g, softKeysImage, 2 * iconWidth, 0, leftX, iconY, iconWidth, softKeysImage.getHeight(), 0);
            }
        }
    }
    
    /**
     * Runs transition logic between game states.
     *
     * <p>This method:
     * <ul>
     *   <li>Performs state initialization</li>
     *   <li>Clears input state</li>
     * </ul>
     *
     * @param nextState Target state.
     */
    public static final void runTransition(int nextState) {
        // Paints the loading screen and waits for it before the enter step, which may block while
        // loading sprites or, for the splash, sleeping.
        transitionState = 1;
        instance.repaint(0, 0, screenWidth, screenHeight);
        instance.serviceRepaints();
        
        // Enter step of the target state; state 4 only records the race, and an unknown id does
        // nothing.
        switch (nextState) {
            case 1:
                enterSplash();
                break;
            case 5:
                recordRaceResult();
                break;
            case 4:
                recordUnplacedResult();
                break;
            case 3:
                setupRace();
                break;
            case 2:
                enterMenu();
                break;
        }
        
        // Paints a black screen after loading, then drops any keys pressed during it and starts
        // the state timer at zero.
        transitionState = 2;
        instance.repaint(0, 0, screenWidth, screenHeight);
        instance.serviceRepaints();
        clearKeys();
        stateTime = 0L;
        transitionState = 0;
    }
    
    /**
     * Called when leaving a state.
     *
     * <p>Performs cleanup and resource release
     * associated with the previous state.
     *
     * @param currentState State being left.
     */
    public static final void leaveState(int currentState) {
        // State 4 has no release step; its resources are those of the race, already released when
        // the race state was left.
        switch (currentState) {
            case 1:
                releaseSplash();
                break;
            case 5:
                releaseResults();
                break;
            case 3:
                releaseRaceAssets();
                break;
            case 2:
                releaseMenu();
        }
    }
    
    // ============================= MAIN RENDERING ============================
    /**
     * Main rendering method called by the platform graphics system.
     *
     * <p>Handles:
     * <ul>
     *   <li>Transition screens</li>
     *   <li>State rendering</li>
     *   <li>Soft-key overlays</li>
     *   <li>Clip region management</li>
     * </ul>
     *
     * @param g Active graphics context.
     */
    public final void paint(Graphics g) {
        // Clearing the whole screen covers areas outside the play area that the state routines
        // never draw.
        if (repaintAll) {
            repaintAll = false;
            fillRectWithAlpha(g, 0, 0, screenWidth, screenHeight, 255, 255, 255, 255);
        }
        
        // All text routines measure with this font, so it is set before any of them runs.
        g.setFont(GameStorage.font);
        
        switch (transitionState) {
            // transitionState 0 draws the current state clipped to the play area; nothing is drawn
            // until its transition has run and stateStep is non-zero.
            default:
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                if (stateStep != 0) {
                    switch (screenState) {
                        case 1:
                            setSoftKeyLit(1);
                            drawSplash(g);
                            break;
                        case 2:
                            drawMenu(g);
                            break;
                        case 5:
                            setSoftKeyLit(1);
                            drawResultsScreen(g);
                            break;
                        case 3:
                            setSoftKeyLit(3);
                            drawRace(g);
                            break;
                        // State 4 draws nothing of its own; it leaves at its first update.
                        case 4:
                            setSoftKeyLit(1);
                            break;
                    }

                    // Soft keys are drawn only in normal drawing, never on the loading or black
                    // screens.
                    if (transitionState == 0) {
                        drawSoftKeys(g);
                    }
                }
                break;
            // The loading text is right-aligned with a 2 px margin from the bottom-right of the
            // whole screen, not of the play area.
            case 1:
                g.setColor(255, 255, 0);
                int xOff = g.getFont().stringWidth(GameStorage.localized(GameStorage.loadingText));
                int yOff = g.getFont().getHeight();
                
                drawShadowedText(g, GameStorage.localized(GameStorage.loadingText), screenWidth - 2 - xOff, screenHeight - 2 - yOff, 255, 255, 0, true, false);
                
                // Drawn after the text at the screen's top-left, so where they overlap the image
                // covers the text.
                if (!splashDone) {
                    g.drawImage(splashImage, 0, 0, 0);
                }
                break;
            case 2:
                // Black screen shown between a state's enter step and its first normal frame.
                fillRectWithAlpha(g, 0, 0, screenWidth, screenHeight, 0, 0, 0, 255);
                break;
        }
    }
    
    // ============================== MAIN UPDATE LOOP =========================
    public static final void updateGame() {
        // While hidden no time passes: stateTime does not advance and no state updates until fire
        // is held.
        if (hidden) {
            if (!fireHeld && !fireAltHeld) {
                return;
            }
            hidden = false;
        }
        
        // Accumulated before the update so isTimeUp sees this frame's time.
        stateTime += frameDelta;
        nextState = 0;
        
        // The first frame of a state only runs its transition; its update starts on the next
        // frame.
        if (stateStep == 0) {
            runTransition(screenState);
            stateStep = (byte)(stateStep + 1);
            return;
        }
        
        // Handles state-specific update logic
        switch (screenState) {
            case 1:
                nextState = updateSplash();
                break;
            case 5:
                nextState = updateResults();
                break;
            case 4:
                nextState = updateUnplaced();
                break;
            case 3:
                nextState = updateRace();
                break;
            case 2:
                nextState = updateMenu();
                break;
        }
        
        // The old state is released now and the new one is entered by its transition on the next
        // frame.
        if (nextState != 0) {
            leaveState(screenState);
            screenState = nextState;
            stateStep = 0;
        }
    }
    
    // ============================ PLATFORM SERVICES ==========================
    public static final void vibrate(int unused, int duration) {
        // Only duration is passed on, in milliseconds, to Display.vibrate, and only when vibration
        // is on; any exception is swallowed.
        try {
            if (vibrationOn) {
                Display.getDisplay(midlet).vibrate(duration);
            }
        } catch (Exception _ex) {}
    }
    
    /**
     * Starts playback of a music resource, replacing the current one.
     *
     * @param path Resource path.
     * @param type Content type.
     * @param loop Restarts the music when it ends.
     */
    public static final void playMusic(String path, String type, boolean loop) {
        // The previous player is released first, so at most one player is kept in musicPlayer.
        stopMusic();
        loopMusic = loop;
        
        try {
            musicPlayer = Manager.createPlayer(new DataInputStream(instance.getClass().getResourceAsStream(path)), type);
            
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
            }
            
            musicPlayer.addPlayerListener(instance);
            
            // UNREALIZED falls through to REALIZED so an unrealized player is both realized and
            // prefetched; any state not listed returns without starting.
            switch (musicPlayer.getState()) {
                case Player.UNREALIZED:
                    musicPlayer.realize();
                case Player.REALIZED:
                    musicPlayer.prefetch();
                    break;
                case Player.PREFETCHED:
                    break;
                default:
                    return;
            }
            
            // Volume is set after start from musicLevel; VolumeControl takes 0 to 100, so level 3
            // gives 75.
            musicPlayer.start();
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(musicLevel * 25);
        } catch (Exception _ex) {}
    }
    
    /**
     * Stops and releases current music playback.
     */
    public static final void stopMusic() {
        if (musicPlayer != null) {
            try {
                // The listener is removed before stopping, so no further events from this player
                // reach playerUpdate.
                musicPlayer.removePlayerListener(instance);
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            } catch (Exception _ex) {}
            
            // The reference is dropped even when one of the calls above failed, so the next
            // playMusic starts fresh.
            musicPlayer = null;
        }
    }
    
    // ========================== PLAYER LISTENER CALLBACKS ====================
    public final void playerUpdate(Player player, String eventType, Object eventData) {
        // Only endOfMedia is handled: a looping track is started again, otherwise the player is
        // stopped and its resources released.
        try {
            if (eventType.equals("endOfMedia")) {
                if (loopMusic) {
                    player.start();
                } else {
                    player.stop();
                    player.deallocate();
                }
            }
        } catch (Exception _ex) {}
    }
    
    // ========================== GENERAL GAME HELPERS ========================
    /**
     * Checks whether a state timer expired or fire was pressed.
     *
     * @param seconds Timeout threshold.
     * @return {@code true} if timeout reached.
     */
    public static final boolean isTimeUp(int seconds) {
        // stateTime is in 1/1024 s but compared with seconds * 1000, so isTimeUp(4) turns true
        // after 4000 units, about 3.9 s; holding fire ends the wait at once.
        return fireHeld || fireAltHeld || stateTime > (seconds * 1000);
    }
    
    // ========================== TEXT HELPERS =============================
    /**
     * Draws text with optional shadow.
     *
     * @param g Graphics context.
     * @param text Text to draw.
     * @param x X position.
     * @param y Y position.
     * @param red Text red component.
     * @param green Text green component.
     * @param blue Text blue component.
     * @param shadow Enables shadow rendering.
     * @param outlined If true renders a full 4 sides outline.
     */
    public static final void drawShadowedText(Graphics g, String text, int x, int y, int red, int green, int blue, boolean shadow, boolean outlined) {
        if (shadow) {
            if (!outlined) {
                // Regular shadow
                g.setColor(32, 32, 32);
                // The plain shadow is offset 2 px right and down.
                g.drawString(text, x + 2, y + 2, 0);
            } else {
                // Full outline shadow
                g.setColor(32, 32, 32);
                // The outlined shadow is drawn one pixel away in each of four directions, ringing
                // the text.
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y + 1, 0);
                g.drawString(text, x, y - 1, 0);
            }
        }
        
        // The main text goes on top of the shadow in the requested color.
        g.setColor(red, green, blue);
        g.drawString(text, x, y, 0);
    }
    
    public static final void initFont() {
        // Sprite 42 must already be loaded; enterMenu and setupRace both request it before calling
        // this.
        fontSheet = new Sprite(GameStorage.loadedSprites[42], 0, 0, GameStorage.loadedSprites[42].width, GameStorage.loadedSprites[42].height);
        // Splits the sheet width among the 15 charset characters, so a 120 px sheet gives 8 px
        // glyphs.
        charWidth = (short) (byte) (GameStorage.loadedSprites[42].width / fontCharset.length());
        charHeight = (short) (byte) GameStorage.loadedSprites[42].height;
        // The sheet starts as an untinted copy recorded as white, so a first request for 255, 255,
        // 255 draws it without recoloring.
        fontRed = fontGreen = fontBlue = 255;
    }
    
    /**
     * Draws a fixed-width bitmap string.
     */
    public static final void drawFontText(Graphics g, String text, int x, int y, int red, int green, int blue) {
        // Recolors only on a color change; the untinted sheet is copied back first so tints never
        // stack on each other.
        if (fontRed != red || fontGreen != green || fontBlue != blue) {
            fontRed = (short) red;
            fontGreen = (short) green;
            fontBlue = (short) blue;
            fontSheet.copyFrom(GameStorage.loadedSprites[42], 0, 0);
            fontSheet.recolorPixels(0, fontRed, fontGreen, fontBlue, 255, 255, 255, 0, 0, 0, 0);          
        }
        
        for (int i = 0; i < text.length(); i++) {
            int charIndex;
            // Linear search for the glyph; a character not in fontCharset draws nothing but still
            // advances x by one glyph.
            for (charIndex = 0; charIndex < fontCharset.length() && fontCharset.charAt(charIndex) != text.charAt(i) ; charIndex++) {}
            if (charIndex < fontCharset.length()) {
                fontSheet.drawRegionClipped(g, charIndex * charWidth, 0, x, y, charWidth, charHeight, 0, false);
            }
            
            // Fixed advance, so a string of n characters is n * charWidth wide, which callers use
            // to center it.
            x += charWidth;
        }
    }
    
    // ============================ SPLASH SCREEN STATE ========================
    /**
     * Entry method for the splash screen state.
     *
     * @return Always {@code true}.
     */
    public static final boolean enterSplash() {
        splashShown = true;
        try {
            // Blocks for three seconds while the loading screen shows the first splash image; the
            // repaint that follows happens while transitionState is still 1, so the loading branch
            // draws the second image at the screen's top-left.
            Thread.sleep(3000);
            splashImage = Image.createImage("/Core.png");
            instance.repaint();
            instance.serviceRepaints();
        } catch (Exception _ex) {}
        
        return true;
    }
    
    /**
     * Releases splash screen resources.
     */
    public static final void releaseSplash() {
        // Setting splashDone stops the loading screen from drawing the splash image on later
        // transitions.
        splashImage = null;
        splashDone = true;
    }
    
    /**
     * Draws the splash screen image.
     *
     * @param g Graphics context.
     */
    public static final void drawSplash(Graphics g) {
        // Fills the whole screen, then centers the image on the play area.
        fillRectWithAlpha(g, 0, 0, screenWidth, screenHeight, 114, 44, 44, 255);
        
        g.drawImage(splashImage, centerX - (splashImage.getWidth() / 2), centerY - (splashImage.getHeight() / 2), 0);
    }
    
    /**
     * Splash screen update logic.
     *
     * @return Next state identifier.
     */
    public static final byte updateSplash() {
        // After about 3.9 s or a fire press the game moves to the menu.
        if (isTimeUp(4)) {
            clearKeys();
            return 2;
        } else {
            return 0;
        }
    }
    
    // ============================== RESULTS SCREEN =========================
    /**
     * Stores the result of a won race and loads the results screen resources.
     *
     * @return {@code true} after processing completes.
     */
    public static final boolean recordRaceResult() {
        // place 0 gives rank 3, the highest value setOrb keeps per track, and 2 gives rank
        // 1. This state is entered only when place is below 3, so rank is 1 to 3.
        int rank = 3 - RacePhysics.place;
        
        // Requests the three panel sprites drawBackgroundPanel uses and sprite 19, which
        // drawResultsScreen cuts into rank columns, before one loadSprites call.
        GameStorage.wanted[10] = true;
        GameStorage.wanted[6] = true;
        GameStorage.wanted[5] = true;
        GameStorage.wanted[19] = true;
        GameStorage.loadSprites();
        
        // The language index is kept under optLanguage.
        loadHelpText(GameStorage.getByte(GameStorage.optLanguage));
        
        menuCursor = 0;
        scrollSpeed = 14;
        // The ending text starts 10 px above the bottom of the play area, in 1/256 px.
        textScrollY = clipHeight - 10 << 8;
        
        // The stored rank only ever rises. If afterwards countOrbs(3) is 8, menuCursor 1 queues
        // the ending text.
        if (rank > GameStorage.getOrb(GameStorage.getSelectedTrack())) {
            GameStorage.setOrb(GameStorage.getSelectedTrack(), rank);
            
            if (GameStorage.countOrbs(3) == 8) {
                menuCursor = 1;
            }
        }
        
        // Time mode (slot 1) records the race time raceTime, and other modes record the score. The
        // returned row is highlighted on the track screen.
        if (GameStorage.currentSlot() == 1) {
            // insertRecord returns the row the result landed in, which the track-select table
            // highlights.
            recordRow = (byte) GameStorage.insertRecord(raceTime, true);
        } else {
            recordRow = (byte) GameStorage.insertRecord(RacePhysics.score, false);
        }
        
        // Unlocks the track whose index equals countOrbs(3). For example, with two tracks at rank
        // 3, track 2 opens.
        if (GameStorage.countOrbs(3) >= 1) {
            GameStorage.setTrackUnlocked(GameStorage.countOrbs(3), 1);
        }
        
        // Adds this race's score to the stored total, capped at 9999: a total of 9950 plus 80
        // stores 9999.
        GameStorage.setScore(GameStorage.getScore() + RacePhysics.score);
        if (GameStorage.getScore() > 9999) {
            GameStorage.setScore(9999);
        }

        // Everything above is persisted before the results screen is shown.
        GameStorage.saveRecords();
        return true;
    }
    
    public static final void releaseResults() {
        GameStorage.unloadSprites();
        clearHelpText();
    }
    
    /**
     * Draws race completion results.
     */
    public static final void drawResultsScreen(Graphics g) {
        // Same rank as recordRaceResult: place 0 shows rank 3.
        int rank = 3 - RacePhysics.place;
        int baseY = centerY - 32;
        
        drawBackgroundPanel(g);
        // Rank 1 reads the column at x 0 and rank 3 the one at 76; the columns are 38 px apart
        // while the drawn width is a third of the sheet.
        GameStorage.loadedSprites[19].drawRegionClipped(g, (rank - 1) * 38, 0, clipX + 27, baseY + 8, GameStorage.loadedSprites[19].width / 3, GameStorage.loadedSprites[19].height, 0, false);
        
        // Phases 0 and 1 show time, rank, win text and orb name; phase 2 scrolls the ending text
        // instead.
        if (menuCursor < 2) {
            // The text column is centered 15 px right of the play-area center, beside the rank
            // image.
            int x = centerX + 15;
            int y = baseY;
            
            String timeText = formatTime(raceTime);
            drawShadowedText(g, timeText, x - (g.getFont().stringWidth(timeText) >> 1), y, 255, 255, 255, true, false);
            y += (g.getFont().getHeight() + 2);
            
            drawShadowedText(g, GameStorage.localizedArray(GameStorage.placeNames)[rank - 1], x - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.placeNames)[rank - 1]) >> 1), y, 255, 255, 255, true, false);
            y += (g.getFont().getHeight() + 2);
            
            drawShadowedText(g, GameStorage.localizedArray(GameStorage.winTexts)[0] + GameStorage.localizedArray(GameStorage.winTexts)[1], x - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.winTexts)[0] + GameStorage.localizedArray(GameStorage.winTexts)[1]) >> 1), y, 255, 255, 255, true, false);
            y += (g.getFont().getHeight() + 2);
            
            switch (rank) {
                case 1:
                    drawShadowedText(g, GameStorage.localizedArray(GameStorage.orbNames)[rank - 1], x - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.orbNames)[rank - 1]) >> 1), y, 255, 110, 76, true, false);
                    break;
                case 2:
                    drawShadowedText(g, GameStorage.localizedArray(GameStorage.orbNames)[rank - 1], x - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.orbNames)[rank - 1]) >> 1), y, 155, 155, 255, true, false);
                    break;
                default:
                    drawShadowedText(g, GameStorage.localizedArray(GameStorage.orbNames)[rank - 1], x - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.orbNames)[rank - 1]) >> 1), y, 207, 207, 216, true, false);
                    break;
            }
        } else {
            drawScrollingText(g, endingText);
        }
    }
    
    /**
     * Updates post-race timing and transitions.
     */
    public static final byte updateResults() {
        // Phase 0 returns to the menu after about 3.9 s or fire.
        if (menuCursor == 0) {
            if (isTimeUp(4)) {
                clearKeys();
                return 2;
            }
        } else if (menuCursor == 1) {
            // Phase 1 switches to the ending text instead of leaving; stateTime is not reset here.
            if (isTimeUp(4)) {
                clearKeys();
                menuCursor = 2;
            }
        } else if (fireHeld || fireAltHeld) {
            clearKeys();
            return 2;
        }
        
        return 0;
    }
    
    /**
     * Transition of state 4. It records the race in the record table just as a win does, but
     * leaves orb, unlocks and goldans unchanged.
     */
    public static final boolean recordUnplacedResult() {
        // Time mode stores raceTime, other modes the score, the same split as recordRaceResult.
        if(GameStorage.currentSlot() == 1) {
            recordRow = (byte) GameStorage.insertRecord(raceTime, true);
        } else {
            recordRow = (byte) GameStorage.insertRecord(RacePhysics.score, false);
        }
        
        GameStorage.saveRecords();
        return true;
    }
    
    /**
     * Unplaced finish update logic.
     *
     * @return Always 2, which indicates to move from this screen state.
     */
    public static final byte updateUnplaced() {
        // The unplaced state leaves for the menu on its first update, so its only effect is the
        // record saved by its transition.
        return 2;
    }
    
    // =========================== MENU SYSTEM HELPERS ===========================
    /**
     * Draws the generic menu background panel.
     */
    public static final void drawBackgroundPanel(Graphics g) {
        // The whole screen is cleared to black first, so every page starts from a blank
        // background.
        fillRectWithAlpha(g, 0, 0, screenWidth, screenHeight, 0, 0, 0, 255);
        
        // Track select (page 9) gets only the black fill; car select (page 10) gets only the
        // middle piece.
        if (menuPage != 9) {
            int x = GameStorage.loadedSprites[10].width;
            // Height of the three stacked pieces, used to center the stack vertically in the play
            // area.
            int y = GameStorage.loadedSprites[6].height + GameStorage.loadedSprites[10].height + GameStorage.loadedSprites[5].height;
            y = clipY + (clipHeight - y >> 1);
            
            if (menuPage != 10) {
                GameStorage.loadedSprites[6].draw(g, centerX - (x / 2), y, 0, false);
            }
            
            // y advances even when the top piece is skipped, so the middle piece stays in the same
            // place on page 10.
            y += GameStorage.loadedSprites[6].height;
            GameStorage.loadedSprites[10].draw(g, centerX - (x / 2), y, 0, false);
            y += GameStorage.loadedSprites[10].height;
            
            if (menuPage != 10) {
                GameStorage.loadedSprites[5].draw(g, centerX - (x / 2), y, 0, false);
            }
        }
    }
    
    /**
     * Draws a vertical menu list with selected item highlight.
     *
     * @param g Graphics context.
     * @param items Menu labels.
     */
    public static final void drawMenuList(Graphics g, String[] items) {
        // Each row takes the font height plus 5 px; with 4 rows and a 15 px font the list spans 80
        // px and starts 40 px above centerY.
        int y = centerY - (items.length * (g.getFont().getHeight() + 5) / 2);
        
        for (int i = 0; i < items.length; i++) {
            int w = g.getFont().stringWidth(items[i]);
            
            // The selected row gets a white box 16 px wider than the text on each side and
            // starting 3 px above it.
            if (i == menuCursor) {
                g.setColor(255, 255, 255);
                g.drawRect(centerX - ((w + 32) / 2), y - 3, w + 32, g.getFont().getHeight() + 5);
                drawShadowedText(g, items[i], centerX - g.getFont().stringWidth(items[i]) / 2, y, 255, 255, 255, false, false);
            } else {
                drawShadowedText(g, items[i], centerX - g.getFont().stringWidth(items[i]) / 2, y, 255, 255, 255, false, false);    
            }
            
            y += g.getFont().getHeight() + 5;
        }
    }
    
    /**
     * Draws the main menu and the opening logo split in two halves.
     */
    public static final void drawTitleArt(Graphics g) {
        drawMenuList(g, GameStorage.localizedArray(GameStorage.mainMenuItems));
        
        // The logo is split at row 153: textScrollY moves the top part up and the rest down, so at
        // 0 the halves meet and the list shows through as it grows.
        if (splashShown && overlayOpen) {
            GameStorage.loadedSprites[4].drawRegionClipped(g, 0, 0, centerX - (GameStorage.loadedSprites[4].width >> 1), centerY - (GameStorage.loadedSprites[4].height / 2) - textScrollY, GameStorage.loadedSprites[4].width, 153, 0, false);
            GameStorage.loadedSprites[4].drawRegionClipped(g, 0, 153, centerX - (GameStorage.loadedSprites[4].width >> 1), centerY - (GameStorage.loadedSprites[4].height / 2) + 153 + textScrollY, GameStorage.loadedSprites[4].width, GameStorage.loadedSprites[4].height - 153, 0, false);
        }
    }
    
    /**
     * Draws the settings menu.
     */
    public static final void drawOptionsMenu(Graphics g) {
        // Rows are placed from the top; each row is centered on centerX using its own measured
        // width.
        int y = centerY - ((GameStorage.localizedArray(GameStorage.optionNames).length * (g.getFont().getHeight() + 2)) / 2), w = 0;
        String optionText = GameStorage.localizedArray(GameStorage.optionNames)[0] + " " + GameStorage.localizedArray(GameStorage.volumeLabels)[musicLevel];
        w = g.getFont().stringWidth(optionText);
        
        if (menuCursor == 0) {
            g.setColor(255, 255, 255);
            g.drawRect(centerX - ((w + 32) / 2), y - 3, w + 32, g.getFont().getHeight() + 5);
            
            // A disabled option is drawn grey, highlighted or not.
            if (!musicChoiceEnabled) {
                drawShadowedText(g, optionText, centerX - w / 2, y, 192, 192, 192, false, false);
            } else {
                drawShadowedText(g, optionText, centerX - w / 2, y, 255, 255, 255, false, false);
            }
        } else if (!musicChoiceEnabled) {
            drawShadowedText(g, optionText, centerX - w / 2, y, 192, 192, 192, false, false);
        } else {
            drawShadowedText(g, optionText, centerX - w / 2, y, 255, 255, 255, false, false);
        }
        
        y += (g.getFont().getHeight() + 5);
        // onOffNames[0] is shown when vibration is on and [1] when it is off.
        optionText = GameStorage.localizedArray(GameStorage.optionNames)[1] + " " + (vibrationOn ? GameStorage.localizedArray(GameStorage.onOffNames)[0] : GameStorage.localizedArray(GameStorage.onOffNames)[1]);
        
        w = g.getFont().stringWidth(optionText);
        
        if (menuCursor == 1) {
            g.setColor(255, 255, 255);
            g.drawRect(centerX - ((w + 32) / 2), y - 3, w + 32, g.getFont().getHeight() + 5);
            
            if (!vibrationChoiceEnabled) {
                drawShadowedText(g, optionText, centerX - w / 2, y, 192, 192, 192, false, false);
            } else {
                drawShadowedText(g, optionText, centerX - w / 2, y, 255, 255, 255, false, false);
            }
        } else if (!vibrationChoiceEnabled) {
            drawShadowedText(g, optionText, centerX - w / 2, y, 192, 192, 192, false, false);
        } else {
            drawShadowedText(g, optionText, centerX - w / 2, y, 255, 255, 255, false, false);    
        }
        
        y += (g.getFont().getHeight() + 5);
        optionText = GameStorage.localizedArray(GameStorage.optionNames)[2];
        w = g.getFont().stringWidth(optionText);
        
        if (menuCursor == 2) {
            g.setColor(255, 255, 255);
            g.drawRect(centerX - ((w + 32) / 2), y - 3, w + 32, g.getFont().getHeight() + 5);
        }
        
        // With only one language the row is grey, matching updateMenu, which opens the language
        // page only when there are more.
        if (GameStorage.languages.length > 1) {
            drawShadowedText(g, optionText, centerX - w / 2, y, 255, 255, 255, false, false);
        } else {
            drawShadowedText(g, optionText, centerX - w / 2, y, 192, 192, 192, false, false);
        }
    }
    
    // ============================ HELP SCREENS =============================
    /**
     * Draws vertically scrolling paragraph text.
     * Lines ending in '$' and a digit are drawn in that band color.
     *
     * @param g Graphics context.
     * @param lines Lines to render.
     */
    public static final void drawScrollingText(Graphics g, String[] lines) {
        int y = 0;
        boolean drawnAny = false;
        
        // Text shows only in a band that starts 47 px below the top and ends 47 px above the
        // bottom of the play area.
        g.setClip(clipX, clipY + 47, clipWidth, clipHeight - 94);
        // scrollSpeed 14 with frameDelta 64 moves it (3584 * 64) >> 10 = 224 units, just under 1
        // px.
        textScrollY -= ((scrollSpeed << 8) * frameDelta >> 10);
        
        // Lines are spaced by font height plus 2; yPos is relative to the top of the play area.
        for (int i = 0, yPos = textScrollY >> 8; i < lines.length; i++, yPos += g.getFont().getHeight() + 2) {
            // Lines outside the band and empty lines are skipped, but empty lines still take their
            // space.
            if (yPos < 47 - g.getFont().getHeight() || yPos > clipHeight - 47 || lines[i].length() == 0) {
                continue;
            }
            
            drawnAny = true;
            int colorIndex;
            
            // A line ending in '$' and a digit is drawn in bandColors of that digit with the two
            // marker characters removed; other lines are grey.
            if (lines[i].charAt(lines[i].length() - 2) == '$') {
                colorIndex = lines[i].charAt(lines[i].length() - 1) - '0';
                String line = lines[i].substring(0, lines[i].length() - 2);
                g.setColor(bandColors[colorIndex][0], bandColors[colorIndex][1], bandColors[colorIndex][2]);
                g.drawString(line, centerX - (g.getFont().stringWidth(line) >> 1), clipY + yPos, 0);
            } else {
                g.setColor(192, 192, 192);
                g.drawString(lines[i], centerX - (g.getFont().stringWidth(lines[i]) >> 1), clipY + yPos, 0);
            }
        }
        
        // When no line falls in the band, the position resets to the band's bottom edge, so
        // finished text starts over and text placed lower jumps up to it.
        if (!drawnAny) {
            textScrollY = clipHeight - 47 << 8;
        }
        
        // Restores the play-area clip that the band clip replaced.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the quit question with its two answers.
     */
    public static final void drawQuitQuestion(Graphics g, int panelWidth, int yPos, int red, int green, int blue) {
        // The two question lines sit above the center; the answers sit one line above yPos, 6 px
        // in from the panel edges, no on the left and yes on the right.
        int baseY = centerY - (g.getFont().getHeight() + 8);
        drawShadowedText(g, GameStorage.localized(GameStorage.quitQuestionLine1), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.quitQuestionLine1)) >> 1), baseY, red, green, blue, true, true);
        baseY += (g.getFont().getHeight() + 4);
        drawShadowedText(g, GameStorage.localized(GameStorage.quitQuestionLine2), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.quitQuestionLine2)) >> 1), baseY, red, green, blue, true, true);
        drawShadowedText(g, GameStorage.localized(GameStorage.noLabel), centerX - (panelWidth / 2) + 6, yPos - (g.getFont().getHeight() + 5), red, green, blue, true, true);
        drawShadowedText(g, GameStorage.localized(GameStorage.yesLabel), centerX + (panelWidth / 2) - 6 - g.getFont().stringWidth(GameStorage.localized(GameStorage.yesLabel)), yPos - (g.getFont().getHeight() + 5), red, green, blue, true, true);
    }
    
    /**
     * Draws the track selection screen.
     *
     * <p>This screen combines:
     * <ul>
     *   <li>Scrolling themed backgrounds</li>
     *   <li>Track name and preview artwork</li>
     *   <li>Best times or scores of the track</li>
     *   <li>Earned rank icon</li>
     * </ul>
     *
     * @param g Graphics context.
     */
    public static final void drawTrackSelect(Graphics g) {
        int yBandInfo = centerY - 40;
        
        // Tiles one quarter-height row of sprite 54 across the width; the row is the track pair,
        // so tracks 2 and 3 use the second row.
        for (int x = 0; x < clipWidth; x += GameStorage.loadedSprites[54].width) {
            GameStorage.loadedSprites[54].drawRegionClipped(g, 0, (menuCursor >> 1) * (GameStorage.loadedSprites[54].height >> 2), clipX + x, yBandInfo + 8, GameStorage.loadedSprites[54].width, GameStorage.loadedSprites[54].height >> 2, 0, false);
        }
        
        // Scrolling tile sprite and the colors of the bands above and below it, per pair of tracks
        int tileSprite, upperPanelR, upperPanelG, upperPanelB, lowerPanelR, lowerPanelG, lowerPanelB;
        
        // tileSprite is the sprite index, 11 to 14, of the scrolling tile for this track pair.
        switch (menuCursor >> 1) {
            case 0:
                tileSprite = 12;
                upperPanelR = 220;
                upperPanelG = 228;
                upperPanelB = 162;
                lowerPanelR = 97;
                lowerPanelG = 161;
                lowerPanelB = 45;
                break;
            case 1:
                tileSprite = 13;
                upperPanelR = 41;
                upperPanelG = 52;
                upperPanelB = 173;
                lowerPanelR = 255;
                lowerPanelG = 255;
                lowerPanelB = 255;
                break;
            case 2:
                tileSprite = 14;
                upperPanelR = 120;
                upperPanelG = 25;
                upperPanelB = 0;
                lowerPanelR = 61;
                lowerPanelG = 15;
                lowerPanelB = 2;
                break;
            default:
                tileSprite = 11;
                upperPanelR = 68;
                upperPanelG = 64;
                upperPanelB = 106;
                lowerPanelR = 155;
                lowerPanelG = 150;
                lowerPanelB = 180;
                break;
        }
        
        g.setColor(upperPanelR, upperPanelG, upperPanelB);
        g.fillRect(clipX, yBandInfo + 12, clipWidth, 5);
        
        // Even tracks scroll the strip one way and odd tracks the other.
        if ((menuCursor & 1) == 0) {
            tileScroll += ((scrollSpeed << 8) * frameDelta >> 10);
        } else {
            tileScroll -= ((scrollSpeed << 8) * frameDelta >> 10);
        }
        
        // Wraps within four tile widths in 1/256 px; a 20 px tile wraps at 20 << 2 << 8 = 20480.
        if (tileScroll >= GameStorage.loadedSprites[tileSprite].width << 2 << 8) {
            tileScroll -= GameStorage.loadedSprites[tileSprite].width << 2 << 8;
        }
        
        if (tileScroll < 0) {
            tileScroll += GameStorage.loadedSprites[tileSprite].width << 2 << 8;
        }
        
        int xTile;
        // Steps left by whole tiles until x is at most 0, so the first tile starts at or left of
        // the edge and the strip has no gap: 30 px with a 20 px tile gives -10.
        for (xTile = tileScroll >> 8; xTile > 0; xTile -= GameStorage.loadedSprites[tileSprite].width) { }
        
        for (; xTile < clipWidth; xTile += GameStorage.loadedSprites[tileSprite].width) {
            GameStorage.loadedSprites[tileSprite].draw(g, clipX + xTile, yBandInfo + 17, 0, false);
        }
        
        g.setColor(lowerPanelR, lowerPanelG, lowerPanelB);
        g.fillRect(clipX, yBandInfo + 69, clipWidth, 4);
        
        // Each track draws its own cuts of sprites 25 and 15; tracks of one pair share the sprite
        // 25 cut.
        switch (menuCursor) {
            case 0:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 0, 8, clipX + 1, yBandInfo + 30, 12, 43, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 0, clipX + 19, yBandInfo + 77, 73, 9, 0, false);
                break;
            case 1:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 0, 8, clipX + 1, yBandInfo + 30, 12, 43, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 9, clipX + 19, yBandInfo + 77, 70, 9, 0, false);
                break;
            case 2:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 12, 10, clipX + 1, yBandInfo + 31, 12, 41, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 18, clipX + 19, yBandInfo + 77, 38, 9, 0, false);
                break;
            case 3:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 12, 10, clipX + 1, yBandInfo + 31, 12, 41, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 27, clipX + 19, yBandInfo + 77, 62, 9, 0, false);
                break;
            case 4:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 24, 11, clipX + 1, yBandInfo + 32, 12, 40, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 36, clipX + 19, yBandInfo + 77, 52, 9, 0, false);
                break;
            case 5:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 24, 11, clipX + 1, yBandInfo + 32, 12, 40, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 45, clipX + 19, yBandInfo + 77, 61, 9, 0, false);
                break;
            case 6:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 36, 13, clipX + 1, yBandInfo + 33, 12, 38, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 54, clipX + 19, yBandInfo + 77, 63, 9, 0, false);
                break;
            case 7:
                GameStorage.loadedSprites[25].drawRegionClipped(g, 36, 13, clipX + 1, yBandInfo + 33, 12, 38, 0, false);
                GameStorage.loadedSprites[15].drawRegionClipped(g, 0, 63, clipX + 19, yBandInfo + 77, 66, 9, 0, false);
                break;
        }
        
        // A locked track draws the locked label instead of the table. updateMenu refuses to select
        // such a track.
        if (GameStorage.getTrackUnlocked(menuCursor) == 0) {
            GameStorage.loadedSprites[25].drawRegionClipped(g, 0, 0, clipX + 66, yBandInfo - 1, 45, 8, 0, false);
        } else {
            int lineY = centerY - ((g.getFont().getHeight() + 2) * 3 / 2);
            // Reveals the table one row at a time: stateTime >> 11 counts 2 s steps and modulo 4
            // cycles 0 to 3 rows, so the table empties and refills every 8 s.
            short lapsToDraw = (short)((stateTime >> 11) % 4L);
            
            for (int j = 0; j < lapsToDraw; j++) {
                String lapInfo;
                
                // Time mode formats times, where 0 shows dashes; other modes show dashes for 0 or
                // the value followed by G.
                if (GameStorage.currentSlot() == 1) {
                    lapInfo = formatTime(GameStorage.getRecord(menuCursor, j));
                } else if (GameStorage.getRecord(menuCursor, j) == 0) {
                    lapInfo = "--------";
                } else {
                    lapInfo = GameStorage.getRecord(menuCursor, j) + "G";
                }
                
                // The row just recorded is drawn yellow, but only on the track that was raced.
                if (j == recordRow && menuCursor == GameStorage.getSelectedTrack()) {
                    drawFontText(g, lapInfo, centerX + 6 - (lapInfo.length() * charWidth / 2), lineY, 254, 222, 0);
                } else {
                    drawFontText(g, lapInfo, centerX + 6 - (lapInfo.length() * charWidth / 2), lineY, 254, 254, 254);
                }
                
                lineY += (g.getFont().getHeight() + 2);
            }
        }
        
        // The orb icon moves 14 px along sprite 40 per stored rank, from x 5 for rank 0 to 47 for
        // rank 3.
        switch (GameStorage.getOrb(menuCursor)) {
            case 0:
                GameStorage.loadedSprites[40].drawRegionClipped(g, 5, 0, clipX + 0, yBandInfo + 74, 14, 14, 0, false);
                break;
            case 1:
                GameStorage.loadedSprites[40].drawRegionClipped(g, 19, 0, clipX + 0, yBandInfo + 74, 14, 14, 0, false);
                break;
            case 2:
                GameStorage.loadedSprites[40].drawRegionClipped(g, 33, 0, clipX + 0, yBandInfo + 74, 14, 14, 0, false);
                break;
            case 3:
                GameStorage.loadedSprites[40].drawRegionClipped(g, 47, 0, clipX + 0, yBandInfo + 74, 14, 14, 0, false);
                break;
        }
        
        // True when stateTime + 128 crosses a 512 boundary, that is for 128 of every 512 units, so
        // the arrows blink on a quarter of the time.
        if (stateTime >> 9 != stateTime + 128L >> 9) {
            if (menuCursor != 0) {
                // The arrow cut starts at 38 plus 6 px per track pair, so each pair has its own
                // arrow color; no left arrow on track 0 and no right arrow on track 7.
                GameStorage.loadedSprites[15].drawRegionClipped(g, 38 + (menuCursor / 2) * 6, 18, clipX + 1, yBandInfo + 0, 6, 7, 0, false);
            }
            if (menuCursor != 7) {
                GameStorage.loadedSprites[15].drawRegionClipped(g, 38 + (menuCursor / 2) * 6, 18, clipX + 169, yBandInfo + 0, 6, 7, 2, false);
            }
        }
    }
    
    /**
     * Draws the car selection screen.
     *
     * <p>This screen combines:
     * <ul>
     *   <li>Bobbing vehicle artwork, or its locked image</li>
     *   <li>Vehicle stats and the player's score</li>
     * </ul>
     *
     * @param g Graphics context.
     */
    public static final void drawCarSelect(Graphics g) {
        int yBandInfo = centerY - 32;
        
        // Both pieces are centered using sprite 8's width.
        GameStorage.loadedSprites[9].draw(g, centerX - (GameStorage.loadedSprites[8].width / 2), clipY, 0, false);
        GameStorage.loadedSprites[8].draw(g, centerX - (GameStorage.loadedSprites[8].width / 2), clipY + clipHeight - GameStorage.loadedSprites[8].height, 0, false);
        
        // Each car shows its own name label from sprite 20.
        switch (menuCursor) {
            case 0:
                GameStorage.loadedSprites[20].drawRegionClipped(g, 0, 0, clipX + 12, yBandInfo + 51, 47, 14, 0, false);
                break;
            case 1:
                GameStorage.loadedSprites[20].drawRegionClipped(g, 0, 14, clipX + 12, yBandInfo + 51, 53, 14, 0, false);
                break;
            default:
                GameStorage.loadedSprites[20].drawRegionClipped(g, 0, 28, clipX + 12, yBandInfo + 51, 49, 14, 0, false);
                break;
        }
        
        // Shows the stored total followed by G, the same form as the record table.
        String goldansText = GameStorage.getScore() + "G";
        drawFontText(g, goldansText, centerX - (goldansText.length() * charWidth / 2), yBandInfo, 255, 255, 0);
        
        // getSelectedCar is the current car, which shows a marker instead of its price.
        if (menuCursor == GameStorage.getSelectedCar()) {
            GameStorage.loadedSprites[20].drawRegionClipped(g, 48, 0, clipX + 132, yBandInfo + 51, 25, 14, 0, false);
        } else {
            switch (menuCursor) {
                case 0:
                    GameStorage.loadedSprites[20].drawRegionClipped(g, 73, 0, clipX + 134, yBandInfo + 51, 23, 14, 0, false);
                    break;
                case 1:
                    GameStorage.loadedSprites[20].drawRegionClipped(g, 59, 14, clipX + 120, yBandInfo + 51, 37, 14, 0, false);
                    break;
                default:
                    GameStorage.loadedSprites[20].drawRegionClipped(g, 58, 28, clipX + 119, yBandInfo + 51, 38, 14, 0, false);
                    break;
            }
        }
        
        // Moves the car up or down by the scroll step each frame.
        if (!scrollReverse) {
            textScrollY += ((scrollSpeed << 8) * frameDelta >> 10);
        } else {
            textScrollY -= ((scrollSpeed << 8) * frameDelta >> 10);
        }
        
        // Bounces between -512 and 512, that is ±2 px: an overshoot is set back to the limit and
        // the direction flips.
        if (textScrollY >= 512) {
            textScrollY -= textScrollY - 512;
            scrollReverse = true;
        } else if (textScrollY <= -512) {
            textScrollY += (-512 - textScrollY);
            scrollReverse = false;
        }
        
        int bobY = textScrollY >> 8;
        // An unowned car the player cannot afford shows the locked image; otherwise the car's
        // third of sprite 7 is drawn.
        if (GameStorage.getCarOwned(menuCursor) == 0 && GameStorage.getScore() < GameStorage.carPrices[menuCursor]) {
            GameStorage.loadedSprites[27].draw(g, clipX + 18, yBandInfo + 10 + bobY, 0, false);
        } else {
            GameStorage.loadedSprites[7].drawRegionClipped(g, menuCursor * GameStorage.loadedSprites[7].width / 3, 0, clipX + 8, yBandInfo + 5 + bobY, GameStorage.loadedSprites[7].width / 3, GameStorage.loadedSprites[7].height, 0, false);
        }
        
        GameStorage.loadedSprites[41].draw(g, clipX + 130, yBandInfo + 10, 0, false);
        
        // Car 1 draws one extra mark and car 2 two, growing with the index as topSpeeds does in
        // setupRace.
        if (menuCursor != 0) {
            GameStorage.loadedSprites[59].draw(g, clipX + 143, yBandInfo + 24, 0, false);
            if (menuCursor != 1) {
                GameStorage.loadedSprites[59].draw(g, clipX + 143, yBandInfo + 12, 0, false);
            }
        }
        
        // Same quarter-time blink as on the track page; no left arrow on car 0 and no right arrow
        // on car 2.
        if (stateTime >> 9 != stateTime + 128L >> 9) {
            if (menuCursor != 0) {
                GameStorage.loadedSprites[58].drawRegionClipped(g, menuCursor * GameStorage.loadedSprites[58].width / 3, 0, clipX + 1, yBandInfo + 0, GameStorage.loadedSprites[58].width / 3, GameStorage.loadedSprites[58].height, 0, false);
            }
            if (menuCursor != 2) {
                GameStorage.loadedSprites[58].drawRegionClipped(g, menuCursor * GameStorage.loadedSprites[58].width / 3, 0, clipX + 169, yBandInfo + 0, GameStorage.loadedSprites[58].width / 3, GameStorage.loadedSprites[58].height, 2, false);
            }
        }
    }
    
     /**
     * Enters the menu state and loads its resources.
     *
     * @return {@code true} after completion.
     */
    public static final boolean enterMenu() {
        // The logo sprite is requested only while the intro can still run.
        if (splashShown) {
            GameStorage.wanted[4] = true;
        }
       
        // Requests every sprite the menu pages draw before one loadSprites call.
        GameStorage.wanted[10] = true;
        GameStorage.wanted[6] = true;
        GameStorage.wanted[5] = true;
        GameStorage.wanted[8] = true;
        GameStorage.wanted[9] = true;
        GameStorage.wanted[42] = true;
        GameStorage.wanted[40] = true;
        GameStorage.wanted[58] = true;
        GameStorage.wanted[7] = true;
        GameStorage.wanted[41] = true;
        GameStorage.wanted[20] = true;
        GameStorage.wanted[59] = true;
        GameStorage.wanted[25] = true;
        GameStorage.wanted[15] = true;
        GameStorage.wanted[54] = true;
        GameStorage.wanted[27] = true;
        GameStorage.wanted[12] = true;
        GameStorage.wanted[13] = true;
        GameStorage.wanted[14] = true;
        GameStorage.wanted[11] = true;
        GameStorage.loadSprites();
        
        loadHelpText(GameStorage.getByte(GameStorage.optLanguage));
        
        // recordRow below 3 means a race result was just recorded, so the track list opens on
        // the track last raced. Otherwise the menu opens on the title page.
        if (recordRow < 3) {
            menuPage = 9;
            menuCursor = GameStorage.getSelectedTrack();
        } else {
            menuPage = 0;
            menuCursor = 0;
        }
        
        clearKeys();
        // Must come after loadSprites because it reads sprite 42.
        initFont();
        // Starts the logo intro; page 0 ignores input until it ends whenever splashShown is set.
        overlayOpen = true;
        showingIntro = true;
        
        // Music starts only when the level is not 0.
        if (musicLevel != 0) {
			playMusic("/Theme.mid", "audio/midi", true);
		}
        return true;
    }
    
    /**
     * Clearing splashShown keeps the logo intro from replaying. fontSheet must exist, having been
     * built by initFont on entry.
     */
    public static final void releaseMenu() {
        // Clearing splashShown keeps the logo intro from running on later menu visits.
        splashShown = false;
        GameStorage.unloadSprites();
        clearHelpText();
        // The font sheet was built by initFont in enterMenu, so it exists here.
        fontSheet.clear();
        fontSheet = null;
        stopMusic();
    }
    
    /**
     * Draw the main menu screens
     *
     * @param g Graphics context.
     */
    public static final void drawMenu(Graphics g) {
        drawBackgroundPanel(g);
        // Top and bottom frame pieces, both centered using sprite 8's width.
        GameStorage.loadedSprites[9].draw(g, centerX - (GameStorage.loadedSprites[8].width / 2), clipY, 0, false);
        GameStorage.loadedSprites[8].draw(g, centerX - (GameStorage.loadedSprites[8].width / 2), clipY + clipHeight - GameStorage.loadedSprites[8].height, 0, false);
        
        // Each page sets its soft-key glyphs before drawing; paint draws them afterwards.
        switch (menuPage) {
            case 0:
                setSoftKeyLit(1);
                drawTitleArt(g);
                return;
            case 9:
            	setSoftKeyLit(5);
                drawTrackSelect(g);
                return;
            case 10:
            	setSoftKeyLit(5);
                drawCarSelect(g);
                break;
            case 5:
                setSoftKeyLit(4);
                drawQuitQuestion(g, clipWidth - 6, clipY + clipHeight - 6, 255, 255, 255);
                return;
            case 1:
                setSoftKeyLit(5);
                drawMenuList(g, GameStorage.localizedArray(GameStorage.modeNames));
                return;
            case 3:
                setSoftKeyLit(5);
                drawMenuList(g, GameStorage.localizedArray(GameStorage.helpMenuItems));
                return;
            case 11:
                setSoftKeyLit(5);
                drawMenuList(g, GameStorage.languages);
                return;
            case 6:
                setSoftKeyLit(3);
                drawScrollingText(g, helpGeneralText);
                return;
            case 7:
                setSoftKeyLit(3);
                drawScrollingText(g, helpArcText);
                return;
            case 8:
                setSoftKeyLit(3);
                drawScrollingText(g, helpTatText);
                return;
            case 2:
                setSoftKeyLit(5);
                drawOptionsMenu(g);
                g.setColor(192, 255, 192);
                // The version text sits 1 px above the bottom of the play area.
                g.drawString(versionText, centerX - (g.getFont().stringWidth(versionText) / 2), clipY + clipHeight - g.getFont().getHeight() - 1, 0);
                return;
            case 4:
            	setSoftKeyLit(3);
                drawScrollingText(g, creditsText);
        }
    }
    
     /**
     * Main menu navigation and interaction.
     *
     * @return Next state identifier.
     */
    public static final byte updateMenu() {
        // prevCursor keeps the cursor of the page being left, so a page change can store it in
        // lastCursor.
        byte newScreenState = 0, prevCursor = menuCursor;
        
        switch (menuPage) {
            case 0:
                // Input is read only once the logo has slid away, or when it was never shown.
                if (!splashShown || !overlayOpen) {
                    menuCursor = navigateMenu(false, menuCursor, GameStorage.localizedArray(GameStorage.mainMenuItems).length, false, false);
                    
                    if (fireHeld) {
                        // Row n opens page n + 1; the mode list opens on the current mode and the
                        // other pages on row 0.
                        menuPage = (byte) (1 + menuCursor);
                        
                        if (menuPage == 1) {
                            // The mode list scrolls at 8 and other pages at 14.
                            menuCursor = GameStorage.currentSlot();
                            scrollSpeed = 8;
                        } else {
                            menuCursor = 0;
                            scrollSpeed = 14;
                        }
                        
                        // Marks a page change, not a state change; it makes the block at the end
                        // remember the cursor and reset stateTime.
                        newScreenState = 1;
                        tileScroll = 0;
                        textScrollY = clipHeight - 10 << 8;
                    }
                } else {
                    // The logo first stays still until about 3.9 s or fire, then stateTime
                    // restarts for the slide.
                    if (showingIntro) {
                        if (isTimeUp(4)) {
                            showingIntro = false;
                            stateTime = 0L;
                        }
                    } else {
                        // Opens the logo by clipHeight px per 2048 units: with 208 px, 1024 units
                        // give 104 px, and the overlay closes once past 208, after about 2 s.
                        textScrollY = (int) ((stateTime * clipHeight) >> 11);
                        
                        if (textScrollY > clipHeight) {
                            overlayOpen = false;
                        }
                    }
                }
                break;
            case 1:
                menuCursor = navigateMenu(false, menuCursor, GameStorage.localizedArray(GameStorage.modeNames).length, false, false);
                
                if (fireHeld) {
                	
                	// Sets the selected game mode
                    GameStorage.setSlot(menuCursor);
                    
                    // Save progress
                    GameStorage.saveRecords();
                    menuPage = 9;
                    menuCursor = GameStorage.getSelectedTrack();
                    newScreenState = 1;
                    tileScroll = 0;
                    textScrollY = clipHeight - 10 << 8;
                    scrollSpeed = 8;
                }
                break;
            case 2:
            	menuCursor = navigateMenu(false, menuCursor, GameStorage.localizedArray(GameStorage.optionNames).length, false, false);
                
                switch (menuCursor) {
                    case 0:
                        if (musicChoiceEnabled) {
                            // Left and right change the level with wrap-around; a change is stored
                            // and the theme restarts at the new volume, or stops at 0.
                            lastCursor = navigateMenu(true, musicLevel, GameStorage.localizedArray(GameStorage.volumeLabels).length, true, false);
                            
                            if (lastCursor != musicLevel) {
                                musicLevel = lastCursor;
                                // Stored under optMusicLevel, the key the constructor reads
                                // the music level from.
                                GameStorage.setByte(musicLevel, GameStorage.optMusicLevel);
                                
                                if (musicLevel != 0) {
                                    playMusic("/Theme.mid", "audio/midi", true);
                                } else {
                                    stopMusic();
                                }
                            }
                        }
                        break;
                    case 1:
                        if (vibrationChoiceEnabled) {
                        	// Vibration is a two-value choice with wrap, so fire or any left or
                        	// right press flips it and stores the new value.
                        	lastCursor = navigateMenu(true, (byte) (vibrationOn ? 1 : 0), 2, true, false);
                            if (fireHeld || lastCursor != (byte) (vibrationOn ? 1 : 0)) {
                                vibrationOn = !vibrationOn;
                                GameStorage.setByte(vibrationOn ? 1 : 0, GameStorage.optVibration);
                            }
                        }
                        break;
                    case 2:
                        // The language list opens on the stored language.
                        if (fireHeld && GameStorage.languages.length > 1) {
                            menuPage = 11;
                            menuCursor = GameStorage.getByte(GameStorage.optLanguage);
                        }
                        break;
                }
                break;
            case 3:
                menuCursor = navigateMenu(false, menuCursor, GameStorage.localizedArray(GameStorage.helpMenuItems).length, false, false);
                
                if (fireHeld) {
                    // Help rows 0 to 2 open text pages 6 to 8.
                    switch (menuCursor) {
                        case 0:
                            menuPage = 6;
                            break;
                        case 1:
                            menuPage = 7;
                            break;
                        case 2:
                            menuPage = 8;
                    }

                    menuCursor = 0;
                    newScreenState = 1;
                    tileScroll = 0;
                    // Help text starts at the bottom edge of the visible band.
                    textScrollY = clipHeight - 47 << 8;
                    scrollSpeed = 14;
                }
                break;
            case 5:
                // Only fireAltHeld confirms, and stopGame ends the loop after this frame.
                if (fireAltHeld) {
                    stopGame();
                }
                break;
            case 7:
            case 6:
            case 8:
            case 4:
                // Any up or down key switches between normal and double speed; keys are cleared
                // each update, so each press toggles once.
                if (upHeld || key1Held || downHeld || key6Held) {
                    if (scrollSpeed == 14) {
                        scrollSpeed = 28;
                    } else {
                        scrollSpeed = 14;
                    }
                }
                break;
            case 9:
            	// Left and right choose among 8 tracks without wrapping.
            	menuCursor = navigateMenu(true, menuCursor, 8, false, false);
                
                // A locked track ignores fire.
                if (fireHeld && GameStorage.getTrackUnlocked(menuCursor) != 0) {
                    GameStorage.setSelectedTrack(menuCursor);
                    GameStorage.saveRecords();
                    menuPage = 10;
                    menuCursor = GameStorage.getSelectedCar();
                    newScreenState = 1;
                    tileScroll = 0;
                    textScrollY = 0;
                    scrollSpeed = 8;
                    scrollReverse = false;
                    // Clearing recordRow ends the record highlight once a new track is chosen.
                    recordRow = 3;
                }
                break;
            case 10:
            	// Left and right choose among 3 cars without wrapping.
            	menuCursor = navigateMenu(true, menuCursor, 3, false, false);
                
                // A car can be picked if it is owned (not 0) or affordable. Buying deducts
                // its price and marks it owned with 1.
                if (fireHeld && (GameStorage.getCarOwned(menuCursor) != 0 || GameStorage.getScore() >= GameStorage.carPrices[menuCursor])) {
                    GameStorage.setSelectedCar(menuCursor);
                    
                    if (GameStorage.getCarOwned(menuCursor) == 0) {
                        GameStorage.setScore(GameStorage.getScore() - GameStorage.carPrices[menuCursor]);
                        GameStorage.setCarOwned(menuCursor, 1);
                    }
                    
                    GameStorage.saveRecords();
                    // Leaves the menu for the race state.
                    menuPage = 0;
                    return 3;
                }
                break;
            case 11:
                menuCursor = navigateMenu(false, menuCursor, GameStorage.languages.length, false, false);
                
                if (fireHeld) {
                    // The language index is stored under optLanguage, and the help texts are
                    // reloaded in that language.
                    GameStorage.setByte(menuCursor, GameStorage.optLanguage);
                    
                    loadHelpText(GameStorage.getByte(GameStorage.optLanguage));
                    menuPage = 2;
                    menuCursor = 2;
                }
        }
        
        // Back handling runs after the page logic, so it sees the page that logic may have just
        // changed.
        if (softKeyRightHeld) {
            switch (menuPage) {
                // The title page ignores back.
                case 0:
                    break;
                case 6:
                case 7:
                case 8:
                    // Help texts return to the help list; prevCursor 2 becomes lastCursor below,
                    // so a later back from the help list lands on main-menu row 2, which opens
                    // page 3.
                    menuPage = 3;
                    menuCursor = lastCursor;
                    prevCursor = 2;
                    break;
                case 1:
                    menuPage = 0;
                    menuCursor = 0;
                    break;
                // Leaving options saves the stored settings and lands on main-menu row 1, which
                // opens page 2.
                case 2:
                    menuPage = 0;
                    menuCursor = 1;
                    GameStorage.saveRecords();
                    break;
                // Back from track select returns to the mode list on the current mode and ends any
                // record highlight.
                case 9:
                    menuPage = 1;
                    menuCursor = GameStorage.currentSlot();
                    recordRow = 3;
                    break;
                case 10:
                    menuPage = 9;
                    menuCursor = GameStorage.getSelectedTrack();
                    break;
                case 11:
                    menuPage = 2;
                    menuCursor = 2;
                    break;
                // Pages 3, 4 and 5 return to the title on the row that opened them.
                default:
                    menuPage = 0;
                    menuCursor = lastCursor;
                    break;
            }
            newScreenState = 1;
        }

        // On any page change the cursor of the page left is remembered and stateTime restarts,
        // which restarts the record reveal and arrow blink.
        if (newScreenState == 1) {
            lastCursor = prevCursor;
            stateTime = 0L;
        }
        // All input is consumed once per frame.
        clearKeys();

        return 0;
    }
    
    // ============================== RACE SETUP ===============================
    /**
     * Initializes race resources and runtime state.
     *
     * <p>This method performs:
     * <ul>
     *   <li>Track loading</li>
     *   <li>Vehicle initialization</li>
     *   <li>Opponent spawning</li>
     *   <li>Start countdown reset</li>
     * </ul>
     */
    public static final void setupRace() {
        // Track and car are read from storage, where the menu saved them before returning state 3.
        byte track = GameStorage.getSelectedTrack();
        byte car = GameStorage.getSelectedCar();
        // Sprite ids for car types 0 to 2, in the same order as the car stats below.
        int[] carTypeBodyIds = {22, 24, 23};
        int[] carTypeFlameIds = {16, 17, 18};
        
        // Resets the play area to 176x208 for the race.
        setClipSize(176, 208);
        
        GameStorage.wanted[22] = true;
        GameStorage.wanted[24] = true;
        GameStorage.wanted[23] = true;
        GameStorage.wanted[16] = true;
        GameStorage.wanted[17] = true;
        GameStorage.wanted[18] = true;
        GameStorage.wanted[42] = true;
        GameStorage.wanted[45] = true;
        GameStorage.wanted[29] = true;
        GameStorage.wanted[39] = true;
        GameStorage.wanted[31] = true;
        GameStorage.wanted[21] = true;
        GameStorage.wanted[26] = true;
        GameStorage.wanted[55] = true;
        GameStorage.wanted[46] = true;
        
        // Each track pair shares one data file: tracks 0 and 1 read race1, tracks 6 and 7 race4.
        byte[] trackData = Track.readTrackData("race" + ((track >> 1) + 1));
        GameStorage.loadSprites();
        // Data is read before the sprites load; the Track gets true for odd tracks.
        raceTrack = new Track(trackData, (track & 1) != 0);
        
        // Even tracks use variant 0; the odd track of pair p uses variant p + 1, so track 5 uses
        // 3.
        if ((track & 1) == 0) {
            raceTrack.setVariant(0);
        } else {
            raceTrack.setVariant((track >> 1) + 1);
        }
        
        // Track draws its storm effect with this shared sprite.
        Track.stormSprite = GameStorage.loadedSprites[29];
        carSprites = new Sprite[carTypeBodyIds.length][6];
        flameSprites = new Sprite[carTypeFlameIds.length][6];
        shadowSprites = new Sprite[6];
        explosionSprites = new Sprite[6];
        
        // Each car type gets six scales of its body and flame, built from slot 0 by
        // createScaledCopies.
        for (int i = 0; i < carTypeBodyIds.length; i++) {
            carSprites[i] = new Sprite[6];
            carSprites[i][0] = GameStorage.loadedSprites[carTypeBodyIds[i]];
            Sprite.createScaledCopies(carSprites[i], 0, 6);
            flameSprites[i] = new Sprite[6];
            flameSprites[i][0] = GameStorage.loadedSprites[carTypeFlameIds[i]];
            Sprite.createScaledCopies(flameSprites[i], 0, 6);
        }
        
        shadowSprites[0] = GameStorage.loadedSprites[45];
        Sprite.createScaledCopies(shadowSprites, 0, 6);
        
        // Every scale of the shadow is dithered, including those just copied.
        for (int i = 0; i < shadowSprites.length; i++) {
            shadowSprites[i].ditherWhite();
        }
        
        explosionSprites[0] = GameStorage.loadedSprites[26];
        Sprite.createScaledCopies(explosionSprites, 0, 6);
        // Indexed by the chosen car.
        int[] masses = {100, 100, 100};
        int[] topSpeeds = {100, 115, 130};
        int[] brakeForces = {200, 200, 200};
        int[] accelerations = {50, 50, 50};
        // Car stats are indexed by the chosen car (getSelectedCar), and only top speed differs:
        // 100, 115 or 130. In mode 0 the last argument is 9, 6, 3 or 0 for track pairs 0 to 3; in
        // other modes it is 0.
        playerCar = new RacePhysics(masses[car], topSpeeds[car], brakeForces[car], accelerations[car], 100, GameStorage.currentSlot() == 0 ? (9 - (track / 2) * 3) : 0);
        // Six item kinds, each with six scales.
        itemSprites = new Sprite[6][6];
        
        for (int i = 0; i < 6; i++) {
            itemSprites[i] = new Sprite[6];
            // The item sheet is cut into six equal columns, each with its own set of six sprites.
            itemSprites[i][0] = new Sprite(GameStorage.loadedSprites[21], i * GameStorage.loadedSprites[21].width / 6, 0, GameStorage.loadedSprites[21].width / 6, GameStorage.loadedSprites[21].height);
            Sprite.createScaledCopies(itemSprites[i], 0, 6);
        }
        
        // Lane offsets for the opponents; only the first two are used since opponents has two
        // slots.
        int[] laneOffsets = {-3, 3, 0};
        int[] opponentCarCounts = {1, 2, 3, 3};
        opponents = new Racer[2];
        // Splits the lap's length evenly between the opponents. Opponent 0 gets one
        // share and opponent 1 none, so a distance of 1000 gives 500 and 0.
        int spacing = Track.segments[Track.segments.length - 1].end / opponents.length;
        
        for (int i = 0; i < opponents.length; i++) {
            // The number of car kinds comes from the track pair. The eighth argument grows with the
            // track: 68 on track 0 and 68 + 21 / 2 = 78 on track 7. Only the first two lane
            // offsets are read.
            opponents[i] = new Racer(5, opponentCarCounts[track >> 1], -1, Track.segments.length - 1, laneOffsets[i], 85, spacing * opponents.length - (i + 1) * spacing, 68 + track * 3 / 2, true);
        }
        
        // After loadSprites, since initFont reads sprite 42.
        initFont();
        // The race starts with neither the intro panel nor the quit question; # shows the intro.
        showingIntro = false;
        overlayOpen = false;
        raceTime = -4096;
        // Ensures the first setFlashEffect of the countdown starts its effect.
        flashDuration = 0;
        // In 8.8 fixed point, (176 / 2 + 20) << 8 is 27648. bannerY at -8960 is -35 px, above the
        // play area.
        bannerX = (clipWidth / 2) + 20 << 8;
        bannerY = -8960;
        recordRow = 3;
        fireHeld = false;
        // Runs one full race update inside the transition, before the first race frame is painted.
        updateRace();
    }
    
    /**
     * Releases race-specific resources.
     */
    public static final void releaseRaceAssets() {
        // Every shadow, explosion and item slot must be non-null here, because they are cleared
        // without checks.
        GameStorage.unloadSprites();
        // The track frees its own data before the reference is dropped.
        raceTrack.release();
        raceTrack = null;
        
        // Car and flame slots are null-checked, so a partly built set is still cleared.
        for (int i = 0; i < carSprites.length; i++) {
            for (int j = 0; j < carSprites[i].length; j++) {
                if (carSprites[i][j] != null) {
                    carSprites[i][j].clear();
                    carSprites[i][j] = null;
                }
            }
            carSprites[i] = null;
            
            for (int j = 0; j < flameSprites[i].length; j++) {
                if (flameSprites[i][j] != null) {
                    flameSprites[i][j].clear();
                    flameSprites[i][j] = null;
                }
            }
            flameSprites[i] = null;
        }
        
        carSprites = null;
        flameSprites = null;
        
        for (int i = 0; i < shadowSprites.length; i++) {
            shadowSprites[i].clear();
            shadowSprites[i] = null;
        }
        
        shadowSprites = null;
        
        for (int i = 0; i < explosionSprites.length; i++) {
            explosionSprites[i].clear();
            explosionSprites[i] = null;
        }
        
        explosionSprites = null;
        
        for (int i = 0; i < itemSprites.length; i++) {
            for (int j = 0; j < itemSprites[i].length; j++) {
                itemSprites[i][j].clear();
                itemSprites[i][j] = null;
            }
            itemSprites[i] = null;
        }
        
        itemSprites = null;
        playerCar = null;
        
        // Opponent references are dropped; Racer holds nothing this method needs to clear.
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i] = null;
            }
            
            opponents = null;
        }
        
        // initFont in setupRace built the sheet, so it exists here.
        fontSheet.clear();
        fontSheet = null;
        setClipSize(176, 208);
    }
    
    /**
     * Draws the race with its HUD, the intro panel and the quit question.
     */
    public static final void drawRace(Graphics g) {
        byte selectedLevel = GameStorage.getSelectedTrack();
        // Drawing order: track, cars, HUD, then panels on top.
        raceTrack.draw(g);
        RacePhysics.render(g);
        drawHud(g);
        
        // The intro panel is 128 by 68 px centered in the play area, colored by the track pair.
        if(showingIntro){
            setSoftKeyLit(3);
            
            drawFramedRect(g, centerX, centerY, 128, 68, null, trackColors[selectedLevel / 2][0], trackColors[selectedLevel / 2][1], trackColors[selectedLevel / 2][2],  trackColors[selectedLevel / 2][3], trackColors[selectedLevel / 2][4], trackColors[selectedLevel / 2][5]);
            // planetNames holds a name and its epithet per track pair; the name is at the even
            // index.
            drawShadowedText(g, GameStorage.localizedArray(GameStorage.planetNames)[(selectedLevel / 2) << 1], centerX - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.planetNames)[(selectedLevel / 2) << 1]) >> 1), centerY - (g.getFont().getHeight() << 1), textColors[selectedLevel / 2][0], textColors[selectedLevel / 2][1], textColors[selectedLevel / 2][2], true, true);
            // Track name and mode name follow the planet name, all in the pair's text color.
            drawShadowedText(g, GameStorage.localizedArray(GameStorage.trackNames)[selectedLevel], centerX - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.trackNames)[selectedLevel]) >> 1), centerY - g.getFont().getHeight() + 2, textColors[selectedLevel / 2][0], textColors[selectedLevel / 2][1], textColors[selectedLevel / 2][2], true, true);
            drawShadowedText(g, GameStorage.localizedArray(GameStorage.modeNames)[GameStorage.currentSlot()], centerX - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.modeNames)[GameStorage.currentSlot()]) >> 1), centerY + 8, textColors[selectedLevel / 2][0], textColors[selectedLevel / 2][1], textColors[selectedLevel / 2][2], true, true);
        }
        
        // Drawn after the intro panel, so it covers it; centerY + 34 puts the answers on the
        // panel's bottom edge.
        if (overlayOpen) {
            setSoftKeyLit(4);
            drawFramedRect(g, centerX, centerY, 128, 68, null, trackColors[selectedLevel / 2][0], trackColors[selectedLevel / 2][1], trackColors[selectedLevel / 2][2],  trackColors[selectedLevel / 2][3], trackColors[selectedLevel / 2][4], trackColors[selectedLevel / 2][5]);
            drawQuitQuestion(g, 128, centerY + 34, textColors[selectedLevel / 2][0], textColors[selectedLevel / 2][1], textColors[selectedLevel / 2][2]);
        }
    }
    
     /**
     * Updates the active race.
     *
     * <p>Responsible for:
     * <ul>
     *   <li>Intro and quit question toggling</li>
     *   <li>Vehicle physics</li>
     *   <li>Opponent updates</li>
     *   <li>Start countdown and timed effects</li>
     *   <li>Race completion</li>
     * </ul>
     *
     * @return Next state identifier.
     */
    public static final byte updateRace() {
        // The flag is consumed each time; the intro cannot be toggled while the quit question is
        // open.
        if (hashHeld) {
            hashHeld = false;
            
            if (!overlayOpen) {
                showingIntro = !showingIntro;
            }
        }
        
        // The intro panel pauses everything, including the countdown and the quit toggle.
        if (showingIntro) {
            return 0;
        }
        
        // The soft key toggles the quit question and is consumed.
        if (softKeyRightHeld) {
            softKeyRightHeld = false;
            overlayOpen = !overlayOpen;
        }
        
        // While the question is open the race is frozen; confirming goes to the menu without
        // recording anything.
        if (overlayOpen) {
            if (fireAltHeld) {
                fireAltHeld = false;
                overlayOpen = false;
                return 2;
            }
            return 0;
        }
        
        // Player physics first, then opponents, then the track, then the countdown and timed
        // effects.
        RacePhysics.update(frameDelta);
        
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].update(frameDelta);
            }
        }
        
        raceTrack.update(frameDelta);
        updateCountdown(frameDelta);
        
        // A finished race waits about 3.9 s of state time, which RacePhysics.updateRaceState zeroes
        // at the finish, or for fire. place below 3 leads to the win results (5), anything
        // else to state 4, which saves the lap and returns to the menu.
        if (RacePhysics.raceState == 2 && isTimeUp(4)) {
                if (RacePhysics.place < 3) {
                    return 5;
                }
                return 4;
        }
        return 0;
    }
    
    /**
     * Sets a temporary visual effect, unless the same effect is still running.
     *
     * @param effectType   Effect identifier.
     * @param duration Effect duration.
     */
    public static final void setFlashEffect(int effectType, int duration) {
        // A different effect replaces the current one, but the same effect restarts only after it
        // ended, so updateCountdown can call this every frame without resetting its timer.
        if (flashKind != effectType || flashDuration == 0) {
            flashKind = effectType;
            flashDuration = duration;
            flashTimer = 0;
        }
    }
    
    /**
     * Draws race overlays: the start lights, the race result and the timed messages.
     *
     * @param g Graphics context.
     */
    public static final void drawRaceOverlay(Graphics g) {
        int yPos;
        
        // The start lights and banner are drawn until raceTime reaches 1024, and they take priority
        // over every other overlay.
        if (raceTime < 1024) {
            // The banner is drawn at bannerY in whole pixels from the top of the play area.
            GameStorage.loadedSprites[31].draw(g, centerX - GameStorage.loadedSprites[31].width / 2, clipY + (bannerY >> 8), 0, false);
            
            int topLight, leftLight, rightLight;
            
            // Kind 1 lights the top light, 2 adds the left, 3 lights all three; anything else
            // leaves them dark.
            switch (flashKind) {
                case 1:
                    topLight = 1;
                    leftLight = 0;
                    rightLight = 0;
                    break;
                case 2:
                    topLight = 1;
                    leftLight = 1;
                    rightLight = 0;
                    break;
                case 3:
                    topLight = 1;
                    leftLight = 1;
                    rightLight = 1;
                    break;
                default:
                    topLight = 0;
                    leftLight = 0;
                    rightLight = 0;
            }
            
            // Each light is one half of sprite 39: half 0 when its flag is 0, half 1 when it is 1.
            int halfMarkerWidth = GameStorage.loadedSprites[39].width / 2;
            
            // The top light sits 6 px above the banner and is centered; the other two sit 12 px
            // below it, side by side around centerX.
            GameStorage.loadedSprites[39].drawRegionClipped(g, topLight * halfMarkerWidth, 0, centerX - (halfMarkerWidth / 2), clipY +  (bannerY >> 8) - 6, halfMarkerWidth, GameStorage.loadedSprites[39].height, 0, false);
            GameStorage.loadedSprites[39].drawRegionClipped(g, leftLight * halfMarkerWidth, 0, centerX - halfMarkerWidth, clipY +  (bannerY >> 8) + 12, halfMarkerWidth, GameStorage.loadedSprites[39].height, 0, false);
            GameStorage.loadedSprites[39].drawRegionClipped(g, rightLight * halfMarkerWidth, 0, centerX, clipY +  (bannerY >> 8) + 12, halfMarkerWidth, GameStorage.loadedSprites[39].height, 0, false);
            return;
        } else if(RacePhysics.raceState == 2) {
            yPos = clipY + 20;
            String text = formatTime(raceTime);
            
            drawShadowedText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), yPos, 255, 255, 255, true, true);
            yPos += (g.getFont().getHeight() + 2);
            
            if (RacePhysics.place < 3) {
                drawShadowedText(g, GameStorage.localized(GameStorage.congratsText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.congratsText)) >> 1), yPos, 255, 255, 255, true, true);
                yPos += (g.getFont().getHeight() + 2);
                
                drawShadowedText(g, GameStorage.localizedArray(GameStorage.winTexts)[0], centerX - (g.getFont().stringWidth(GameStorage.localizedArray(GameStorage.winTexts)[0]) >> 1), yPos, 255, 255, 255, true, true);
                yPos += (g.getFont().getHeight() + 2);
                
                text = RacePhysics.score + " " + GameStorage.localized(GameStorage.goldansText);
                drawShadowedText(g, text, centerX - (g.getFont().stringWidth(text) >> 1), yPos, 255, 255, 255, true, true);
            } else {
                drawShadowedText(g, GameStorage.localized(GameStorage.failText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.failText)) >> 1), yPos, 255, 255, 255, true, true);
            }
            
            return;
        }
        
        // Messages sit just above 50 px from the top of the play area; kinds not listed draw
        // nothing.
        switch (flashKind) {
            case 4:
                drawShadowedText(g, GameStorage.localized(GameStorage.nextLapText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.nextLapText)) >> 1), clipY + 50 - g.getFont().getHeight(), 255, 255, 255, true, false);
                return;
                
            case 6:
                drawShadowedText(g, GameStorage.localized(GameStorage.boostText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.boostText)) >> 1), clipY + 50 - g.getFont().getHeight(), 255, 255, 255, true, false);
                return;
                
            case 7:
            	drawShadowedText(g, GameStorage.localized(GameStorage.missileText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.missileText)) >> 1), clipY + 50 - g.getFont().getHeight(), 255, 255, 255, true, false);
                return;
                
            case 8:
                drawShadowedText(g, GameStorage.localized(GameStorage.goldansText), centerX - (g.getFont().stringWidth(GameStorage.localized(GameStorage.goldansText)) >> 1), clipY + 50 - g.getFont().getHeight(), 255, 255, 255, true, false);
                return;
                
            case 9:
                // Visible while bit 8 of flashTimer is clear: shown for 256 units, hidden for the
                // next 256.
                if ((flashTimer / 256 & 1) == 0) {
                    GameStorage.loadedSprites[46].draw(g, centerX - (GameStorage.loadedSprites[46].width / 2), clipY + 40, 0, false);
                }
                return;
        }
    }
    
    /**
     * Advances the timed effect and the start countdown.
     *
     * @param deltaTime Frame delta time.
     */
    public static final void updateCountdown(int deltaTime) {
        // The timer grows until it reaches the duration; on the next frame the effect ends and
        // flashKind becomes -1.
        if (flashDuration != 0) {
            if (flashTimer < flashDuration) {
                flashTimer += deltaTime;
            } else {
                flashDuration = 0;
                flashKind = -1;
            }
        }
        
        // Stage by raceTime: below -3072 the banner slides in, then kinds 1, 2 and 3 for one
        // 1024-unit stage each, and from 0 to 1023 the banner slides out.
        if (raceTime < -3072) {
        	setFlashEffect(0, 1024);
            // 32 units per delta unit in 1/256 px: frameDelta 64 moves 2048, that is 8 px; X stops
            // at 2560, which is 10 px.
            bannerX -= deltaTime << 5;
            
            if (bannerX < 2560) {
                bannerX = 2560;
            }
            
            // Y moves down at the same rate and stops at half the play height minus 25 px: 79 px
            // with a 208 px area.
            bannerY += deltaTime << 5;
            
            if (bannerY > (clipHeight / 2) - 25 << 8) {
                bannerY = (clipHeight / 2) - 25 << 8;
                return;
            }
        } else if (raceTime < -2048) {
        	setFlashEffect(1, 1024);
        } else if (raceTime < -1024) {
        	setFlashEffect(2, 1024);
        } else if (raceTime < 0) {
        	setFlashEffect(3, 1024);
        } else if (raceTime < 1024) {
            // X returns to its start at (clipWidth / 2) + 20 px.
            bannerX += deltaTime << 5;
            
            if (bannerX > (clipWidth / 2) + 20 << 8) {
              bannerX = (clipWidth / 2) + 20 << 8;
            }
            
            // Y moves up at twice the entry rate back to -35 px, above the play area.
            bannerY -= deltaTime << 6;
            
            if (bannerY < -8960) {
                bannerY = -8960;
            }
        }
    }
    
    public static final void drawHud(Graphics g) {
        // Overlays are drawn first, so the HUD elements below go on top of them.
        drawRaceOverlay(g);
        
        // Score and rocket stock show only in mode 0.
        if (GameStorage.currentSlot() == 0) {
            // Score is right-aligned 10 px from the right edge with its icon in the last 9 px.
            String text = String.valueOf(RacePhysics.score);
            
            drawFontText(g, text, clipX + clipWidth -  10 - (charWidth * text.length()), clipY + 1, 255, 255, 15);
            GameStorage.loadedSprites[55].drawRegionClipped(g, 0, 0, clipX + clipWidth - 9,  clipY + 1, 8, 8, 0, false);
            
        }
        
        // Rocket stock goes one row below the score, 11 px from the top.
        if (GameStorage.currentSlot() == 0) {
            String text = String.valueOf(RacePhysics.rocketCount);
            drawFontText(g, text, clipX + clipWidth - 10 - (charWidth * text.length()), clipY + 11, 255, 255, 15);
            GameStorage.loadedSprites[55].drawRegionClipped(g, 8, 0, clipX + clipWidth - 9,  clipY + 11, 8, 8, 0, false);
        }
        
        // Icon drawn in the bottom-right corner in every mode.
        GameStorage.loadedSprites[55].drawRegionClipped(g, 16, 0, clipX + clipWidth - 9,  clipY + clipHeight - 9, 8, 8, 0, false);
        
        // Boost counter
        if (RacePhysics.nitroCount != 0 || RacePhysics.nitroActive) {
            // A 2 by 4 px red mark at the bottom right shows while nitro is stocked or running.
            g.setColor(255, 0, 0);
            g.fillRect(clipX + clipWidth - 12, clipY + clipHeight - 5, 2, 4);
        }
        
        if (RacePhysics.nitroActive) {
            // The gauge shrinks from half the play height to zero as nitroTimer goes from 0 to
            // 6144. At 3072 with a 208 px area it is 104 * 3072 / 6144 = 52 px.
            int gaugeHeight = (clipHeight / 2) * (6144 - RacePhysics.nitroTimer) / 6144;
            
            g.setColor(255, 0, 0);
            g.fillRect(clipX + clipWidth - 6, clipY + clipHeight - 10 - gaugeHeight, 2, gaugeHeight);
        }
        
        // The progress bar appears only once the start lights are gone, when raceTime reaches
        // 1024.
        if (raceTime >= 1024) {
            // The bar runs 56 px from barStartX to barEndX.
            int barEndX = (clipX + 3) + 56;
            // The bar starts 3 px in from the left of the play area.
            int barStartX = (clipX + 3);
            
            // Two 1 px lines, white over grey, form the bar.
            g.setColor(255, 255, 255);
            g.fillRect(barStartX, clipY +  5, barEndX - barStartX, 1);
            
            g.setColor(170, 170, 170);
            g.fillRect(barStartX, clipY +  6, barEndX - barStartX, 1);
            
            // End caps come from sprite 55; the right one uses transform 2.
            GameStorage.loadedSprites[55].drawRegionClipped(g, 24, 0, barStartX, clipY +  3, 2, 6, 0, false);
            GameStorage.loadedSprites[55].drawRegionClipped(g, 24, 0, barEndX, clipY +  3, 2, 6, 2, false);
            
            int lap, markerX;
            // One tick for each boundary between passes: raceLaps 3 gives two ticks.
            for (lap = 1; lap < RacePhysics.raceLaps; lap++) {
                // Tick positions are even fractions of the bar: with raceLaps 3 the first sits 56
                // * 1 / 3 = 18 px in.
                markerX = barStartX + (barEndX - barStartX) * lap / RacePhysics.raceLaps;
                g.fillRect(markerX, clipY +  4, 2, 4);
            }
            
            // Marker position is the progress fraction of the bar. With raceLaps 3, 100 segments
            // and segment 50 of the second pass, it is 56 * 150 / 300 = 28 px.
            markerX = (barEndX - barStartX) * (RacePhysics.segmentIndex + RacePhysics.lapsDone * Track.segments.length) / (RacePhysics.raceLaps * Track.segments.length);
            // The progress marker is drawn at that offset from the bar start.
            GameStorage.loadedSprites[55].drawRegionClipped(g, 26, 0, barStartX + markerX, clipY +  3, 6, 6, 0, false);
        }
    }
    
    // ============================ HELP TEXT LOADING ========================
    /**
     * Loads localized help text resources for the specified language.
     *
     * @param languageId Language identifier.
     */
    public static final void loadHelpText(int languageId) {
        // The old texts are released first, so switching language leaves no stale lines.
        clearHelpText();
        
        helpGeneralText = GameStorage.readStringTable("HelpGen_" + languageId + ".tex");
        helpArcText = GameStorage.readStringTable("HelpArc_" + languageId + ".tex");
        helpTatText = GameStorage.readStringTable("HelpTat_" + languageId + ".tex");
        // Credits come from one file for every language.
        creditsText = GameStorage.readStringTable("c.tex");
        endingText = GameStorage.readStringTable("Ending_" + languageId + ".tex");
    }
    
    /**
     * Releases cached help text resources.
     */
    public static final void clearHelpText() {
        // Only helpGeneralText is null-checked; loadHelpText sets all five arrays together, so the
        // rest are taken to be present too.
        if (helpGeneralText != null) {
            for (int i = 0; i < helpGeneralText.length; i++) {
                helpGeneralText[i] = null;
            }
            
            helpGeneralText = null;
            
            for (int i = 0; i < helpArcText.length; i++) {
                helpArcText[i] = null;
            }
            
            helpArcText = null;
            
            for (int i = 0; i < helpTatText.length; i++) {
                helpTatText[i] = null;
            }
            
            helpTatText = null;
            
            for (int i = 0; i < creditsText.length; i++) {
                creditsText[i] = null;
            }
            
            creditsText = null;
            
            for (int i = 0; i < endingText.length; i++) {
                endingText[i] = null;
            }
            
            endingText = null;
        }
    }
    
    // =========================== STRING FORMATTING ========================
    /**
     * Formats a time in 1/1024 second units into a readable timer string.
     *
     * @param time Timer value in 1/1024 seconds.
     * @return Formatted timer string.
     */
    public static final String formatTime(int time) {
        // 0 shows dashes, the same as an empty record row.
        if (time == 0) {
            return "--------";
        } else {
            // 61440 units make one minute, 60 * 1024.
            int minutes = time / 61440;
            // Whole seconds minus those in the full minutes.
            int seconds = (time >> 10) - (minutes * 60);
            // Thousandths of a second left over: 64000 units give minutes 1, seconds 62 - 60 = 2
            // and 62500 - 62000 = 500.
            int ms = (time * 1000 >> 10) - ((minutes * 60) + seconds) * 1000;
            // Pads minutes and seconds to two digits and thousandths to three, so 64000 prints
            // 01'02"500.
            return "" + (minutes < 10 ? "0" : "") + minutes
            + "\'" + (seconds < 10 ? "0" : "") + seconds
            + "\"" + (ms < 100 ? "0" : "") + (ms < 10 ? "0" : "") + ms;
        }
    }
    
    // ======================== PUBLIC DRAWING METHODS ========================
    /**
     * Fills a rectangular region, blending tiles of the scratch sprite when not opaque.
     *
     * @param g Graphics context.
     * @param x Rectangle X position.
     * @param y Rectangle Y position.
     * @param w Rectangle width.
     * @param h Rectangle height.
     * @param r Red component.
     * @param gr Green component.
     * @param b Blue component.
     * @param a Alpha component.
     */
    public static final void fillRectWithAlpha(Graphics g, int x, int y, int w, int h, int r, int gr, int b, int a) {
        int argb;
        // Opens the clip to the whole screen so the fill can reach outside the play area.
        g.setClip(0, 0, screenWidth, screenHeight);
        
        // An opaque fill needs no blending and uses fillRect directly.
        if (a == 255) {
            g.setColor(r, gr, b);
            g.fillRect(x, y, w, h);
        } else {
            // Packs the color as ARGB, alpha in the top byte.
            argb = (a << 24) | (r << 16) | (gr << 8) | b;
            
            // Every pixel of the 32x32 scratch tile takes the same color.
            for (int i = 0; i < fillTile.pixels.length; i++) {
                fillTile.pixels[i] = argb;
            }
            
            fillTile.image = null;
            // Clips to the rectangle so tiles at the right and bottom edges are cut to size.
            g.setClip(x, y, w, h);
            
            // Covers the rectangle with tiles in rows and columns of 32 px.
            for (int iy = y; iy < y + h; iy += fillTile.height) {
                for (int ix = x; ix < x + w; ix += fillTile.width) {
                    fillTile.draw(g, ix, iy, 0, false);
                }
            }
        }
        
        // Always ends with the play-area clip, whatever clip was set before the call.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws an outlined rounded rectangle.
     *
     * @param g Graphics context.
     * @param centerX Center X coordinate.
     * @param centerY Center Y coordinate.
     * @param width Rectangle width.
     * @param height Rectangle height.
     * @param style If null, the rectangle is filled with the fill color.
     * @param red Outline red component.
     * @param green Outline green component.
     * @param blue Outline blue component.
     * @param fillRed Fill red component.
     * @param fillGreen Fill green component.
     * @param fillBlue Fill blue component.
     */
    public static final void drawFramedRect(Graphics g, int centerX, int centerY, int width, int height, Sprite style, int red, int green, int blue, int fillRed, int fillGreen, int fillBlue) {
        // Only a null style fills the interior, with the fill color.
        if (style == null) {
            fillRectWithAlpha(g, centerX - width / 2, centerY - (height / 2), width, height, fillRed, fillGreen, fillBlue, 255);
        }
        
        g.setColor(red, green, blue);
        // A 1 px outline around the rectangle.
        g.drawRect(centerX - width / 2, centerY - (height / 2), width, height);
        g.setColor(red, green, blue);
        // A rounded outline 1 px further out in the same color gives a double border.
        g.drawRoundRect(centerX - (width / 2) - 1, centerY - (height / 2) - 1, width + 2, height + 2, 2, 2);
    }
    
    // ===================== MENU INPUT HELPERS ===============================
    /**
     * Moves a menu cursor according to current directional input.
     *
     * @param horizontal Horizontal movement flag.
     * @param cursor Current cursor index.
     * @param itemCount Total menu items.
     * @param wrap If true the cursor wraps around, otherwise it stops at the ends.
     * @param swapKeys Swaps the previous and next keys.
     * @return Updated cursor index.
     */
    public static final byte navigateMenu(boolean horizontal, byte cursor, int itemCount, boolean wrap, boolean swapKeys) {
        boolean prevPressed, nextPressed;
        
        // Vertical lists use up or raw 1 for previous and down or raw 6 for next; horizontal ones
        // use left and right.
        if (!horizontal) {
            if (!swapKeys) {
                prevPressed = upHeld || key1Held;
                nextPressed = downHeld || key6Held;
            } else {
                prevPressed = downHeld || key6Held;
                nextPressed = upHeld || key1Held;
            }
        } else if (!swapKeys) {
            prevPressed = leftHeld;
            nextPressed = rightHeld;
        } else {
            prevPressed = rightHeld;
            nextPressed = leftHeld;
        }
        
        // Previous wins when both directions are held, and the cursor moves at most one step per
        // call.
        if (prevPressed) {
            cursor = (byte) (cursor - 1);
            
            // Example with 3 items: previous from 0 wraps to 2 when wrap is true, and stays at 0
            // otherwise.
            if (cursor < 0) {
                if (!wrap) {
                    cursor = 0;
                } else {
                cursor = (byte) (itemCount - 1);
                }
            }
        } else if (nextPressed) {
            // Example with 3 items: next from 2 wraps to 0 when wrap is true and stays at 2
            // otherwise.
            cursor = (byte) (cursor + 1);
            
            if (cursor >= itemCount) {
                if (!wrap) {
                    cursor = (byte) (itemCount - 1);
                } else {
                    cursor = 0;
                }
            }
        }
        
        return cursor;
    }
}
