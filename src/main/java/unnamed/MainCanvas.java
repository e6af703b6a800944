/*
 * Runs the whole game as one full-screen canvas. The run loop measures each frame, advances the
 * current screen through updateState and then repaints it. A screen state starts with stateStep 0.
 * On that tick transitionTo runs the state's loader behind a loading screen, and later ticks call
 * the state's update method, whose nonzero return value names the next state. Menus, race, results
 * and audio all share the public static fields declared here, so any method can read the input
 * flags, viewport, timers or cursors that another one set. Key events only set flags, and
 * updateMenuInput or clearKeys consume them once per tick.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance exists and is stored in instance, because the static helpers below need it for
 * repaints, player listening and resource loading.
 */
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener 
{
	
public static XtremeIgnition midlet;
public static MainCanvas instance;

public static Thread thread = null;

/**
 * Input flags set by setKeyHeld. Since keyPressed clears every flag first, at most the flags of
 * one key are true at a time.
 */
public static boolean  upHeld, downHeld, leftHeld, rightHeld, fireHeld, firePressed, 
					   softKeyRightHeld, key1Held, key6Held, hashHeld, key2Held, key8Held;

/**
 * elapsedTime counts frameDelta units, 1024 per second, since the last transitionTo or menu page
 * change; lastFrameTime is the wall-clock millisecond time of the previous frame.
 */
public static long lastFrameTime, elapsedTime;
/**
 * Duration of the current frame in 1/1024 second units, clamped by run to 32..127.
 */
public static int frameDelta;

/**
 * Race clock in 1/1024 second units; initRace starts it at -4096 so the countdown in updateCamera
 * has four seconds to run before zero.
 */
public static int raceOffset;

/**
 * viewX and viewY are the top-left corner of the centred play area, and centerX and centerY are
 * its middle, all in screen pixels.
 */
public static int screenWidth, screenHeight, viewX, viewY, viewWidth, viewHeight, centerX, centerY;

/**
 * raceIntroOpen and raceMenuOpen drive both the title-art animation on menu page 0 and the
 * overlays during a race; paused blocks updateState until fire is held.
 */
public static boolean raceMenuOpen, raceIntroOpen, paused;

/**
 * 0 draws the current screen, 1 draws the loading text and 2 blacks out the whole screen, as set
 * by transitionTo.
 */
public static byte drawMode;

public static boolean needsRepaint = false;

public static String versionText;

/**
 * Which soft-key columns drawSoftKeys shows; mirrored swaps which screen corner each column goes
 * to.
 */
public static boolean softLeftLit, softRightLit, softFireLit, mirrored;
                                  
public static boolean musicChoiceEnabled, vibrateChoiceEnabled;

public static boolean vibrateOn;

/**
 * Sound level index into the TEXT_SOUND_LEVELS list, where 0 means music off; playMusic sets
 * volume to this value times 25.
 */
public static byte soundSetting;

public static Image softKeysImage;

public static Player player;
public static boolean loopMusic;

/**
 * A 32x32 scratch sprite that fillRectBlended refills with one colour and tiles across translucent
 * rectangles.
 */
public static Sprite fillTile = new Sprite( 32, 32 );

/**
 * Lines of the help pages, credits and ending text, loaded per language by loadHelpText and
 * scrolled by drawCredits.
 */
public static String[] helpGeneralLines, helpArcLines, helpTatLines, creditsLines, endingLines; 

/**
 * screenState is 1 splash, 2 menus, 3 race, 4 record-only save, 5 results; stateStep 0 means the
 * state's loader has not yet run.
 */
public static byte screenState, nextState, stateStep;


public static Track track;
public static RaceStats raceStats;

public static Racer[] opponents;


public static Image splashImage;


public static boolean splashDone = false;	

/**
 * Frame arrays built in initRace with Sprite.buildFrames and released in freeRace.
 */
public static Sprite[][] racerFrames, racerAltFrames;
public static Sprite[] carSprites, flagSprites;
public static Sprite[][] cloudFrames;

/**
 * Set to 3 when no record is to be highlighted; result loaders store the SaveData.addRecord return
 * value here, and values below 3 make startGame open the track list.
 */
public static byte savedValue;
public static byte menuPage;
public static byte menuCursor, savedCursor;
/**
 * pageScroll and scrollY are fixed-point pixels with 8 fraction bits; scrollSpeed is in pixels per
 * second, because adding (scrollSpeed << 8) * frameDelta >> 10 each frame sums to scrollSpeed << 8
 * over 1024 units.
 */
public static int pageScroll, scrollY, scrollSpeed;
public static boolean bounceDown;
public static boolean coreSplashShown;
/**
 * countdownTicks counts frameDelta units up to countdownLength for the light phase countdownPhase;
 * a length of 0 means no phase timer is running.
 */
public static int countdownTicks, countdownLength;
public static int countdownPhase;
/**
 * Position of the start-light gantry in fixed-point pixels with 8 fraction bits, moved by
 * updateCamera.
 */
public static int cameraX, cameraY;
public static Sprite fontSprite;
/**
 * Colour the font sprite was last recoloured to, so drawBitmapText only recolours when the
 * requested colour changes.
 */
public static short textRed, textGreen, textBlue, glyphWidth, glyphHeight;

/**
 * Glyph order of the bitmap font strip; a character's index here selects its column in sprite 42,
 * and characters not listed are drawn as blank space.
 */
public static String fontChars = "0123456789/'\"G-";

/**
 * RGB colours selected by a trailing "$0" or "$1" on a scrolled text line.
 */
public static int[][] markupColors = {
	{ 192, 192, 255 },
	{ 92, 92, 230 }
};

/**
 * Per track pair, indexed by track index / 2: three frame-line RGB values then three fill RGB
 * values for the race overlays.
 */
public static int[][] raceColorsA = {
	  {  43,  29,   0, 127, 138,  76 },
	{   0,   5,  45, 119, 124, 169 },
	{ 255, 201, 107,  84,  12,   0 },
	{   4,   0,  43, 164, 144, 186 }
};

/**
 * Per track pair: the first three entries colour overlay text; only those three are read.
 */
public static int[][] raceColorsB = {
	{ 255, 224,  81,  43,  29,   0 },
	{ 255, 255, 255,   0,   5,  45 },
	{ 255, 201, 107,   0,   0,   0 },
	{ 255, 255, 255,   4,   0,  43 }
};

/**
 * Pauses updates and stops music when the canvas is hidden; needsRepaint makes the next paint wipe
 * the screen white first.
 */
public final  void hideNotify() {

	paused = true;
	needsRepaint = true;
	
	stopMusic();

}

/**
 * Restarts the menu theme only on the menu state with sound on, since hideNotify stopped the
 * player.
 */
public final void showNotify() {
	// paused stays set, so updates wait for fire after returning.
	needsRepaint = true;
	
	if (screenState == 2 && soundSetting != 0)
		playMusic( "/Theme.mid", "audio/midi", true );

}

/**
 * Clamps the requested size to the screen and centres it; on a 176x208 screen, 128x128 gives viewX
 * 24, viewY 40, centerX 88 and centerY 104.
 */
public static final void setViewport( int w, int h ) {
	
	if (w > screenWidth)
	{
		w = screenWidth;
	}
	if (h > screenHeight)
	{
		h = screenHeight;
	}
	
	viewWidth = w;
	viewHeight = h;
	
	// Halving the spare space with >> 1 centres the viewport, rounding toward the top-left corner
	// on odd differences.
	viewX = (screenWidth - viewWidth) >> 1;
	viewY = (screenHeight - viewHeight) >> 1;
	
	centerX = viewX + (viewWidth >> 1);
	centerY = viewY + (viewHeight >> 1);
	
}

/**
 * Every layout uses the fixed 128x128 play area, centred in whatever screen size is reported.
 */
public static final void setScreenSize( int w, int h ) {
	
	screenWidth = w;
	screenHeight = h;
	
	setViewport( 128, 128 );

}

/**
 * Recomputes the viewport whenever the device reports a new canvas size.
 */
public final void sizeChanged( int w, int h ) {
	
	setScreenSize( w, h );

}

/**
 * Loads the splash and soft-key images, reads saved settings and queues state 1 with stateStep 0,
 * so the first tick of the loop runs the splash loader. A failed image load leaves its field null.
 */
public MainCanvas( XtremeIgnition mid ) {
	super(false);
	this.setFullScreenMode( true );
	
	midlet = mid;
	instance = this;
	
	try {
		splashImage = Image.createImage( "/splash.png" );
	} catch ( Exception ex ) { }
	
	lastFrameTime = System.currentTimeMillis();
	

	// Reads the version from the application descriptor property for display on the options page.
	versionText = "Ver. " + mid.getAppProperty( "MIDlet-Version" );
	
	mirrored = false;

	setScreenSize( this.getWidth(), this.getHeight() );

	
	/* read save data */

	SaveData.load();
	
	musicChoiceEnabled = true;
	// Saved sound level and vibrate flag are copied into the static fields that the options page
	// and playMusic read.
	soundSetting = SaveData.getSetting( SaveData.SOUND );

	vibrateChoiceEnabled = true;
	vibrateOn = ( SaveData.getSetting( SaveData.VIBRATE ) == 0 ? false : true );

	
	/* transition to first state */
	
	screenState = 1;
	stateStep = 0;
	
	// 3 marks that no record is to be highlighted, so startGame opens the title page rather than
	// the track list.
	savedValue = 3;

	try {
		softKeysImage = Image.createImage( "/SoftKeys.png" );
	} catch( Exception ex ) { }
	
	return;
}

/**
 * Clears paused and starts the loop thread; run keeps going only while thread is non-null.
 */
public final void startLoop() {
	paused = false;
	thread = new Thread(this);
	thread.start();
	
	return;
}

/**
 * Ending the loop this way makes run leave its while loop and call destroyApp.
 */
public static final void stopLoop() {
	thread = null;
	
	stopMusic();
	
	return;
}

/**
 * Game loop: one updateState and one synchronous repaint per pass, with a sleep to hold frames to
 * about 32 ms.
 */
public final void run() {

	int delta;

	while( thread != null ) {

		long now = System.currentTimeMillis();		
		// Converts elapsed milliseconds to 1/1024 second units; 50 ms gives 51200 / 1000 = 51.
		delta = (int)( (now - lastFrameTime) << 10 ) / 1000;

		// Clamps the step so a stall never advances logic more than 127 units (about 124 ms) and a
		// fast frame still counts as 32 units.
		if ( delta > 127 )
			delta = 127;
		if ( delta < 32 )
			delta = 32;
				
		frameDelta = delta;
		
		lastFrameTime = now;
		
		updateState();
		
		// serviceRepaints blocks until paint has run, so drawing never overlaps the next update.
		instance.repaint( 0, 0, getWidth(), getHeight() );
		instance.serviceRepaints();
		
		// Time spent on this frame's update and paint, measured from the frame start stored above.
		long runtime = System.currentTimeMillis() - lastFrameTime;
			
		/* wait if run time less than one frame */
		if ( runtime < 32 )
		{
			try
			{
				// Pads the frame to 32 ms; for example, a 12 ms frame sleeps 20 ms.
				Thread.currentThread().sleep( 32 - runtime );
			} catch (InterruptedException ex) {}
		}

		Thread.yield();
	}

	// Reached only after stopLoop nulls thread.
	midlet.destroyApp(true);
	return;
}

/**
 * Maps a key code to its input flags; raw codes -7, -6, 1 and 6 are checked before the number
 * keys, and any other code falls back to the device game action.
 */
public final void setKeyHeld( int keyCode, boolean state ) {

	switch ( keyCode ) {
		case -7:
			fireHeld = state;
			firePressed = state;
			break;
		case -6:
			softKeyRightHeld = state;
			break;
		case 1:
			key1Held = state;
			break;
		case 6:
			key6Held = state;
			break;
		// KEY_STAR, 0, 1, 3, 7 and 9 match here with no effect, so they never reach the
		// game-action fallback.
		case KEY_POUND:
			hashHeld = state;
			break;
		case KEY_STAR:
			break;
		case KEY_NUM0:
		case KEY_NUM1:
			break;
		// Key 2 sets both key2Held and upHeld, so menus treat it as up.
		case KEY_NUM2:
			key2Held = state;
			upHeld = state;
			break;
		case KEY_NUM3:
			break;
		case KEY_NUM4:
			leftHeld = state;
			break;
		case KEY_NUM5:
			fireHeld = state;
			firePressed = state;
			break;
		case KEY_NUM6:
			rightHeld = state;
			break;
		case KEY_NUM7:
			break;
		case KEY_NUM8:
			key8Held = state;
			downHeld = state;
			break;
		case KEY_NUM9:
			break;
		default:
			// Device-specific keys such as a joystick are resolved through their game action.
			switch ( getGameAction( keyCode ) ) {
				case UP:
					upHeld = state;
					break;
				case LEFT:
					leftHeld = state;
					break;
				case RIGHT:
					rightHeld = state;
					break;
				case DOWN:
					downHeld = state;
					break;
				case FIRE:
					fireHeld = state;
					firePressed = state;
					break;
			}
			break;
	}
}

/**
 * Clearing first means only the latest key's flags are true; each press is seen for one tick,
 * because updateMenuInput and others clear the flags after use.
 */
public final void keyPressed( int keyCode ) {
	clearKeys();
	setKeyHeld( keyCode, true );

	return;
}

/**
 * Any release clears every flag, not only the released key's.
 */
public final void keyReleased( int keyCode ) {
	clearKeys();
	
	return;
}

public static final void clearKeys() {
	upHeld = false;
	downHeld = false;
	leftHeld = false;
	rightHeld = false;
	fireHeld = false;
	firePressed = false;
	softKeyRightHeld = false;
	key1Held = false;
	key6Held = false;
	hashHeld = false;
	key2Held = false;
	key8Held = false;
	
	return;
}

/**
 * Button codes: 1 left only, 2 right only, 3 fire only, 4 left and right, 5 left and fire; any
 * other value leaves all three off.
 */
public static final void setSoftKeyHighlight( int button ) {
	softLeftLit = softRightLit = softFireLit = false;
	
	switch ( button ) {
		case 1:
			softLeftLit = true;
			break;
		case 2:
			softRightLit = true;
			break;
		case 3:
			softFireLit = true;
			break;
		case 4:
			softLeftLit = true;
			softRightLit = true;
			break;
		case 5:
			softLeftLit = true;
			softFireLit = true;
			break;
	}
}

/**
 * The soft-key image holds three equal columns (left, right, fire), each drawn in the bottom
 * corner of the viewport with a 1-pixel inset.
 */
public static final void drawSoftKeys( Graphics g ) {
	
	// With a 60-pixel-wide image, each column is 20 pixels, and sk2X is viewX + viewWidth - 21.
	int buttonWidth = softKeysImage.getWidth() / 3;
	int sk1X = viewX + 1;
	int sk2X = viewX + viewWidth - 1 - buttonWidth;
	int skY = viewY + viewHeight - 1 - softKeysImage.getHeight();
	
	// Column 0 goes to the right-hand slot when mirrored is false and to the left-hand slot when
	// it is true; columns 1 and 2 use the opposite slots.
	if ( softLeftLit ) {
		if ( !mirrored ) {
			Sprite.drawImageRegion( g, softKeysImage, 0 * buttonWidth, 0, sk2X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
		else {
			Sprite.drawImageRegion( g, softKeysImage, 0 * buttonWidth, 0, sk1X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
	}
	
	if ( softRightLit ) {
		if ( mirrored ) {
			Sprite.drawImageRegion( g, softKeysImage, 1 * buttonWidth, 0, sk2X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
		else {
			Sprite.drawImageRegion( g, softKeysImage, 1 * buttonWidth, 0, sk1X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
	}
	
	if ( softFireLit ) {
		if ( mirrored ) {
			Sprite.drawImageRegion( g, softKeysImage, 2 * buttonWidth, 0, sk2X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
		else {
			Sprite.drawImageRegion( g, softKeysImage, 2 * buttonWidth, 0, sk1X, skY, buttonWidth, softKeysImage.getHeight(), 0 );
		}
	}
}


/**
 * Runs the loader for a state while the loading text is on screen, then blacks out one frame. Keys
 * are cleared and elapsedTime is reset so input and timers from the loading period do not carry
 * into the new state.
 */
public static final void transitionTo( int state ) {
	
	drawMode = 1;				// draw loading screen
	
	instance.repaint( 0, 0, screenWidth, screenHeight );
	instance.serviceRepaints();
	
	// State 4 runs applyTrackChoice and 5 runs saveRaceResult; any other value runs no loader.
	switch ( state ) {
		case 1:
			showSplash();
			break;
		case 2:
			startGame();
			break;
		case 3:
			initRace();
			break;
		case 4:
			applyTrackChoice();
			break;
		case 5:
			saveRaceResult();
			break;
	}
	
	drawMode = 2;				// blackout the screen for a frame
	
	instance.repaint( 0, 0, screenWidth, screenHeight );
	instance.serviceRepaints();
	
	// Discards keys pressed during a long load so they do not trigger the first update of the new
	// state.
	clearKeys();
	
	elapsedTime = 0;
	
	drawMode = 0;				// draw for real

	return;
}

/**
 * Releases what a state's loader created; state 4 needs nothing released here.
 */
public static final void exitState( int state ) {
	
	switch ( state ) {
		case 1:
			hideSplash();
			return;
		case 2:
			leaveGame();
			return;
		case 3:
			freeRace();
			return;
		case 5:
			unloadHelp();
			return;
	}
}


/**
 * Draws per drawMode; in normal mode it clips to the viewport and dispatches on screenState, then
 * overlays the soft keys.
 */
public final void paint( Graphics g ) {
	
	// Set by hideNotify and showNotify so the whole screen, including the border outside the
	// viewport, is wiped white once.
	if ( needsRepaint ) {
		needsRepaint = false;
		
		fillRectBlended( g, 0, 0, screenWidth, screenHeight, 0xFF, 0xFF, 0xFF, 0xFF );
	}
	
	// Text drawn through g uses the SaveData font for every screen.
	g.setFont( SaveData.font );

	switch ( drawMode ) {
		case 1:			/* drawing loading screen */
			g.setColor( 0xFF, 0xFF, 0x00 );
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_LOADING ), screenWidth - 2 - g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_LOADING )), screenHeight - 2 - g.getFont().getHeight(), 0xFF, 0xFF, 0x00, true, false );
			if ( !splashDone )
				g.drawImage( splashImage, 0, 0, 0 );
			return;
		case 2:			/* blackout blitting one frame */
			fillRectBlended( g, 0, 0, screenWidth, screenHeight, 0, 0, 0, 0xFF );	/* no alpha blending */
			return;
	}
	
	/* clip to the viewport */
	g.setClip( viewX, viewY, viewWidth, viewHeight );
	
	// Nothing is drawn for a state whose loader has not yet run, because its sprites may not be
	// loaded.
	if ( stateStep == 0 ) {
		return;
	}
	
	/* depending on screen state, draw the current screen */
	switch ( screenState ) {
		case 1:
			setSoftKeyHighlight( 1 );	
			drawSplash( g );
			break;
		case 2:
			drawCurrentScreen( g );
			break;
		case 3:
			setSoftKeyHighlight( 3 );	
			drawRaceScene( g );
			break;
		case 4:
			setSoftKeyHighlight( 1 );	
			break;
		case 5:
			setSoftKeyHighlight( 1 );	
			drawHelpPage( g );
			break;
	}
	
	/* draw soft keys */
	if ( drawMode == 0 )
		drawSoftKeys( g );
}


/**
 * Advances one tick: waits while paused, runs the pending loader or the state's update, and on a
 * nonzero result unloads the old state and queues the new one for loading on the next tick.
 */
public static final void updateState() {
	
	// A paused game resumes only when fire is held, and that same press is passed on to the
	// current screen.
	if ( paused )
	{
		if ( !fireHeld && !firePressed )
		{
			return;
		}
		paused = false;
	}
	
	// elapsedTime drives isWaitOver and the menu animations; it is reset to 0 by transitionTo.
	elapsedTime += frameDelta;
	
	nextState = 0;
	
	// The loader runs on its own tick, and the new state's update first runs on the following
	// tick.
	if ( stateStep == 0 ) {
		transitionTo( screenState );
		stateStep++;
	}
	else {
		switch ( screenState ) {
			case 1:
				nextState = updateIntro();
				break;
			case 2:
				nextState = updateMenuInput();
				break;
			case 3:
				nextState = updateRaceLogic();
				break;
			case 4:
				nextState = passThrough();
				break;
			case 5:
				nextState = updateResults();
				break;
		}

		// Unloading the old state before switching lets the next loader refill SaveData's sprite
		// slots.
		if ( nextState != 0 )
		{
			exitState( screenState );
			screenState = nextState;
			stateStep = 0;
		}
	}
	
	return;
}


/**
 * Vibrates for duration milliseconds only when the vibrate option is on; failures from the display
 * call are ignored.
 */
public static final void vibrate2( int length, int duration ) {
	
	try {
		if ( vibrateOn )
			Display.getDisplay( midlet ).vibrate( duration );
	} catch ( Exception ex ) { }
}  

/**
 * Replaces any current player with a new one for the resource, brings it to prefetched and starts
 * it at soundSetting * 25 volume; for example, setting 4 gives level 100. Any exception leaves
 * music off.
 */
public static final void playMusic( String track, String format, boolean loop ) {
	
	// Stopping first means at most one player exists.
	stopMusic();
	
	loopMusic = loop;
	
	try {
		player = Manager.createPlayer( new DataInputStream( instance.getClass().getResourceAsStream(track) ), format );

		// A newly created player that is already prefetched is deallocated, and the state switch
		// below then prefetches it again.
		if ( player.getState() == Player.PREFETCHED )
			player.deallocate();
		
		player.addPlayerListener( instance );
	
		// The cases fall through intentionally, so an unrealized player is realized and then
		// prefetched; a player in any other state is left unstarted.
		switch ( player.getState() ) {
			case Player.UNREALIZED:
				player.realize();
			case Player.REALIZED:
				player.prefetch();
			case Player.PREFETCHED:
				break;
			default:
				return;
		}

		// Listening for END_OF_MEDIA must be set up before start so playerUpdate can loop the
		// track.
		player.start();
		
		((VolumeControl)player.getControl( "VolumeControl" )).setLevel( soundSetting * 25 );
	} catch (Exception ex) {}
	
	return;
}

/**
 * The listener is removed first so no END_OF_MEDIA event restarts a player that is being closed;
 * player is nulled even if closing throws.
 */
public static final void stopMusic() {
	if (player != null) {
		try {
			player.removePlayerListener( instance );
			player.stop();
			player.deallocate();
			player.close();
		} catch (Exception ex) {}
		
		// A null player is how the rest of the code knows nothing is playing.
		player = null;
	}
	
	return;
}
		
/**
 * Loops the tune by restarting at end of media when loopMusic is set; otherwise the player is
 * stopped and deallocated.
 */
public final void playerUpdate(Player player, String event, Object eventData) {
	try {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			if (loopMusic) {
				player.start();
			}
			else {
				player.stop();
				player.deallocate();
			}
		}
	} catch (Exception ex) { }
	
	return;
}


/**
 * elapsedTime is in 1/1024 second units compared with seconds * 1000, so isWaitOver(4) passes
 * after 4000 units, about 3.9 seconds, or at once if fire is held.
 */
public static final boolean isWaitOver( int seconds ) {
	if ( fireHeld || firePressed || elapsedTime > seconds * 1000 )
		return true;
	else
		return false;
}


/**
 * With out false, the dark copy is drawn 2 pixels down and right as a drop shadow; with out true,
 * four 1-pixel offset copies form an outline. The coloured text is always drawn on top.
 */
public static final void drawShadowedText( Graphics g, String text, int x, int y, int red, int green, int blue, boolean shadow, boolean out ) {

	if (shadow) {
		if (!out) {
			g.setColor( 32, 32, 32 );
			g.drawString( text, x+2, y+2, 0 );
		}
		else {
			g.setColor( 32, 32, 32 );
			g.drawString( text, x+1, y, 0 );
			g.drawString( text, x-1, y, 0 );
			g.drawString( text, x, y+1, 0 );
			g.drawString( text, x, y-1, 0 );
		}
	}
	
	g.setColor( red, green, blue );
	
	g.drawString( text, x, y, 0 );
	
	return;
}

/**
 * Must run after sprite 42 is loaded; it copies the glyph strip so recolouring never alters the
 * source sprite.
 */
public static final void initFont() {
	fontSprite = new Sprite( SaveData.sprites[42], 0, 0, SaveData.sprites[42].width, SaveData.sprites[42].height);
	// Each glyph is an equal slice of the strip; a 150-pixel strip gives 150 / 15 = 10 pixels per
	// glyph.
	glyphWidth = (byte)(SaveData.sprites[42].width / fontChars.length());
	glyphHeight = (byte)(SaveData.sprites[42].height);
	textRed = textGreen = textBlue = 255;
}

/**
 * Draws text from the bitmap glyph strip in one colour, left to right from x, one glyphWidth per
 * character.
 */
public static final void drawBitmapText( Graphics g, String text, int x, int y, int red, int green, int blue ) {

	// Recolouring restores the original strip and then recolours it, so it is done only when the
	// colour differs from the last call.
	if (textRed != red || textGreen != green || textBlue != blue) {
		textRed = (short)red;
		textGreen = (short)green;
		textBlue = (short)blue;
		
		fontSprite.copyFrom(SaveData.sprites[42], 0, 0);
		fontSprite.recolor(0, textRed, textGreen, textBlue, 0xff, 0xff, 0xff, 0, 0, 0, 0);
	}
	
	// Each character is looked up by linear search in fontChars; "12G" uses glyph columns 1, 2 and
	// 13.
	for (int i = 0; i < text.length(); i++) {

		int glyph = 0;
		
		while (glyph < fontChars.length() && fontChars.charAt(glyph) != text.charAt(i))
		{
			glyph++;
		}
		
		// Unknown characters draw nothing but still take a glyph width of space.
		if (glyph < fontChars.length()) {
			fontSprite.drawFrame( g, glyph * glyphWidth, 0, x, y, glyphWidth, glyphHeight, 0, false );
		}
		
		// Advance is fixed-width whether or not a glyph was drawn.
		x += glyphWidth;
	}
	
	return;
}


/***************************** CORE LOGIC *****************************/


public static final boolean showSplash() {
	
	// Loader for state 1; the flag makes the title page later play the title-art animation. It
	// sleeps 3 seconds on the game thread with splash.png under the loading text, then swaps in
	// Core.png and repaints.
	coreSplashShown = true;
	
	try {
		// This blocks the whole loop, so no input or update runs during the pause.
		Thread.currentThread().sleep( 3000 );
		splashImage = Image.createImage( "/Core.png" );
		instance.repaint();
		instance.serviceRepaints();
	} catch( Exception ex ) { }
	
	return true;
}

/**
 * splashDone stops the loading screen drawing splashImage; the image reference is dropped so it
 * can be collected.
 */
public static final void hideSplash() {
	
	splashImage = null;
	splashDone = true;
}

public static final void drawSplash( Graphics g ) {
	
	fillRectBlended( g, 0, 0, screenWidth, screenHeight, 0x72, 0x2C, 0x2C, 0xFF );
	
	g.drawImage( splashImage, centerX - splashImage.getWidth() / 2, centerY - splashImage.getHeight() / 2, 0 );
	
	return;
}

/**
 * Leaves the splash for the menus after about 3.9 seconds or at a fire press.
 */
public static final byte updateIntro() {
	if ( isWaitOver(4) == true ) {
		clearKeys();
		return 2;
	}
	return 0;
}



/***************************** RESULTS DATA *****************************/

public static final boolean saveRaceResult() {
	
	// Loader for state 5, reached when rank is below 3. It loads the results sprites and text, and
	// updates the medal, record, unlocked track and money. A finishing rank of 0, 1 or 2 becomes
	// medal value 3, 2 or 1.
	int newTime = 3 - RaceStats.rank;
	
	SaveData.spriteNeeded[ 7] = true;
	SaveData.spriteNeeded[12] = true;
	SaveData.spriteNeeded[ 6] = true;
	SaveData.spriteNeeded[13] = true;
	
	SaveData.loadSprites();
	
	loadHelpText( SaveData.getSetting( SaveData.LANGUAGE ) );
	
	menuCursor = 0;
	scrollSpeed = 14;
	scrollY = ( viewHeight - 10 ) << 8;
	
	// Medals only go up; a worse finish on a track never lowers the stored value.
	if ( newTime > SaveData.getMedal(SaveData.getSelectedTrack()) ) {
		SaveData.setMedal(SaveData.getSelectedTrack(), newTime );
		
		// When countMedals(3) is 8 after an upgrade, cursor 1 makes updateResults show the ending
		// text after the result.
		if ( SaveData.countMedals(3) == 8 ) {
			menuCursor = 1;
		}
	}
	
	// Game mode 1 records the race time and the other mode records the coin total; the returned
	// position is kept in savedValue to highlight it in the track list.
	if ( SaveData.getGameMode() == 1 ) {
		savedValue = (byte)SaveData.addRecord( raceOffset, true );
	} else {
		savedValue = (byte)SaveData.addRecord( RaceStats.coins, false );
	}
	
	// Unlocks the track whose index equals the current countMedals(3) result.
	if ( SaveData.countMedals(3) >= 1 ) {
		SaveData.setTrackUnlocked(SaveData.countMedals(3), 1 );
	}
	
	SaveData.setMoney( SaveData.getMoney() + RaceStats.coins );	
	
	// Money is capped at 9999 so it fits the four-digit display.
	if ( SaveData.getMoney() > 9999 )
		SaveData.setMoney( 9999 );
	
	SaveData.save();

	return true;
}



/***************************** TEXT DRAWING *****************************/

public static final void unloadHelp() {
	
	// Unloader for state 5, releasing what saveRaceResult loaded.
	SaveData.freeSprites();
	
	unloadHelpText();
}

/**
 * Draws the results screen: the medal frame for the finish, then either the scrolling ending text
 * or the time, place and remark lines centred at centerX + 15.
 */
public static final void drawHelpPage( Graphics g ) {
	
	// Same mapping as saveRaceResult: rank 0 gives pos 3 and medal frame offset (3 - 1) * 38 = 76.
	int pos = 3 - RaceStats.rank;
	int boxY = centerY - 32;
	
	drawTrackBackdrop( g );
	
	SaveData.sprites[13].drawFrame( g, (pos - 1) * 38, 0, viewX + 3, boxY + 8, SaveData.sprites[13].width / 3, SaveData.sprites[13].height, 0, false );
	
	// menuCursor 2 is set by updateResults once the ending text is due.
	if ( menuCursor >= 2 ) {
		drawCredits( g, endingLines );
	} else {
		int textX = centerX + 15;
		int textY = boxY + 7;
		
		String num = formatTime( raceOffset );
		drawShadowedText( g, num, textX - (g.getFont().stringWidth(num) >> 1), textY, 0xFF, 0xFF, 0xFF, true, false );
		
		textY += g.getFont().getHeight() + 2;
		
		drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_PLACES )[pos - 1], textX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_PLACES )[pos - 1]) >> 1), textY, 0xFF, 0xFF, 0xFF, true, false );
		
		textY += g.getFont().getHeight() + 2;
		drawShadowedText( g, new StringBuffer().append(SaveData.getTextList( SaveData.TEXT_RESULT_LINES )[0]).append(SaveData.getTextList( SaveData.TEXT_RESULT_LINES )[1]).toString(), textX - (g.getFont().stringWidth(new StringBuffer().append(SaveData.getTextList( SaveData.TEXT_RESULT_LINES )[0]).append(SaveData.getTextList( SaveData.TEXT_RESULT_LINES )[1]).toString()) >> 1), textY, 0xFF, 0xFF, 0xFF, true, false );
		textY += g.getFont().getHeight() + 2;
		
		switch ( pos ) {
			case 1:
				drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1], textX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1]) >> 1), textY, 0xFF, 0x6E, 0x4C, true, false );
				break;
			case 2:
				drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1], textX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1]) >> 1), textY, 0x9B, 0x9B, 0xFF, true, false );
				break;
			default:
				drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1], textX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_PLACE_REMARKS )[pos - 1]) >> 1), textY, 0xCF, 0xCF, 0xD8, true, false );
				break;
		}
	}
	
	return;
}

