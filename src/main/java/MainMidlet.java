/*
 * Holds the game's display, screens, shared images, sounds and saved state, and runs the midlet
 * lifecycle. initialize must come first: it gets the display, creates the game screen, loads the
 * logo, makes a screen-sized offscreen buffer and starts a timer that runs a repaint task every 83
 * ms. startApp then starts the game screen's thread and shows that screen. destroyApp saves the
 * score and stops the timers before passing control to WRAPPER.verifyLicense.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {

	public Display   display;
	public BlackjackCanvas gameCanvas;
	public GameCanvas     gameScreen;

	/**
	 * Default screen size, also used for the offscreen buffer.
	 */
	public static int   screenWidth = 128;
	public static int   screenHeight = 116;
	public static HighScore   stateStore;
	public Image        logoImage;

	static public Graphics offscreenGraphics;
	static public Image    arrowImage, bufferImage, upperPartImage, buttonImage, pauseImage, coverImage, overlayImage;
	static public int      stage, level;

	
	private static Timer    timer;
	public boolean   initialized;
	public int       phase;
	
	static public SoundPlayer    introSound;
	static public SoundPlayer    loseSound;
	static public SoundPlayer    winSound;

	public void startApp() {
		gameScreen.thread = new Thread(gameScreen);
		gameScreen.thread.start();
	   	display.setCurrent(gameScreen);
	}


	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		// When cash is left, the saved total adds back both bets still on the table; otherwise 0
		// is saved.
		if (BlackjackCanvas.cash != 0) {
			stateStore.saveScore(BlackjackCanvas.cash + BlackjackCanvas.bets[0] + BlackjackCanvas.bets[1], BlackjackCanvas.hiScore);
		} else {
			stateStore.saveScore(0, BlackjackCanvas.hiScore);
		}
		// Timer failures are ignored so that shutdown continues.
		try {
			gameCanvas.timer.cancel();
			timer.cancel();
		} catch(Exception e) {	}
		System.gc();
		// For a WRAPPER instance this starts the ad check instead of exiting at once; any other
		// midlet is destroyed.
		WRAPPER.verifyLicense(this);
	}

	public void commandAction(Command command, Displayable arg1) {
	
	}

	public final void initialize() {

		initialized = true;
		display     = Display.getDisplay(this);
		gameScreen  = new GameCanvas(this);
		try {
			logoImage   = Image.createImage("/CompanyLogo.png");
		} catch ( IOException iOException ) {}
		// The buffer is static, so it is created only on the first initialize.
		if (offscreenGraphics == null) {
			bufferImage   = Image.createImage(screenWidth, screenHeight);
			offscreenGraphics = bufferImage.getGraphics();
		}

		timer = new Timer();
		// An 83 ms period gives about 12 repaints a second.
		timer.schedule(new RepaintTask(this), 0, 83);

	}
	
	public final void resetState(boolean init, int q, int r) {

		initialized = init;
		phase = 1;
		stage = 0;
		level = 2;

	}

}