/**
 * Result flow by menuCursor: 0 returns to the menus after the wait; 1 waits and then switches to
 * the ending scroll; 2 and above return only on fire.
 */
public static final byte updateResults() {
	if ( menuCursor == 0 ) {
		if ( isWaitOver(4) ) {
			clearKeys();
			return 2;
		}
	}
	else if ( menuCursor == 1 ) {
		/* switch to the ending text */
		if ( isWaitOver(4) ) {
			clearKeys();
			menuCursor = 2;
		}
	}
	else if ( fireHeld || firePressed ) {
		clearKeys();
		return 2;
	}
	
	return 0;
}

/**
 * Update for state 4: it always returns to the menus on the first tick after applyTrackChoice has
 * run.
 */
public static final byte passThrough() {
	return 2;
}

/**
 * Loader for state 4, used when the finish earned no medal: it stores only the record, with no
 * medal or money change.
 */
public static final boolean applyTrackChoice() {
	if ( SaveData.getGameMode() == 1 ) {
		savedValue = (byte)SaveData.addRecord( raceOffset, true );
	} else {
		savedValue = (byte)SaveData.addRecord( RaceStats.coins, false );
	}
	
	SaveData.save();

	return true;
}

/**
 * Black background plus a three-part frame of sprites 12, 7 and 6 centred vertically in the
 * viewport; page 9 draws no frame and page 10 draws only the middle part.
 */
public static final void drawTrackBackdrop( Graphics g ) {
	fillRectBlended( g, 0, 0, screenWidth, screenHeight, 0x00, 0x00, 0x00, 0xFF );
		
	// The frame height counts all three sprites even when page 10 skips two, so the middle part
	// stays in the same place.
	switch ( menuPage ) {
		case 9:
			break;
		default:			
			short gaugeOffset = SaveData.sprites[7].width;
			
			int menuHeight = SaveData.sprites[12].height + SaveData.sprites[7].height + SaveData.sprites[6].height;
			int menuY = viewY + ((viewHeight - menuHeight) >> 1);
		
			if ( menuPage != 10 ) {
				SaveData.sprites[12].draw(g, centerX - gaugeOffset / 2, menuY, 0, false);
			}
			
			menuY += SaveData.sprites[12].height;
			SaveData.sprites[ 7].draw(g, centerX - gaugeOffset / 2, menuY, 0, false);
			
			menuY += SaveData.sprites[ 7].height;
			if ( menuPage != 10 ) {
				SaveData.sprites[ 6].draw(g, centerX - gaugeOffset / 2, menuY, 0, false);
			}
			break;
	}
}

/**
 * Draws a vertical list centred on centerY with a white box around the item at menuCursor, 32
 * pixels wider than its text.
 */
public static final void drawMenuItems( Graphics g, String[] strs ) {
	// Each row takes font height + 5; three items with a 12-pixel font start 3 * 17 / 2 = 25
	// pixels above centerY.
	int itemY = centerY - strs.length * (g.getFont().getHeight() + 5) / 2;
	
	for ( int i = 0; i < strs.length; i++, itemY += g.getFont().getHeight() + 5 ) {
		int xres = g.getFont().stringWidth( strs[i] );
		
		if ( i == menuCursor ) {	
			g.setColor( 255, 255, 255 );
			g.drawRect( centerX - (xres + 32) / 2, itemY - 3, xres + 32, g.getFont().getHeight() + 5 );
			
			drawShadowedText( g, strs[i], centerX - g.getFont().stringWidth( strs[i] ) / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}
		else {
			drawShadowedText( g, strs[i], centerX - g.getFont().stringWidth( strs[i] ) / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}
	}
}

public static final void drawTitleArt( Graphics g ) {

	/* draw menu items */
	drawMenuItems( g, SaveData.getTextList( SaveData.TEXT_MAIN_MENU ) );

	// Title art from sprite 4 split at row 97; the top part moves up and the bottom part moves
	// down by scrollY, so they slide apart as updateMenuInput raises it.
	if ( coreSplashShown && raceMenuOpen ) {
		SaveData.sprites[4].drawFrame( g, 0, 0, centerX - (SaveData.sprites[4].width >> 1), centerY - SaveData.sprites[4].height / 2 - scrollY, SaveData.sprites[4].width, 97, 0, false );
		SaveData.sprites[4].drawFrame( g, 0, 97, centerX - (SaveData.sprites[4].width >> 1), centerY - SaveData.sprites[4].height / 2 + 97 + scrollY, SaveData.sprites[4].width, SaveData.sprites[4].height - 97, 0, false );
	}

	return;
}

/**
 * Draws the options page with sound level, vibrate state and language rows, each boxed when
 * selected and greyed when the option is disabled.
 */
public static final void drawMainMenu( Graphics g ) {
	// Rows are spaced font height + 5, but the block is centred as if spaced by font height + 2.
	int itemY = centerY - SaveData.getTextList(SaveData.TEXT_OPTIONS).length * (g.getFont().getHeight() + 2) / 2 + 0;
	
	// sound item
	String temp = new StringBuffer().append(SaveData.getTextList(SaveData.TEXT_OPTIONS)[0]).append(" ").append(SaveData.getTextList(SaveData.TEXT_SOUND_LEVELS)[soundSetting]).toString();
	int xres = g.getFont().stringWidth( temp );
	
	if ( menuCursor == 0 ) {
		g.setColor( 255, 255, 255 );
		g.drawRect( centerX - ((xres + 32) / 2), itemY - 3, xres + 32, g.getFont().getHeight() + 5 );	
		
		if ( musicChoiceEnabled == false ) {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xC0, 0xC0, 0xC0, false, false );
		}
		else {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}
	}
	else {
		if ( musicChoiceEnabled == false ) {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xC0, 0xC0, 0xC0, false, false );
		}
		else {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}
	}
	
	itemY += g.getFont().getHeight() + 5;
	
	// vibrate item
	temp = new StringBuffer().append(SaveData.getTextList(SaveData.TEXT_OPTIONS)[1]).append(" ").append( (vibrateOn) ? SaveData.getTextList( SaveData.TEXT_ON_OFF )[0] : SaveData.getTextList( SaveData.TEXT_ON_OFF )[1] ).toString();
	xres = g.getFont().stringWidth( temp );
	
	if ( menuCursor == 1 ) {
		g.setColor( 255, 255, 255 );
		g.drawRect( centerX - ((xres + 32) / 2), itemY - 3, xres + 32, g.getFont().getHeight() + 5 );	
		
		if ( vibrateChoiceEnabled == false ) {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xC0, 0xC0, 0xC0, false, false );
		}
		else {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}
	}
	else {
		if ( vibrateChoiceEnabled == false ) {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xC0, 0xC0, 0xC0, false, false );
		}
		else {
			drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
		}	
	}
	
	itemY += g.getFont().getHeight() + 5;
	
	// language item
	temp = SaveData.getTextList(SaveData.TEXT_OPTIONS)[2];
	xres = g.getFont().stringWidth( temp );
	
	if ( menuCursor == 2 ) {	
		g.setColor( 255, 255, 255 );
		g.drawRect( centerX - (xres + 32) / 2, itemY - 3, xres + 32, g.getFont().getHeight() + 5 );	
	}
		
	// Language is shown greyed when only one language exists, matching the check that blocks
	// opening page 11.
	if ( SaveData.languages.length > 1 ) {
		drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xFF, 0xFF, 0xFF, false, false );
	}
	else {
		drawShadowedText( g, temp, centerX - xres / 2, itemY, 0xC0, 0xC0, 0xC0, false, false );
	}

	return;
}

/**
 * Scrolls a list of lines upward inside a band inset 25 pixels top and bottom, and restarts from
 * the bottom once no non-empty line is in the band.
 */
public static final void drawCredits( Graphics g, String[] list ) {
	int credit;
	boolean centerText = false;
	
	// Clipping hides lines as they pass the 25-pixel margins; the viewport clip is restored at the
	// end.
	g.setClip( viewX + 0, viewY + 25, viewWidth - 0, viewHeight - 50 );
	
	// scrollY carries 8 fraction bits; at speed 14 and a 64-unit frame it drops 14 * 256 * 64 >>
	// 10 = 224, less than one pixel.
	scrollY -= ( (scrollSpeed << 8) * frameDelta ) >> 10;
	
	for ( int i = 0, y = scrollY >> 8; i < list.length; i++, y += g.getFont().getHeight() + 2 ) {
		// Only lines inside the band are measured and drawn; lines outside still advance y.
		if ( y >= 25 - g.getFont().getHeight() && y <= viewHeight - 25 ) {	
			if ( list[i].length() != 0 ) {
				// A line whose last two characters are '$' and a digit is drawn without them in
				// markupColors of that digit; other lines are light grey.
				if ( list[i].charAt(list[i].length() - 2) == '$' ) {
					credit = list[i].charAt(list[i].length() - 1) - 0x30;
					String temp = list[i].substring(0, list[i].length() - 2);
						
					g.setColor( markupColors[credit][0], markupColors[credit][1], markupColors[credit][2] );
					g.drawString( temp, centerX - (g.getFont().stringWidth( temp ) >> 1), viewY + y, 0 );
				}
				else {
					String temp = list[i];
					g.setColor( 0xC0, 0xC0, 0xC0 );
					g.drawString( temp, centerX - (g.getFont().stringWidth( temp ) >> 1), viewY + y, 0 );
				}
				centerText = true;
			}
		}
	}
	
	/* check data not visible, reset scroll */
	if ( centerText == false ) {
		// Empty lines never set centerText, so a list of only empty lines restarts every frame.
		scrollY = ( viewHeight - 25 ) << 8;
	}
	
	// Callers that draw after this rely on the normal viewport clip.
	g.setClip( viewX, viewY, viewWidth, viewHeight );
	
	return;
}


/**
 * Track list for menuCursor 0..7: tracks come in pairs that share a theme chosen by menuCursor >>
 * 1, and the parity of menuCursor sets the scroll direction of the strip.
 */
public static final void drawTrackSelect( Graphics g ) {
	
	int itemY = centerY - 32;	
	
	// Tiles one quarter of sprite 54, picked by the track pair, across the viewport width.
	for ( int i = 0; i < viewWidth; i += SaveData.sprites[54].width )
		SaveData.sprites[54].drawFrame( g, 0, (menuCursor >> 1) * (SaveData.sprites[54].height >> 2), viewX + i, itemY + 8, SaveData.sprites[54].width, SaveData.sprites[54].height >> 2, 0, false );
	
	int lineR, lineG, lineB, shadeR, shadeG, shadeB;
	
	// Line and shade colours per track pair; pairs beyond 2 use the default colours.
	switch ( menuCursor >> 1 ) {
		case 0:
			lineR = 220; lineG = 228; lineB = 162; shadeR =  97; shadeG = 161; shadeB =  45;
			break;
		case 1:
			lineR =  41; lineG =  52; lineB = 173; shadeR = 255; shadeG = 255; shadeB = 255;
			break;
		case 2:
			lineR = 120; lineG =  25; lineB =   0; shadeR =  61; shadeG =  15; shadeB =   2;
			break;
		default:
			lineR =  68; lineG =  64; lineB = 106; shadeR = 155; shadeG = 150; shadeB = 180;
			break;
	}
	
	g.setColor( lineR, lineG, lineB );
	g.fillRect( viewX, itemY + 12, viewWidth, 5 );
	
	int scrollWidth, spriteId;
	
	switch ( menuCursor >> 1 ) {
		case 0:
			spriteId = 24;
			break;
		case 1:
			spriteId = 25;
			break;
		case 2:
			spriteId = 26;
			break;
		default:
			spriteId = 23;
			break;
	}
	
	// Even tracks scroll right and odd tracks scroll left at scrollSpeed pixels per second.
	if ( (menuCursor & 1) == 0 )
		pageScroll += ( (scrollSpeed << 8) * frameDelta ) >> 10;
	else
		pageScroll -= ( (scrollSpeed << 8) * frameDelta ) >> 10;
		
	// Wraps pageScroll into 0 up to four tile widths in fixed point, so it never grows without
	// bound.
	if ( pageScroll >= ((SaveData.sprites[spriteId].width << 2) << 8) )
		pageScroll -= ((SaveData.sprites[spriteId].width << 2) << 8);
	if ( pageScroll < 0 )
		pageScroll += ((SaveData.sprites[spriteId].width << 2) << 8);
		
	// Steps the start back by whole tile widths until it is at or left of 0, so the first tile
	// covers the left edge.
	for ( scrollWidth = (pageScroll >> 8); scrollWidth > 0; scrollWidth -= SaveData.sprites[spriteId].width );
	for ( ; scrollWidth < viewWidth; scrollWidth += SaveData.sprites[spriteId].width )
		SaveData.sprites[spriteId].draw( g, viewX + scrollWidth, itemY + 17, 0, false );
		
	g.setColor( shadeR, shadeG, shadeB );
	g.fillRect( viewX, itemY + 47, viewWidth, 4 );
	
	// Each track shows its own region of sprites 21 and 8; values outside 0..7 draw neither.
	switch ( menuCursor ) {
		case 0:
			SaveData.sprites[21].drawFrame(g, 0, 8, viewX + 1, itemY + 8, 12, 43, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 0, viewX + 19, itemY + 55, 73, 9, 0, false);
			break;
		case 1:
			SaveData.sprites[21].drawFrame(g, 0, 8, viewX + 1, itemY + 8, 12, 43, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 9, viewX + 19, itemY + 55, 70, 9, 0, false);
			break;
		case 2:
			SaveData.sprites[21].drawFrame(g, 12, 10, viewX + 1, itemY + 9, 12, 41, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 18, viewX + 19, itemY + 55, 38, 9, 0, false);
			break;
		case 3:
			SaveData.sprites[21].drawFrame(g, 12, 10, viewX + 1, itemY + 9, 12, 41, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 27, viewX + 19, itemY + 55, 62, 9, 0, false);
			break;
		case 4:
			SaveData.sprites[21].drawFrame(g, 24, 11, viewX + 1, itemY + 10, 12, 40, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 36, viewX + 19, itemY + 55, 52, 9, 0, false);
			break;
		case 5:
			SaveData.sprites[21].drawFrame(g, 24, 11, viewX + 1, itemY + 10, 12, 40, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 45, viewX + 19, itemY + 55, 61, 9, 0, false);
			break;
		case 6:
			SaveData.sprites[21].drawFrame(g, 36, 13, viewX + 1, itemY + 11, 12, 38, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 54, viewX + 19, itemY + 55, 63, 9, 0, false);
			break;
		case 7:
			SaveData.sprites[21].drawFrame(g, 36, 13, viewX + 1, itemY + 11, 12, 38, 0, false);
			SaveData.sprites[8].drawFrame(g, 0, 63, viewX + 19, itemY + 55, 66, 9, 0, false);
			break;
	}
	
	// A locked track shows a region of sprite 21 instead of its records.
	if ( SaveData.getTrackUnlocked( menuCursor ) == 0 ) {
		SaveData.sprites[21].drawFrame( g, 0, 0, viewX + 42, itemY - 1, 45, 8, 0, false );
	} else {
		int hiScoreY = centerY - 3 * (g.getFont().getHeight() + 2) / 2;
		// Shows 0, 1, 2 then 3 record rows, one more every 2048 units (about 2 seconds), and then
		// starts again.
		short numScores = (short)((elapsedTime >> 11) % 4);
		
		for ( int i = 0; i < numScores; i++, hiScoreY += g.getFont().getHeight() + 2 ) {
			String score;
			
			if ( SaveData.getGameMode() == 1 ) { score = formatTime( SaveData.getRecord( menuCursor, i ) ); }
			else {
				if ( SaveData.getRecord( menuCursor, i ) == 0 ) {
					score = "--------";
				} else {
					score = new StringBuffer().append("").append(SaveData.getRecord( menuCursor, i )).append("G").toString();
				}
			}
			
			// The record just set is drawn yellow only on the track it was set on.
			if ( i == savedValue && menuCursor == SaveData.getSelectedTrack() ) {
				drawBitmapText( g, score, (centerX + 6) - score.length() * glyphWidth / 2, hiScoreY, 0xFE, 0xDE, 0x00 );
			} else {
				drawBitmapText( g, score, (centerX + 6) - score.length() * glyphWidth / 2, hiScoreY, 0xFE, 0xFE, 0xFE );
			}
		}
	}

	// Medal values 0..3 each select a 14x14 region of sprite 40.
	switch ( SaveData.getMedal( menuCursor ) ) {
		case 0:
			SaveData.sprites[40].drawFrame( g, 5, 0, viewX + 0, itemY + 52, 14, 14, 0, false );
			break;
		case 1:
			SaveData.sprites[40].drawFrame( g, 19, 0, viewX + 0, itemY + 52, 14, 14, 0, false );
			break;
		case 2:
			SaveData.sprites[40].drawFrame( g, 33, 0, viewX + 0, itemY + 52, 14, 14, 0, false );
			break;
		case 3:
			SaveData.sprites[40].drawFrame( g, 47, 0, viewX + 0, itemY + 52, 14, 14, 0, false );
			break;
	}
	
	// True when elapsedTime mod 512 is 384 or more, so the arrows show for a quarter of each
	// half-second cycle.
	if ( (elapsedTime >> 9) != ((elapsedTime + 128) >> 9) ) {
		if ( menuCursor != 0 ) {
			SaveData.sprites[8].drawFrame( g, 38 + menuCursor / 2 * 6, 18, viewX + 1, itemY + 0, 6, 7, 0, false );
		}
		
		if ( menuCursor != 7 ) {
			SaveData.sprites[8].drawFrame( g, 38 + menuCursor / 2 * 6, 18, viewX + 121, itemY + 0, 6, 7, 2, false );
		}
	}

	return;
}

/**
 * Car choice for menuCursor 0..2: name, money, price or selected marker, and a car picture bobbing
 * 2 pixels up and down.
 */
public static final void drawGauges( Graphics g ) {
	int itemY = centerY - 32;
	
	SaveData.sprites[17].draw( g, centerX - SaveData.sprites[16].width / 2, viewY, 0, false );
	SaveData.sprites[16].draw( g, centerX - SaveData.sprites[16].width / 2, viewY + viewHeight - SaveData.sprites[16].height, 0, false );
	
	switch ( menuCursor ) {
		case 0:
			SaveData.sprites[14].drawFrame( g, 0, 0, viewX + 12, itemY + 51, 47, 14, 0, false );
			break;
		case 1:
			SaveData.sprites[14].drawFrame( g, 0, 14, viewX + 12, itemY + 51, 53, 14, 0, false );
			break;
		default:
			SaveData.sprites[14].drawFrame( g, 0, 28, viewX + 12, itemY + 51, 49, 14, 0, false );
			break;
	}
	
	String money = new StringBuffer().append("").append(SaveData.getMoney()).append("G").toString();
	drawBitmapText( g, money, centerX - (money.length() * glyphWidth) / 2, itemY + 0, 0xFF, 0xFF, 0x00 );
	
	// The marker for the car already in use replaces the price label.
	if ( menuCursor == SaveData.getSelectedCar() ) {
		SaveData.sprites[14].drawFrame( g, 48, 0, viewX + 102, itemY + 51, 25, 14, 0, false );
	} else {
		switch ( menuCursor ) {
			case 0:
				SaveData.sprites[14].drawFrame( g, 73, 0, viewX + 104, itemY + 51, 23, 14, 0, false );
				break;
			case 1:
				SaveData.sprites[14].drawFrame( g, 59, 14, viewX + 90, itemY + 51, 37, 14, 0, false );
				break;
			default:
				SaveData.sprites[14].drawFrame( g, 58, 28, viewX + 89, itemY + 51, 38, 14, 0, false );
				break;
		}
	}

	// scrollY moves at scrollSpeed pixels per second toward the bound set by bounceDown.
	if ( bounceDown == false ) {
		scrollY += ((scrollSpeed << 8) * frameDelta) >> 10;
	} else {
		scrollY -= ((scrollSpeed << 8) * frameDelta) >> 10;
	}

	// Clamps to exactly +2 or -2 pixels (512 in fixed point) and reverses direction.
	if ( scrollY >= 2 << 8 ) {
		scrollY -= (scrollY - (2 << 8));
		bounceDown = true;
	} else if ( scrollY <= -(2 << 8) ) {
		scrollY += (-(2 << 8) - scrollY);
		bounceDown = false;
	}

	int money2 = (scrollY >> 8);

	// A car not owned and not affordable shows sprite 27 instead of its picture.
	if ( SaveData.getCarOwned(menuCursor) == 0 &&
		SaveData.getMoney() < SaveData.carPrices[menuCursor] ) {
		SaveData.sprites[27].draw( g, viewX +  18, itemY + 10 + money2, 0, false );
	} else {
		SaveData.sprites[5].drawFrame( g, menuCursor * SaveData.sprites[5].width / 3, 0, viewX + 8, itemY + 5 + money2, SaveData.sprites[5].width / 3, SaveData.sprites[5].height, 0, false );
	}
	
	SaveData.sprites[41].draw(g, viewX+100, itemY + 10, 0, false);
	
	if ( menuCursor != 0 ) {
		SaveData.sprites[59].draw( g, viewX + 113, itemY + 24, 0, false );
		if ( menuCursor != 1 ) {
			SaveData.sprites[59].draw( g, viewX + 113, itemY + 12, 0, false );
		}
	}
	
	// Same quarter-cycle blink as the track list; the left arrow is hidden on car 0 and the right
	// arrow on car 2.
	if ( (elapsedTime >> 9) != ((elapsedTime + 128) >> 9) ) {
		if ( menuCursor != 0 ) {
			SaveData.sprites[58].drawFrame( g, menuCursor * SaveData.sprites[58].width / 3, 0, viewX + 1, itemY + 0,  SaveData.sprites[58].width / 3, SaveData.sprites[58].height, 0, false );
		}
		
		if ( menuCursor != 2 ) {
			SaveData.sprites[58].drawFrame( g, menuCursor * SaveData.sprites[58].width / 3, 0, viewX + 121, itemY + 0, SaveData.sprites[58].width / 3, SaveData.sprites[58].height, 2, false );
		}
	}

	return;
}



/***************************** INPUT LOGIC *****************************/

public static final boolean startGame() {
	
	// Loader for state 2: it marks every menu sprite slot as needed, loads them, loads text in the
	// saved language and starts the theme if sound is on. Sprite 4 is needed only when the title
	// animation is pending.
	if ( coreSplashShown )
		SaveData.spriteNeeded[ 4] = true;
	
	SaveData.spriteNeeded[ 7] = true;
	SaveData.spriteNeeded[12] = true;
	SaveData.spriteNeeded[ 6] = true;
	
	SaveData.spriteNeeded[16] = true;
	SaveData.spriteNeeded[17] = true;
	SaveData.spriteNeeded[42] = true;

	SaveData.spriteNeeded[40] = true;
	SaveData.spriteNeeded[58] = true;
	SaveData.spriteNeeded[ 5] = true;
	SaveData.spriteNeeded[41] = true;
	SaveData.spriteNeeded[14] = true;
	
	SaveData.spriteNeeded[59] = true;
	SaveData.spriteNeeded[21] = true;
	SaveData.spriteNeeded[ 8] = true;
	SaveData.spriteNeeded[54] = true;
	SaveData.spriteNeeded[27] = true;

	SaveData.spriteNeeded[24] = true;

	SaveData.spriteNeeded[25] = true;
	SaveData.spriteNeeded[26] = true;
	SaveData.spriteNeeded[23] = true;
	
	SaveData.loadSprites();
	
	loadHelpText( SaveData.getSetting( SaveData.LANGUAGE ) );
	
	// A record position from the last race opens the track list on the selected track so the new
	// record is seen; otherwise it opens the title page.
	if ( savedValue < 3 ) {
		menuPage = 9;
		menuCursor = SaveData.getSelectedTrack();
	} else {
		menuPage = 0;
		menuCursor = 0;
	}
	
	clearKeys();
	
	// Sprite 42 was loaded just above, so the bitmap font can be built now.
	initFont();
	
	raceMenuOpen = true;
	raceIntroOpen = true;
	
	/* play background menu music */
	if ( soundSetting != 0 )
		playMusic( "/Theme.mid", "audio/midi", true );
	
	return true;
}

/**
 * Unloader for state 2; clearing coreSplashShown means the title animation plays only once, after
 * the splash.
 */
public static final void leaveGame() {
	
	coreSplashShown = false;
	
	SaveData.freeSprites();
	
	unloadHelpText();
	
	fontSprite.free();
	fontSprite = null;
	
	stopMusic();
}

/**
 * Draws the shared backdrop and top and bottom bars, then the page for menuPage with the soft keys
 * it uses.
 */
public static final void drawCurrentScreen( Graphics g ) {
	drawTrackBackdrop( g );
	
	SaveData.sprites[17].draw( g, centerX - SaveData.sprites[16].width / 2, viewY, 0, false );
	SaveData.sprites[16].draw( g, centerX - SaveData.sprites[16].width / 2, viewY + viewHeight - SaveData.sprites[16].height, 0, false );
	
	switch ( menuPage ) {
		case 0:
			setSoftKeyHighlight( 1 );
			drawTitleArt( g );
			break;
		case 1:
			setSoftKeyHighlight( 5 );
			drawMenuItems( g, SaveData.getTextList( SaveData.TEXT_GAME_MODES ) );
			break;
		case 2:
			setSoftKeyHighlight( 5 );
			
			/* draw menu items */
			drawMainMenu( g );
			
			/* draw version string */
			g.setColor( 0xC0, 0xFF, 0xC0 );
			g.drawString( versionText, centerX - g.getFont().stringWidth( versionText ) / 2, viewY + viewHeight - g.getFont().getHeight() - 1, 0 );
			break;
		case 3:
			setSoftKeyHighlight( 5 );
			
			/* draw menu items */
			drawMenuItems( g, SaveData.getTextList( SaveData.TEXT_HELP_MENU ) );
			break;
		case 4:
			setSoftKeyHighlight( 3 );
			
			drawCredits( g, creditsLines );
			break;
		case 5:
			setSoftKeyHighlight( 4 );
			
			/* draw buttons */
			drawButtons( g, viewWidth - 6,  viewY + viewHeight - 6,  0xFF, 0xFF, 0xFF );
			break;
		case 6:
			setSoftKeyHighlight( 3 );
			
			drawCredits( g, helpGeneralLines );
			break;
		case 7:
			setSoftKeyHighlight( 3 );
			
			drawCredits( g, helpArcLines );
			break;
		case 8:
			setSoftKeyHighlight( 3 );
			
			drawCredits( g, helpTatLines );
			break;
		case 9:
			setSoftKeyHighlight( 5 );
			
			/* draw track selection screen */
			drawTrackSelect( g );
			break;
		case 10:
			setSoftKeyHighlight( 5 );
			
			drawGauges( g );
			break;
		case 11:
			setSoftKeyHighlight( 5 );
			
			/* draw language choice */
			drawMenuItems( g, SaveData.languages );
			break;
	}
	
	return;
}

/**
 * Handles one tick of menu input for the current menuPage, switches pages and returns 3 only when
 * a car is confirmed; every path ends by clearing keys, so each press acts once.
 */
public static final byte updateMenuInput() {
	
	// Set when the page changes, so the cursor before this tick is kept in savedCursor and timers
	// restart.
	byte dontRepeat = 0;
	
	// Cursor value before this tick's navigation, used for savedCursor when the page changes.
	byte beforeValue = menuCursor;
	
	switch ( menuPage ) {
		case 0:

			// First visit after the splash: about 3.9 seconds of still title art, then the two
			// halves slide apart; menu input is ignored until it ends.
			if ( coreSplashShown && raceMenuOpen ) {
				if ( raceIntroOpen ) {
					if ( isWaitOver( 4 ) ) {
						raceIntroOpen = false;
						elapsedTime = 0;
					}
				} else {
					// With elapsedTime reset, scrollY reaches viewHeight after 2048 units (2
					// seconds), which ends the animation.
					scrollY = (int)(( elapsedTime * viewHeight ) >> 11);

					if ( scrollY > viewHeight )
						raceMenuOpen = false;
				}
				break;
			}
				
			menuCursor = navigateMenu( false, menuCursor, SaveData.getTextList( SaveData.TEXT_MAIN_MENU ).length, false, false );
			
			if ( fireHeld ) {
				// Main menu item n opens page n + 1: game modes, options, help, credits or the
				// quit prompt.
				menuPage = (byte)(1 + menuCursor);
				
				if ( menuPage == 1 ) {
					menuCursor = SaveData.getGameMode();
					scrollSpeed = 8;
				} else {
					menuCursor = 0;
					scrollSpeed = 14;
				}
				dontRepeat = 1;
				
				pageScroll = 0;				
				scrollY = ( viewHeight - 10 ) << 8;
			}
			
			break;
		
		case 1:
			menuCursor = navigateMenu( false, menuCursor, SaveData.getTextList(SaveData.TEXT_GAME_MODES).length, false, false );
			
			if (fireHeld) {
				SaveData.setGameMode( menuCursor );
				
				SaveData.save();
				
				menuPage = 9;
				menuCursor = SaveData.getSelectedTrack();
				dontRepeat = 1;
				
				pageScroll = 0;
				scrollY = ( viewHeight - 10 ) << 8;
				scrollSpeed = 8;				
			}
			break;
			
		case 2:
			menuCursor = navigateMenu(false, menuCursor, SaveData.getTextList(SaveData.TEXT_OPTIONS).length, false, false);
			
			switch (menuCursor) {
				case 0:				
					if ( musicChoiceEnabled ) {
						// Left and right wrap through the sound levels; a change is saved and
						// starts or stops the theme at once.
						savedCursor = navigateMenu( true, soundSetting, SaveData.getTextList(SaveData.TEXT_SOUND_LEVELS).length, true, false );
						
						if ( savedCursor != soundSetting ) {
							soundSetting = savedCursor;
							SaveData.setSetting( soundSetting, SaveData.SOUND );
							
							if ( soundSetting != 0 )
								playMusic( "/Theme.mid", "audio/midi", true );
							else
								stopMusic();
						}
					}
					break;
				
				case 1:				
					if ( vibrateChoiceEnabled ) {
						savedCursor = navigateMenu( true, (byte)(vibrateOn ? 1 : 0), 2, true, false );
	
						// With two wrapping values, any left or right press changes the value, so
						// either that or fire toggles vibrate.
						if ( fireHeld || savedCursor != (byte)(vibrateOn ? 1 : 0) ) {
							vibrateOn = !vibrateOn;
							SaveData.setSetting( (vibrateOn ? 1 : 0), SaveData.VIBRATE );
						}
					}
					break;
				
				case 2:				
					if ( fireHeld && SaveData.languages.length > 1 ) {
						menuPage = 11;
						menuCursor = SaveData.getSetting( SaveData.LANGUAGE );
					}
					break;
			}
			break;
		
		case 3:
			menuCursor = navigateMenu( false, menuCursor, SaveData.getTextList( SaveData.TEXT_HELP_MENU ).length, false, false );
			
			if ( fireHeld ) {
				switch ( menuCursor ) {
					case 0:
						menuPage = 6;
						break;
					case 1:
						menuPage = 7;
						break;
					case 2:
						menuPage = 8;
						break;
				}
				
				menuCursor = 0;			
				dontRepeat = 1;
				
				pageScroll = 0;
				scrollY = ( viewHeight - 25 ) << 8;
				scrollSpeed = 14;
			}
			break;
		
		case 4:
		case 6:
		case 7:
		case 8:
			// On text pages, up or down switches the scroll speed between 14 and 28 pixels per
			// second.
			if ( upHeld || key1Held || downHeld || key6Held ) {
				if ( scrollSpeed == 14 )
					scrollSpeed = 28;
				else
					scrollSpeed = 14;
			}
			break;
		
		case 5:
			
			// The quit prompt ends the loop, which leads to destroyApp.
			if ( firePressed ) {
				stopLoop();
			}
			break;
		
		case 9:
			menuCursor = navigateMenu( true, menuCursor, 8, false, false );
			
			// Locked tracks cannot be picked; choosing one saves it and opens the car page.
			if ( fireHeld && SaveData.getTrackUnlocked( menuCursor ) != 0 ) {
				SaveData.setSelectedTrack( menuCursor );
				
				SaveData.save();

				menuPage = 10;
				menuCursor = SaveData.getSelectedCar();
				dontRepeat = 1;

				pageScroll = 0;
				scrollY = 0;
				scrollSpeed = 8;
				bounceDown = false;
				savedValue = 3;
			}
			break;
		
		case 10:
			menuCursor = navigateMenu( true, menuCursor, 3, false, false );
			
			if ( fireHeld ) {
				// A car can be used if owned or affordable; buying deducts the price once and
				// marks it owned.
				if ( (SaveData.getCarOwned( menuCursor ) != 0) || SaveData.getMoney() >= SaveData.carPrices[menuCursor] ) { 		
					SaveData.setSelectedCar( menuCursor );
					
					if ( SaveData.getCarOwned( menuCursor ) == 0 ) {
						SaveData.setMoney( (SaveData.getMoney() - SaveData.carPrices[menuCursor]) );
						SaveData.setCarOwned( menuCursor, 1 );
					}

					SaveData.save();	
					
					menuPage = 0;
					// State 3 makes updateState unload the menus and run initRace.
					return 3;
				}
			}
			break;
		
		case 11:				
			menuCursor = navigateMenu( false, menuCursor, SaveData.languages.length, false, false );
			
			if ( fireHeld ) {				
				// Reloads all text in the new language right away so the menus redraw translated.
				SaveData.setSetting( menuCursor, SaveData.LANGUAGE );
				
				loadHelpText( SaveData.getSetting( SaveData.LANGUAGE ) );

				menuPage = 2;
				menuCursor = 2;
			}
			break;
	}
	
	// The right soft key goes back one level; on page 0 it does nothing.
	if (softKeyRightHeld) {
		switch (menuPage) {
			case 0:
				break;
			case 1:
				menuPage = 0;
				menuCursor = 0;
				break;
			case 2:
				menuPage = 0;
				menuCursor = 1;
				
				SaveData.save();
				break;
			case 6:
			case 7:
			case 8:
				menuPage = 3;
				menuCursor = savedCursor;
	
				// After leaving a help page, savedCursor becomes 2 so backing out of the help list
				// returns to main menu item 2.
				beforeValue = 2;
				break;
			case 9:
				menuPage = 1;
				menuCursor = SaveData.getGameMode();
	
				// Leaving the track list drops any record highlight.
				savedValue = 3;
				break;

			case 10:
				menuPage = 9;
				menuCursor = SaveData.getSelectedTrack();

				break;
			case 11:
				menuPage = 2;
				menuCursor = 2;
				break;
			default:
				menuPage = 0;
				menuCursor = savedCursor;
				break;
		}
		dontRepeat = 1;
	}
	
	// savedCursor holds the cursor from before this tick, which the default back case restores.
	if ( dontRepeat == 1 ) {
		savedCursor = beforeValue;
		
		elapsedTime = 0;
	}

	// Clearing here makes held keys act once per press, since keyPressed does not fire again while
	// a key stays down.
	clearKeys();
	
	return 0;
}



/***************************** RACE LOGIC *****************************/

public static final void initRace() {
	
	// Loader for state 3: loads the race sprites and track data, builds the frame arrays, stats,
	// clouds and two opponents, and sets the countdown start.
	byte raceIndex = SaveData.getSelectedTrack();
	byte carIndex = SaveData.getSelectedCar();
	
	int frame;
	
	int[][] bitmapIds = new int[][] {
		new int[] { 18, 20, 19 },
		new int[] {  9, 10, 11 },
		new int[] { 22 },
		new int[] { 15 }
	};
	
	setViewport( 128, 128 );
	
	SaveData.spriteNeeded[18] = true;
	SaveData.spriteNeeded[20] = true;
	SaveData.spriteNeeded[19] = true;
	
	SaveData.spriteNeeded[ 9] = true;
	SaveData.spriteNeeded[10] = true;
	SaveData.spriteNeeded[11] = true;
	
	SaveData.spriteNeeded[42] = true;
	SaveData.spriteNeeded[45] = true;
	SaveData.spriteNeeded[29] = true;
	SaveData.spriteNeeded[39] = true;
	SaveData.spriteNeeded[31] = true;
	
	SaveData.spriteNeeded[15] = true;
	
	SaveData.spriteNeeded[22] = true;
	
	SaveData.spriteNeeded[55] = true;
	
	SaveData.spriteNeeded[46] = true;
	
	// Tracks come in pairs that share a data file: indices 0 and 1 load "race1", 2 and 3 load
	// "race2", and so on.
	byte[] data = Track.loadData("race" + (1+(raceIndex >> 1))); 
	
	SaveData.loadSprites();
	
	// Odd indices pass true and use variant 1 + index / 2; even indices use variant 0.
	track = new Track( data, (raceIndex & 1) == 0 ? false : true );
	if ( (raceIndex & 1) == 0 )
		track.setVariant( 0 );
	else
		track.setVariant( 1 + (raceIndex >> 1) );
	
	Track.markerSprite = SaveData.sprites[29];
	
	/*** sprite initialization ***/
	
	/* racers */
	racerFrames = new Sprite[3][6];
	racerAltFrames = new Sprite[3][6];
	
	carSprites = new Sprite[6];
	
	flagSprites = new Sprite[6];
	
	for ( frame = 0; frame < 3; frame++ ) {
		racerFrames[frame] = new Sprite[6];
		racerFrames[frame][0] = SaveData.sprites[ bitmapIds[0][frame]];
		// Each array starts with a loaded sprite in slot 0 that buildFrames expands into 6 frames.
		Sprite.buildFrames(racerFrames[frame], 0, 6);
	
		racerAltFrames[frame] = new Sprite[6];
		racerAltFrames[frame][0] = SaveData.sprites[ bitmapIds[1][frame]];
		Sprite.buildFrames(racerAltFrames[frame], 0, 6);
	}
	
	carSprites[0] = SaveData.sprites[ 45];
	Sprite.buildFrames(carSprites, 0, 6);
	
	for ( int i = 0; i < carSprites.length; i++ )
	{
		carSprites[i].prepare();
	}
	
	flagSprites[0] = SaveData.sprites[ bitmapIds[2][0]];
	Sprite.buildFrames(flagSprites, 0, 6);
	
	// Per-car values indexed by the selected car, 0..2.
	int[] randomAcceleration = new int[] {  100, 100, 100 };
	int[] rancomSpeed = new int[] {  100, 115, 130 };
	
	int[] RaceSpeedA = new int[] {  200, 200,  200 };
	int[] RaceSpeedB = new int[] {   50, 50,  50 };
	
	// The last argument is 0 in game mode 1; in mode 0 it is 9 - 3 * (index / 2), so track 4 gives
	// 3.
	raceStats = new RaceStats( randomAcceleration[ carIndex ],
							   rancomSpeed[ carIndex ],
							   RaceSpeedA   [ carIndex ],
							   RaceSpeedB   [ carIndex ],
							   100, (SaveData.getGameMode() == 0) ? ( 9 - (raceIndex >> 1)*3 ) : 0 );
		
	cloudFrames = new Sprite[6][6];
	
	for ( int i = 0; i < 6; i++ ) {
		cloudFrames[i] = new Sprite[6];
		// Sprite 15 is cut into 6 equal vertical strips, one per cloud.
		cloudFrames[i][0] = new Sprite( SaveData.sprites[bitmapIds[3][0]], i * SaveData.sprites[bitmapIds[3][0]].width / 6, 0, SaveData.sprites[bitmapIds[3][0]].width / 6, SaveData.sprites[bitmapIds[3][0]].height );
		Sprite.buildFrames(cloudFrames[i], 0, 6);
	}
	
	int[] posOffsetY = new int[] { -3,  3,  0 };
	int[] aiCarFrames = new int[] {  1,  2,  3, 3 };
	
	opponents = new Racer[2];
	
	// Opponents are spread evenly over the last segment's distance; with 2 opponents, i = 0 starts
	// at one spacing and i = 1 at 0.
	int racerSpacing = Track.segments[Track.segments.length - 1].distance / opponents.length;
	
	for ( int i = 0; i < opponents.length; i++ ) {
		// The last argument grows with the track index: 68 + index * 3 / 2, so track 5 gives 75.
		opponents[i] = new Racer( 5, aiCarFrames[raceIndex >> 1], -1, Track.segments.length - 1, posOffsetY[i], 85, racerSpacing * opponents.length - (i + 1) * racerSpacing, 68 + ((raceIndex * 3) >> 1), true );
	}

	initFont();
	
	raceIntroOpen = false;
	raceMenuOpen = false;
	
	// -4096 is 4 seconds before the start in 1/1024 second units; updateCamera turns each second
	// into one countdown light phase.
	raceOffset = -4 << 10;		// start position
	countdownLength = 0;
	
	// Same values updateCamera moves the gantry back to once the race has started.
	cameraX = (viewWidth / 2 + 20) << 8;
	cameraY = -35 << 8;
	
	savedValue = 3;
	
	// One logic step runs here, so track, racers and camera are updated before the first race
	// frame is painted.
	fireHeld = false;
	updateRaceLogic();
	
	return;
}

/**
 * Unloader for state 3: frees the sprites, track and frame arrays in the shapes initRace built,
 * then resets the viewport.
 */
public static final void freeRace() {
	
	SaveData.freeSprites();
	
	track.free();
	track = null;
	
	for ( int i = 0; i < racerFrames.length; i++ ) {
		for ( int j = 0; j < racerFrames[i].length; j++ ) {
			if ( racerFrames[i][j] != null ) {
				racerFrames[i][j].free();
				racerFrames[i][j] = null;
			}
		}
		racerFrames[i] = null;
		
		for ( int j = 0; j < racerAltFrames[i].length; j++ ) {
			if ( racerAltFrames[i][j] != null ) {
				racerAltFrames[i][j].free();
				racerAltFrames[i][j] = null;
			}
		}
		racerAltFrames[i] = null;
	}
	racerFrames = null;
	racerAltFrames = null;
	
	for ( int i = 0; i < carSprites.length; i++ ) {
		carSprites[i].free();
		carSprites[i] = null;
	}
	carSprites = null;
	
	for ( int i = 0; i < flagSprites.length; i++ ) {
		flagSprites[i].free();
		flagSprites[i] = null;
	}
	flagSprites = null;
	
	for ( int i = 0; i < cloudFrames.length; i++ ) {
		for ( int j = 0; j < cloudFrames[i].length; j++ ) {
			cloudFrames[i][j].free();
			cloudFrames[i][j] = null;
		}
		cloudFrames[i] = null;
	}
	cloudFrames = null;
	
	raceStats = null;
	
	if ( opponents != null ) {
		for ( int i = 0; i < opponents.length; i++ )
			opponents[i] = null;
		
		opponents = null;
	}
	
	// fontSprite was rebuilt by initRace and must be freed here, since startGame builds it again.
	fontSprite.free();
	fontSprite = null;
	
	setViewport( 128, 128 );
}

/**
 * Draws track, racers and HUD, then the info overlay (raceIntroOpen) or the quit overlay
 * (raceMenuOpen), coloured for the track pair.
 */
public static final void drawRaceScene( Graphics g ) {
	byte index = SaveData.getSelectedTrack();
	
	track.draw( g );
	RaceStats.draw( g );
	
	drawHud( g );
	
	if (raceIntroOpen) {
		setSoftKeyHighlight( 3 );
		
		// Panel is 96x60 centred on the viewport, with line and fill colours from raceColorsA for
		// this pair.
		drawFramedRect( g, centerX, centerY, 96,  60, null, raceColorsA[index / 2][0],  raceColorsA[index / 2][1], raceColorsA[index / 2][2], raceColorsA[index / 2][3],  raceColorsA[index / 2][4], raceColorsA[index / 2][5] );
		drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_TRACK_TITLES )[(index / 2) << 1], centerX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_TRACK_TITLES )[(index / 2) << 1]) >> 1),  centerY - (g.getFont().getHeight() << 1), raceColorsB[index / 2][0], raceColorsB[index / 2][1], raceColorsB[index / 2][2], true, true );
		drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_TRACK_NAMES )[index], centerX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_TRACK_NAMES )[index]) >> 1),  centerY - g.getFont().getHeight() + 2, raceColorsB[index / 2][0], raceColorsB[index / 2][1], raceColorsB[index / 2][2], true, true );
		drawShadowedText( g, SaveData.getTextList( SaveData.TEXT_GAME_MODES )[SaveData.getGameMode()], centerX - (g.getFont().stringWidth(SaveData.getTextList( SaveData.TEXT_GAME_MODES )[SaveData.getGameMode()]) >> 1),  centerY + 8, raceColorsB[index / 2][0], raceColorsB[index / 2][1], raceColorsB[index / 2][2], true, true );
	}
	
	if (raceMenuOpen) {
		setSoftKeyHighlight( 4 );
		
		drawFramedRect( g, centerX, centerY, 96,  60, null, raceColorsA[index / 2][0],  raceColorsA[index / 2][1], raceColorsA[index / 2][2], raceColorsA[index / 2][3],  raceColorsA[index / 2][4], raceColorsA[index / 2][5] );
		drawButtons( g, 96,  centerY + 30, raceColorsB[index / 2][0], raceColorsB[index / 2][1], raceColorsB[index / 2][2] );
	}
}

/**
 * One race tick: overlays hold the race still; otherwise racers, track and camera advance, and a
 * finished race returns 5 for results or 4 for a record-only save.
 */
public static final byte updateRaceLogic() {
        
	// # toggles the info overlay, but not while the quit overlay is open.
	if (hashHeld) {
		hashHeld = false;
		
		if (!raceMenuOpen)
			raceIntroOpen = !raceIntroOpen;
	}
	
	// With the overlay open, no race state advances, which works as a pause.
	if (raceIntroOpen) {
		return 0;
	}
			
	// The right soft key opens or closes the quit overlay; flags are cleared here because this
	// state never calls clearKeys.
	if (softKeyRightHeld) {
		softKeyRightHeld = false;
		
		raceMenuOpen = !raceMenuOpen;
	}
	
	// Fire in the quit overlay abandons the race and returns to the menus with no result saved.
	if (raceMenuOpen) {
		if (firePressed) {
			firePressed = false;
			
			raceMenuOpen = false;
			return 2;
		}
		
		return 0;
	}

	RaceStats.update( frameDelta );
	
	if ( opponents != null ) {
		for ( int i = 0; i < opponents.length; i++ ) {
			opponents[i].update(frameDelta);
		}
	}
	
	track.update( frameDelta );
	
	updateCamera( frameDelta );

	// elapsedTime counts from entering the race state, not from the finish.
	if ( RaceStats.raceState == 2 && isWaitOver(4) == true ) {
		if (RaceStats.rank < 3) {
			return 5;
		} else {
			return 4;
		}
	}
	
	return 0;
}


/**
 * Restarts the timer only on a new phase or after the last one ran out, so calling it every frame
 * with the same phase does not reset it.
 */
public static final void setCountdown( int pos, int duration ) {
	if ( countdownPhase != pos || countdownLength == 0 ) {
		countdownPhase = pos;
		countdownLength = duration;
		countdownTicks = 0;
	}
	
	return;
}

/**
 * Before raceOffset reaches 1024 (one second after the start) it draws the start gantry and its
 * lights; after the finish it shows the results; otherwise it shows notices for countdown phases
 * 4, 6, 7 and 8, or the blink for phase 9.
 */
public static final void drawRaceInfo( Graphics g ) {
	// Phase n lights the first n lamps; each lamp is a 2-frame sprite with off on the left and on
	// on the right.
	if ( raceOffset < 1 << 10 ) {
		SaveData.sprites[31].draw( g, centerX - SaveData.sprites[31].width / 2, viewY + (cameraY >> 8), 0, false );
		
		int light1, light2, light3; light1 = light2 = light3 = 0;
		switch ( countdownPhase ) {
			case 1:
				light1 = 1;
				break;
			case 2:
				light1 = 1;
				light2 = 1;
				break;
			case 3:
				light1 = 1;
				light2 = 1;
				light3 = 1;
				break;
		}
		
		int lightWidth = SaveData.sprites[39].width / 2;
		
		SaveData.sprites[39].drawFrame( g, light1 * lightWidth, 0, centerX - (lightWidth / 2), viewY + (cameraY >> 8) - 6, lightWidth, SaveData.sprites[39].height, 0, false );
		SaveData.sprites[39].drawFrame( g, light2 * lightWidth, 0, centerX - (lightWidth), viewY + (cameraY >> 8) + 12, lightWidth, SaveData.sprites[39].height, 0, false );
		SaveData.sprites[39].drawFrame( g, light3 * lightWidth, 0, centerX, viewY + (cameraY >> 8) + 12, lightWidth, SaveData.sprites[39].height, 0, false );
		
		return;
	}
	
	int comparator, textY;
	String number;
	
	// Finish display: time, and for rank below 3 the placing and coin lines.
	if ( RaceStats.raceState == 2 ) {				
		textY = viewY + 20;

		number = formatTime( raceOffset );
		
		drawShadowedText( g, number, centerX - (g.getFont().stringWidth(number) >> 1), textY, 0xFF, 0xFF, 0xFF, true, true );
		textY += g.getFont().getHeight() + 2;
		
		if ( RaceStats.rank < 3 ) {
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_RESULT_PLACED ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_RESULT_PLACED )) >> 1), textY, 0xFF, 0xFF, 0xFF, true, true );
			textY += g.getFont().getHeight() + 2;
			
			drawShadowedText( g, SaveData.getTextList(SaveData.TEXT_RESULT_LINES)[0], centerX - (g.getFont().stringWidth(SaveData.getTextList(SaveData.TEXT_RESULT_LINES)[0]) >> 1), textY, 0xFF, 0xFF, 0xFF, true, true );
			textY += g.getFont().getHeight() + 2;
			
			number = new StringBuffer().append(RaceStats.coins).append(" ").append(SaveData.getText( SaveData.TEXT_COINS_LABEL )).toString();
			drawShadowedText( g, number, centerX - (g.getFont().stringWidth(number) >> 1), textY, 0xFF, 0xFF, 0xFF, true, true );
		} else {
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_RESULT_UNPLACED ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_RESULT_UNPLACED )) >> 1), textY, 0xFF, 0xFF, 0xFF, true, true );
		}
		
		return;
	}
	
	switch ( countdownPhase ) {
		case 4:				
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_PHASE4_NOTICE ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_PHASE4_NOTICE )) >> 1), viewY + 35 - g.getFont().getHeight(), 0xFF, 0xFF, 0xFF, true, false );
			break;
		case 6:
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_PHASE6_NOTICE ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_PHASE6_NOTICE )) >> 1), viewY + 35 - g.getFont().getHeight(), 0xFF, 0xFF, 0xFF, true, false );
			break;
		case 7:
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_PHASE7_NOTICE ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_PHASE7_NOTICE )) >> 1), viewY + 35 - g.getFont().getHeight(), 0xFF, 0xFF, 0xFF, true, false );
			break;
		case 8:
			drawShadowedText( g, SaveData.getText( SaveData.TEXT_PHASE8_NOTICE ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_PHASE8_NOTICE )) >> 1), viewY + 35 - g.getFont().getHeight(), 0xFF, 0xFF, 0xFF, true, false );
			break;
		case 9:			
			// countdownTicks / 256 flips parity every 256 units, so sprite 46 blinks each quarter
			// second.
			comparator = countdownTicks / 256;
			if ( (comparator & 0x1) == 0 )
				SaveData.sprites[46].draw( g, centerX - SaveData.sprites[46].width / 2, viewY + 20, 0, false );
			break;
	}
	
	return;
}

/**
 * Runs the phase timer and picks the countdown phase and gantry motion from raceOffset: one phase
 * per second from -4096 to 0, then the gantry returns over the first second of the race.
 */
public static final void updateCamera( int delta ) {
	// A phase runs for countdownLength units and then sets phase -1, which lights nothing.
	if ( countdownLength != 0 ) {
		if ( countdownTicks < countdownLength )
			countdownTicks += delta;
		else {
			countdownLength = 0;
			countdownPhase = -1;
		}
	}
	
	// First second: phase 0, and the gantry slides left and down by delta / 8 pixels per frame
	// (128 pixels per second) until it meets its limits.
	if ( raceOffset < -3 << 10 ) {
		setCountdown( 0, 2 << 9 );
		cameraX -= delta << 5;
		if ( cameraX < 10 << 8 )
			cameraX = 10 << 8;
		cameraY += delta << 5;
		// Shift binds looser than minus, so the limit is (viewHeight / 2 - 25) << 8; for 128 that
		// is 39 pixels.
		if ( cameraY > viewHeight / 2 - 25 << 8 )
			cameraY = viewHeight / 2 - 25 << 8;
	} else if ( raceOffset < -2 << 10 ) {
		setCountdown( 1, 2 << 9 );
	} else if ( raceOffset < -1 << 10 ) {
		setCountdown( 2, 2 << 9 );
	} else if ( raceOffset < 0 ) {
		setCountdown( 3, 2 << 9 );
	} else if ( raceOffset < 1 << 10 ) {
		// After the start the gantry returns right and moves up at twice that speed, to its
		// initRace position.
		cameraX += delta << 5;
		if ( cameraX > (viewWidth / 2 + 20) << 8 )
			cameraX = (viewWidth / 2 + 20) << 8;
		cameraY -= delta << 6;
		if ( cameraY < -35 << 8 )
			cameraY = -35 << 8;
	}
	
	return;
}

/**
 * Race HUD: info from drawRaceInfo, the coin and item counts in mode 0, an effect timer bar, and a
 * lap progress bar once the race is under way.
 */
public static final void drawHud( Graphics g ) {
	drawRaceInfo( g );
	
	int clockOffset;
	String clock;
	
	// Both counters are right-aligned 10 pixels from the viewport edge, next to their icons from
	// sprite 55.
	if ( SaveData.getGameMode() == 0 ) {
		clock = new StringBuffer().append("").append(RaceStats.coins).toString();
		drawBitmapText( g, clock, viewX + viewWidth - 10 - clock.length() * glyphWidth, viewY + 1, 0xFF, 0xFF, 0x0F );
		SaveData.sprites[55].drawFrame( g, 0, 0, viewX + viewWidth - 9, viewY + 1, 8, 8, 0, false );
	}
	
	if ( SaveData.getGameMode() == 0 ) {
		clock = new StringBuffer().append("").append(RaceStats.itemCount).toString();
		drawBitmapText( g, clock, viewX + viewWidth - 10 - clock.length() * glyphWidth, viewY + 11, 0xFF, 0xFF, 0x0F );
		SaveData.sprites[55].drawFrame( g, 8, 0, viewX + viewWidth - 9, viewY + 11, 8, 8, 0, false );
	}
	
	SaveData.sprites[55].drawFrame( g, 16, 0, viewX + viewWidth - 9, viewY + viewHeight - 9, 8, 8, 0, false );
	
	if ( RaceStats.effectCount != 0 || RaceStats.effectActive ) {
		g.setColor( 0xFF, 0, 0 );
		g.fillRect( viewX + viewWidth - 12, viewY + viewHeight - 5, 2, 4 );
	}
	
	if ( RaceStats.effectActive ) {	
		g.setColor( 0xFF, 0, 0 );
		
		// The bar shrinks as effectTime grows to 6144; viewHeight 128 and effectTime 3072 give 64
		// * 3072 / 6144 = 32 pixels.
		clockOffset = viewHeight / 2 * ( 6144 - RaceStats.effectTime ) / 6144;
		
		g.fillRect( viewX + viewWidth - 6, viewY + viewHeight - 10 - clockOffset, 2, clockOffset );
	}
	
	// The progress bar is 56 pixels wide with a tick at each lap boundary.
	if ( raceOffset >= 1 << 10 ) {
		int start_x = viewX + 3; int end_x = start_x + 56;
		
		g.setColor( 0xFF, 0xFF, 0xFF );
		g.fillRect( start_x, viewY + 5, end_x - start_x, 1);
		g.setColor( 0xAA, 0xAA, 0xAA );
		g.fillRect( start_x, viewY + 6, end_x - start_x, 1 );
		
		SaveData.sprites[55].drawFrame( g, 24, 0, start_x, viewY + 3, 2, 6, 0, false );
		SaveData.sprites[55].drawFrame( g, 24, 0, end_x, viewY + 3, 2, 6, 2, false );
		
		for ( int i = 1; i < RaceStats.lapCount; i++ ) {
			g.fillRect( start_x + (end_x - start_x) * i / RaceStats.lapCount, viewY + 4, 2, 4 );
		}
		
		// Marker x counts segments passed over all laps; for 3 laps of 20 segments, lap 1 segment
		// 10 gives 56 * 30 / 60 = 28.
		int racer_x = (end_x - start_x) * (RaceStats.segment + (RaceStats.lap * Track.segments.length)) / (RaceStats.lapCount * Track.segments.length);
		SaveData.sprites[55].drawFrame( g, 26, 0, (start_x + racer_x), viewY + 3, 6, 6, 0, false );
	}
	
	return;
}



/********************** Help text helper functions **********************/

public static final void loadHelpText( int lang ) {
	
	// Old text is dropped first; the help, story and ending files are named by language number,
	// and the credits file is the same for every language.
	unloadHelpText();
	
	helpGeneralLines = SaveData.readLines( new StringBuffer().append("HelpGen_").append(lang).append(".tex").toString() );
	helpArcLines = SaveData.readLines( new StringBuffer().append("HelpArc_").append(lang).append(".tex").toString() );
	helpTatLines = SaveData.readLines( new StringBuffer().append("HelpTat_").append(lang).append(".tex").toString() );
	creditsLines = SaveData.readLines( "c.tex" );
	endingLines = SaveData.readLines( new StringBuffer().append("Ending_").append(lang).append(".tex").toString() );
}

/**
 * Only helpGeneralLines is null-checked; the other four arrays are assumed set, because
 * loadHelpText fills all five together.
 */
public static final void unloadHelpText() {
	
	if ( helpGeneralLines != null ) {
		for ( int i = 0; i < helpGeneralLines.length; i++ )
			helpGeneralLines[i] = null;
		
		helpGeneralLines = null;
		
		for ( int i = 0; i < helpArcLines.length; i++ )
			helpArcLines[i] = null;
		
		helpArcLines = null;
		
		for ( int i = 0; i < helpTatLines.length; i++ )
			helpTatLines[i] = null;
		
		helpTatLines = null;
		
		for ( int i = 0; i < creditsLines.length; i++ )
			creditsLines[i] = null;
		
		creditsLines = null;
		
		for ( int i = 0; i < endingLines.length; i++ )
			endingLines[i] = null;
		
		endingLines = null;
	}
}



/***************************** MENU EXT *****************************/

public static final String formatTime( int milli ) {
	// Formats a count of 1/1024 second units as mm'ss"ttt with thousandths; 0 gives a row of
	// dashes. Example: 70000 gives 01'08"359.
	if ( milli == 0 )
		return "--------";
	
	// 61440 is 60 * 1024 units per minute; 70000 / 61440 = 1 minute.
	int minutes = milli / 61440;
	int seconds = (milli >> 10) - minutes * 60;
	// Total thousandths minus whole seconds; 70000 * 1000 >> 10 = 68359, minus 68000 gives 359.
	// The product must fit in an int, so inputs stay below 2147484.
	int hundredths = ((milli * 1000) >> 10) - (minutes * 60 + seconds) * 1000;
	
	// Each field is zero-padded: two digits for minutes and seconds, three for thousandths.
	String time = new StringBuffer().append("").append( minutes < 10 ? "0" : "" ).append(minutes).append("'").append( seconds < 10 ? "0" : "" ).append(seconds).append("\"").append( hundredths < 100 ? "0" : "" ).append( hundredths < 10 ? "0" : "" ).append(hundredths).toString();
	
	return time;
}


/**
 * Fills a rectangle in one colour; a fully opaque colour uses fillRect, and any other alpha tiles
 * the 32x32 ARGB sprite clipped to the rectangle.
 */
public static final void fillRectBlended( Graphics g, int x, int y, int xr, int yr, int red, int green, int blue, int alpha ) {
	
	// Clipping to the full screen lets the fill reach outside the viewport, as paint needs for its
	// screen-wide wipes.
	g.setClip( 0, 0, screenWidth, screenHeight );
	
	if ( alpha == 0xFF ) {
		g.setColor( red, green, blue );
		g.fillRect( x, y, xr, yr );
	}
	else {
		// Packs ARGB; alpha 0x80 with red 0xFF gives 0x80FF0000.
		int color = (alpha << 24) | (red << 16) | (green << 8) | blue;
		for ( int i = 0; i < fillTile.pixels.length; i++ )
			fillTile.pixels[i] = color;
		fillTile.cachedImage = null;
		
		g.setClip( x, y, xr, yr );
		// Whole tiles are drawn from the corner, and the clip trims the last row and column.
		for ( int row = y; row < y + yr; row += fillTile.height ) {
			for ( int col = x; col < x + xr; col += fillTile.width )
				fillTile.draw( g, col, row, 0, false );
		}
	}
	
	// Every call ends with the viewport clip, whatever clip the caller had set.
	g.setClip( viewX, viewY, viewWidth, viewHeight );
	
	return;
}

/**
 * Box of size xr by yr centred on x, y, with a square outline and a rounded outline 1 pixel
 * outside it; the fill is drawn only when s is null.
 */
public static final void drawFramedRect( Graphics g, int x, int y, int xr, int yr, Sprite s, int lineRed, int lineGreen, int lineBlue, int fillRed, int fillGreen, int fillBlue ) {
	if ( s == null )
		fillRectBlended( g, x - xr / 2, y - yr / 2,  xr,  yr, fillRed, fillGreen, fillBlue, 0xFF );
	
	g.setColor( lineRed, lineGreen, lineBlue );
	g.drawRect( x - xr / 2, y - yr / 2,  xr,  yr );
	g.setColor( lineRed, lineGreen, lineBlue );
	g.drawRoundRect( x - xr / 2 - 1,  y - yr / 2 - 1,  xr + 2,  yr + 2, 2, 2 );
}


/**
 * Draws the two quit prompt lines around centerY, then the left and right soft-key labels 6 pixels
 * inside a box_w-wide span, one line above menuItem2.
 */
public static final void drawButtons( Graphics g, int box_w, int menuItem2, int red, int green, int blue ) {
	int menuItem1 = centerY - (g.getFont().getHeight() + 8);
	
	drawShadowedText( g, SaveData.getText( SaveData.TEXT_QUIT_LINE_TOP ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_QUIT_LINE_TOP )) >> 1), menuItem1, red, green, blue, true, true );
	menuItem1 += g.getFont().getHeight() + 4;
	
	drawShadowedText( g, SaveData.getText( SaveData.TEXT_QUIT_LINE_BOTTOM ), centerX - (g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_QUIT_LINE_BOTTOM )) >> 1), menuItem1, red, green, blue, true, true );
	
	drawShadowedText( g, SaveData.getText( SaveData.TEXT_SOFT_LEFT ),centerX - (box_w / 2) + 6, menuItem2 - (g.getFont().getHeight() + 5),  red, green, blue, true, true );
	drawShadowedText( g, SaveData.getText( SaveData.TEXT_SOFT_RIGHT ),centerX + (box_w / 2) - 6 - g.getFont().stringWidth(SaveData.getText( SaveData.TEXT_SOFT_RIGHT )), menuItem2 - (g.getFont().getHeight() + 5),  red, green, blue, true, true );
}



/****************************** I/O WRAPPER ******************************/


public static final byte navigateMenu(boolean isSwitch, byte current, int items, boolean overflow, boolean reverse) {
	
	// Moves a cursor one step from the key flags: up or down (also keys 1 and 6) normally, left or
	// right when isSwitch is set, with directions swapped when reverse is set. At the ends,
	// overflow wraps, and otherwise the value clamps; with 3 items, stepping down from 2 gives 0
	// with overflow and stays 2 without.
	byte value = current;
	boolean leftPressed, rightPressed;
	
	if (!isSwitch) {
		if (!reverse) {
			leftPressed = (upHeld || key1Held);
	
			rightPressed = (downHeld || key6Held);
		}
		else {
			rightPressed = (upHeld || key1Held);
	
			leftPressed = (downHeld || key6Held);
		}
	}
	else {
		if (!reverse) {
			leftPressed = leftHeld;
			rightPressed = rightHeld;
		}
		else {
			rightPressed = leftHeld;
			leftPressed = rightHeld;
		}
	}
	
	// Only one direction applies per call, and left wins if both are set.
	if (leftPressed) {			
		if (--value < 0) {
			if (!overflow)
				value = 0;
			else
				value = (byte)(items - 1);
		}
	}
	else if (rightPressed) {
		// The value is a byte, so items above 127 cannot be reached.
		if ((++value) >= items) {
			if (!overflow)
				value = (byte)(items - 1);
			else
				value = 0;
		}
	}
	
	return value;
}

}
