/*
 * Runs the title flow of a blackjack MIDlet on a full-screen canvas: a loading screen, a blinking
 * cover, a scrolling menu, two instruction pages, a score screen, an online score table and a
 * closing credits screen. The integer screenState picks what paint draws and how keyPressed
 * reacts, and keyPressed changes it and then asks for a repaint. run does the loading work while
 * state 0 is on screen and then moves to state 1. Every frame is drawn into the shared MainMidlet
 * offscreen graphics and copied to the real screen at the end of paint. Images, sounds and the
 * saved score live in static MainMidlet fields shared with BlackjackCanvas, and choosing Continue
 * or New Game hands the display to that canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Screen selector: 0 loading, 1 cover, 2 menu, 3 instructions, 4 scores, 6 online table, 7
	 * credits; any other value draws only the border and the dialog.
	 */
	private int screenState;
	/**
	 * 1 selects the six-item menu and 2 the seven-item menu that begins with Continue; paint
	 * recomputes it on every menu frame, and keyPressed reads it to map menuIndex to an action.
	 */
	private int menuType = 0;
	public Thread thread;
	public static MainMidlet midlet;
	public String[] mainMenuItems;
	public String[] continueMenuItems;
	private String[] confirmTexts;
	private String[] instructionLines;
	/**
	 * Index into whichever menu array menuType selects; static, so it keeps its value across
	 * screen changes and is reset to 0 only when leaving the cover.
	 */
	public static int menuIndex;
	/**
	 * Page shown in state 3, 1 or 2; it is set to 1 each time Instructions is chosen and can only
	 * move forward to 2.
	 */
	private static int instructionPage;
	/**
	 * True when the game was entered through Continue, false after a confirmed New Game.
	 */
	public static boolean gameStarted = false;
	private int lineCount;
	/**
	 * Scratch index reused by paint for the menu items drawn above and below the selected one.
	 */
	private int neighborIndex;
	private ExitTask creditsTask;
	private static boolean dialogVisible;
	/**
	 * Confirmation choice: 0 is yes and 1 is no.
	 */
	private static int dialogSelection;
	/**
	 * Drives the online table spacing: each rank takes lineHeight * 2 - 6 = 18 pixels.
	 */
	private static int lineHeight = 12;
	/**
	 * Starts true and is set true again before each upload thread starts; state 6 shows
	 * Connecting... while it holds, and nothing in this class clears it.
	 */
	public static boolean connecting = true;
	/**
	 * Half of the online table shown: 1 for ranks 1 to 5, 2 for ranks 6 to 10.
	 */
	private int scoreTab = 1;

	public GameCanvas(MainMidlet midlet) {
		GameCanvas.midlet = midlet;
		mainMenuItems = new String[6];
		mainMenuItems[0] = "New Game";
		mainMenuItems[1] = "Sound Off";
		mainMenuItems[2] = "Instructions";
		mainMenuItems[3] = "High Score";
		mainMenuItems[4] = "Mobile Space";
		mainMenuItems[5] = "Exit";
		continueMenuItems = new String[7];
		continueMenuItems[0] = "Continue";
		continueMenuItems[1] = "New Game";
		continueMenuItems[2] = "Sound Off";
		continueMenuItems[3] = "Instructions";
		continueMenuItems[4] = "High Score";
		continueMenuItems[5] = "Mobile Space";
		continueMenuItems[6] = "Exit";
		confirmTexts = new String[4];
		confirmTexts[0] = "Do you really want";
		confirmTexts[1] = "to start a new game";
		confirmTexts[2] = "yes";
		confirmTexts[3] = "no";
		// Full-screen mode hands the whole display to paint, whose coordinates come from
		// MainMidlet.screenWidth and screenHeight.
		setFullScreenMode(true);
	}

	/**
	 * Puts the title screens back in a fresh state: resets the midlet with the same arguments run
	 * uses, drops two game images, reloads the cover and arrow and restarts the intro tune; load
	 * or play failures are ignored so the menu still works without them.
	 */
	public static void prepareResources() {
		midlet.resetState(false, 1, 2);
		MainMidlet.upperPartImage = null;
		MainMidlet.buttonImage = null;
		try {
			MainMidlet.coverImage = Image.createImage("/Cover.png");
			MainMidlet.arrowImage = Image.createImage("/Arrow.png");
			// Asks for a collection right after the game images were dropped, so their memory can
			// be reused.
			System.gc();
		} catch (Exception e) {
		}
		try {
			MainMidlet.introSound.play();
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics graphics) {
		// Clears any clip left from earlier drawing so this frame can fill the whole buffer.
		MainMidlet.offscreenGraphics
				.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		if (screenState == 0) {
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			MainMidlet.offscreenGraphics
					.fillRect(0, 0, getWidth(), getHeight());
			if (midlet.logoImage != null) {
				MainMidlet.offscreenGraphics.drawImage(midlet.logoImage,
						MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2
								+ midlet.logoImage.getHeight() / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// In BitmapFont.drawText the last argument pairs with the x position: 0 is used with x
			// near the left edge, 1 with the centre, 2 with the right edge; the one before it is 3
			// for titles and selected items and 2 for ordinary lines.
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Loading ...",
					MainMidlet.screenWidth - 3, MainMidlet.screenHeight - 12,
					2, 2);
		} else if (screenState == 1) {
			if (MainMidlet.coverImage != null)
				MainMidlet.offscreenGraphics.drawImage(MainMidlet.coverImage,
						MainMidlet.screenWidth / 2, 0, Graphics.TOP
								| Graphics.HCENTER);
			// Blinks the prompt: it shows for 6 of every 12 stage values, e.g. stages 0 to 5
			// shown, 6 to 11 hidden.
			if (MainMidlet.stage % 12 < 6) {
				BitmapFont.drawText(MainMidlet.offscreenGraphics, "Press Any",
						MainMidlet.screenWidth / 2, MainMidlet.screenHeight
								- 37, 3, 1);
				BitmapFont.drawText(MainMidlet.offscreenGraphics, "Key",
						MainMidlet.screenWidth / 2, MainMidlet.screenHeight
								- 24, 3, 1);
			}
		} else if (screenState == 2) {
			if (MainMidlet.coverImage != null)
				MainMidlet.offscreenGraphics.drawImage(MainMidlet.coverImage,
						MainMidlet.screenWidth / 2, 0, Graphics.TOP
								| Graphics.HCENTER);
			// A stored score of 0 forces the plain menu, so Continue is offered only when there is
			// a score to resume from.
			if (MainMidlet.stateStore.score == 0) {
				MainMidlet.stateStore.usingDefaults = true;
			}
			menuType = MainMidlet.stateStore.usingDefaults ? 1 : 2;
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			if (menuType == 1) {
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						mainMenuItems[menuIndex], MainMidlet.screenWidth / 2
								- 1, MainMidlet.screenHeight - 43, 3, 1);
				// Wraps around the list: with menuIndex 0 in the six-item menu, the item above is
				// index 5, Exit, and the one below is index 1.
				neighborIndex = menuIndex - 1;
				if (menuIndex == 0) {
					neighborIndex = mainMenuItems.length - 1;
				}
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						mainMenuItems[neighborIndex], MainMidlet.screenWidth
								/ 2 - 1, MainMidlet.screenHeight - 51,
						2, 1);
				neighborIndex = menuIndex + 1;
				if (menuIndex == mainMenuItems.length - 1) {
					neighborIndex = 0;
				}
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						mainMenuItems[neighborIndex], MainMidlet.screenWidth
								/ 2 - 1, MainMidlet.screenHeight - 31,
						2, 1);
			} else if (menuType == 2) {
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						continueMenuItems[menuIndex], MainMidlet.screenWidth
								/ 2 - 1, MainMidlet.screenHeight - 43,
						3, 1);
				neighborIndex = menuIndex - 1;
				if (menuIndex == 0) {
					neighborIndex = continueMenuItems.length - 1;
				}
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						continueMenuItems[neighborIndex], MainMidlet.screenWidth
								/ 2 - 1, MainMidlet.screenHeight - 51,
						2, 1);
				neighborIndex = menuIndex + 1;
				if (menuIndex == continueMenuItems.length - 1) {
					neighborIndex = 0;
				}
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						continueMenuItems[neighborIndex], MainMidlet.screenWidth
								/ 2 - 1, MainMidlet.screenHeight - 31,
						2, 1);
			}
			// Vertical bob of 0 to 2 pixels that follows stage, moving both arrows together.
			int bob = MainMidlet.stage % 3;
			// The arrow image holds two 11-pixel frames side by side; the 11 by 11 clip shows only
			// one, the left frame here.
			MainMidlet.offscreenGraphics.setClip(MainMidlet.screenWidth / 2 - 5, MainMidlet.screenHeight - 66 - bob, 11, 11);
			MainMidlet.offscreenGraphics.drawImage(MainMidlet.arrowImage, MainMidlet.screenWidth / 2 - 5, MainMidlet.screenHeight - 66 - bob, Graphics.TOP | Graphics.LEFT);
			MainMidlet.offscreenGraphics.setClip(MainMidlet.screenWidth / 2 - 5,
					MainMidlet.screenHeight - 20 - bob, 11, 11);
			// Shifting the image 11 pixels left inside the same clip shows the right frame below
			// the menu.
			MainMidlet.offscreenGraphics.drawImage(MainMidlet.arrowImage,
					MainMidlet.screenWidth / 2 - 5 - 11, MainMidlet.screenHeight
							- 20 - bob, Graphics.TOP | Graphics.LEFT);
		} else if (screenState == 3) {
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			MainMidlet.offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (MainMidlet.overlayImage != null)
				MainMidlet.offscreenGraphics.drawImage(MainMidlet.overlayImage,
						MainMidlet.screenWidth / 2, 0, Graphics.TOP
								| Graphics.HCENTER);
			// Only page 1 gets the Next label, since the right key does nothing on page 2.
			if (instructionPage == 1) {
				loadInstructions(1);
				BitmapFont.drawText(MainMidlet.offscreenGraphics, "Next",
						MainMidlet.screenWidth - 3, MainMidlet.screenHeight
								- 10, 2, 2);
			} else {
				loadInstructions(2);
			}
			lineCount = instructionLines.length;
			for (int i = 0; i < lineCount; i++) {
				if (i == 0) {
					BitmapFont.drawText(MainMidlet.offscreenGraphics,
							instructionLines[i], MainMidlet.screenWidth / 2, 10,
							3, 1);
				} else {
					BitmapFont.drawText(MainMidlet.offscreenGraphics,
							instructionLines[i], MainMidlet.screenWidth / 2,
							35 + (i - 1) * 9, 2, 1);
				}
			}
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "BACK", 3,
					MainMidlet.screenHeight - 10, 2, 0);
		} else if (screenState == 4) {
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			MainMidlet.offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (MainMidlet.overlayImage != null)
				MainMidlet.offscreenGraphics.drawImage(MainMidlet.overlayImage,
						MainMidlet.screenWidth / 2, 0, Graphics.TOP
								| Graphics.HCENTER);
			// Both numbers are read from the stored state at draw time, so a change to the store
			// shows on the next repaint.
			int hiScore = MainMidlet.stateStore.hiScore;
			int score = MainMidlet.stateStore.score;
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Your Score",
					MainMidlet.screenWidth / 2, 6,
					3, 1);
			BitmapFont.drawText(MainMidlet.offscreenGraphics,
					"Highest Score", MainMidlet.screenWidth / 2,
					MainMidlet.screenHeight / 2 - 30, 2, 1);
			// Appending to an empty string turns the int into its decimal text.
			BitmapFont.drawText(MainMidlet.offscreenGraphics, new StringBuffer()
					.append("").append(hiScore).toString(),
					MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2
							- 15, 2, 1);
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Last Score",
					MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2,
					2, 1);
			BitmapFont.drawText(MainMidlet.offscreenGraphics, new StringBuffer()
					.append("").append(score).toString(),
					MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2
							+ 15, 2, 1);
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Update", 2,
					MainMidlet.screenHeight - 9, 2, 0);
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Back",
					MainMidlet.screenWidth - 2, MainMidlet.screenHeight - 9,
					2, 2);
		} else if (screenState == 6) {
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			MainMidlet.offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (MainMidlet.overlayImage != null)
				MainMidlet.offscreenGraphics.drawImage(MainMidlet.overlayImage,
						MainMidlet.screenWidth / 2, 0, Graphics.TOP
								| Graphics.HCENTER);
			BitmapFont.drawText(MainMidlet.offscreenGraphics, "Hall of Fame",
					MainMidlet.screenWidth / 2, 2,
					3, 1);
			// Three outcomes, in priority: still connecting, an upload error with its message
			// wrapped, or the table.
			if (connecting) {
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						"Connecting...", MainMidlet.screenWidth / 2,
						MainMidlet.screenHeight / 2 - 10, 3, 1);
				BitmapFont.drawText(MainMidlet.offscreenGraphics, "Cancel",
						MainMidlet.screenWidth - 2, MainMidlet.screenHeight - 9,
						2, 2);
			} else if (BlackjackCanvas.scoreFailed) {
				BitmapFont.drawText(MainMidlet.offscreenGraphics,
						"Error Message", MainMidlet.screenWidth / 2,
						MainMidlet.screenHeight / 2 - 30, 2, 1);
				drawWrappedText(BlackjackCanvas.errorMessage, MainMidlet.offscreenGraphics);
			} else {
				// Each rank reads serverResponse rows 1 to 10, skipping row 0; a missing row
				// throws and the catch skips just that rank.
				for (int i = 0; i < 10; i++) {
					try {
						// Tab 1 draws ranks 1 to 5 with the left arrow frame at the bottom, tab 2
						// ranks 6 to 10 with the right frame, so the arrow shows which way the
						// other half is.
						if (i < 5 && scoreTab == 1) {
							BitmapFont.drawText(MainMidlet.offscreenGraphics,
									new StringBuffer().append((i + 1)).append(
											". ").append(
											BlackjackCanvas.serverResponse[(i + 1)][0]).toString(), 15, 16 + i
											* (lineHeight * 2 - 6),
									2, 0);
							// The second field sits 9 pixels below the first: rank 2 puts the
							// first at y 16 + 18 = 34 and this one at 16 + 18 + 12 - 3 = 43,
							// indented to x 45.
							BitmapFont.drawText(MainMidlet.offscreenGraphics,
									BlackjackCanvas.serverResponse[(i + 1)][1],
									45, 16 + (i * (lineHeight * 2 - 6) + lineHeight) - 3,
									2, 0);
							MainMidlet.offscreenGraphics.setClip(MainMidlet.screenWidth / 2 - 5,
									MainMidlet.screenHeight - 13, 11, 11);
							MainMidlet.offscreenGraphics.drawImage(
									MainMidlet.arrowImage,
									MainMidlet.screenWidth / 2 - 5,
									MainMidlet.screenHeight - 13,
									Graphics.TOP | Graphics.LEFT);
						} else if (i >= 5 && i < 10 && scoreTab == 2) {
							BitmapFont
									.drawText(
											MainMidlet.offscreenGraphics,
											new StringBuffer().append((i + 1))
													.append(". ").append(
															BlackjackCanvas.serverResponse[(i + 1)][0])
													.toString(), 15, 16 + (i - 5) * (lineHeight * 2 - 6),
											2, 0);
							BitmapFont
									.drawText(
											MainMidlet.offscreenGraphics,
											BlackjackCanvas.serverResponse[(i + 1)][1],
											45,
											16 + ((i - 5) *
													(lineHeight * 2 - 6) + lineHeight) - 3,
											2, 0);
							MainMidlet.offscreenGraphics
									.setClip(MainMidlet.screenWidth / 2 - 5,
											MainMidlet.screenHeight - 13, 11, 11);
							MainMidlet.offscreenGraphics.drawImage(
									MainMidlet.arrowImage,
									MainMidlet.screenWidth / 2 - 5 - 11,
									MainMidlet.screenHeight - 13,
									Graphics.TOP | Graphics.LEFT);
						}
					} catch (Exception e) {
					}
				}
				BitmapFont.drawText(MainMidlet.offscreenGraphics, "Back",
						MainMidlet.screenWidth - 2, MainMidlet.screenHeight - 9,
						2, 2);
			}
		} else if (screenState == 7) {
			showCredits();
		}
		// Drawn after the current screen, so the new-game confirmation overlays any state in a
		// 47-pixel white band ending 11 pixels above the bottom.
		if (dialogVisible) {
			MainMidlet.offscreenGraphics.setClip(0, MainMidlet.screenHeight - 58,
					MainMidlet.screenWidth, 47);
			MainMidlet.offscreenGraphics.setColor(255, 255, 255);
			MainMidlet.offscreenGraphics.fillRect(0,
					MainMidlet.screenHeight - 58, MainMidlet.screenWidth, 47);
			for (int i = 0; i <= 3; i++) {
				if (dialogSelection == i - 2) {
					BitmapFont.drawText(MainMidlet.offscreenGraphics, confirmTexts[i],
							MainMidlet.screenWidth / 2, MainMidlet.screenHeight - 55
									+ (i * 11), 3, 1);
				} else {
					BitmapFont.drawText(MainMidlet.offscreenGraphics, confirmTexts[i],
							MainMidlet.screenWidth / 2, MainMidlet.screenHeight - 55
									+ (i * 11), 2, 1);
				}
			}
		}
		// Full-screen clip again so the 1-pixel black border is drawn even if a screen narrowed
		// the clip.
		MainMidlet.offscreenGraphics
				.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		MainMidlet.offscreenGraphics.setColor(0, 0, 0);
		MainMidlet.offscreenGraphics.drawRect(0, 0, MainMidlet.screenWidth - 1,
				MainMidlet.screenHeight - 1);
		// Copies the finished offscreen image to the real screen in one step.
		graphics.drawImage(MainMidlet.bufferImage, 0, 0, 0);
	}

	/**
	 * Draws a message centred in lines of at most about 15 characters from mid-screen downward,
	 * breaking at the last space at or before 15 characters ahead; any exception stops drawing
	 * silently.
	 */
	private static void drawWrappedText(String input, Graphics g) {
		int length = input.length();
		int y = MainMidlet.screenHeight / 2 - 10;
		try {
			int inputIndex = 0;
			int lastIndex = 0;
			while (inputIndex < length) {
				if (inputIndex + 15 < length) {
					lastIndex = input.lastIndexOf(' ', inputIndex + 15);
					BitmapFont.drawText(MainMidlet.offscreenGraphics, input
							.substring(inputIndex, lastIndex), MainMidlet.screenWidth >>
							1, y, 2, 1);
					inputIndex = lastIndex + 1;
					y += 10;
				} else {
					BitmapFont.drawText(MainMidlet.offscreenGraphics, input
							.substring(inputIndex), MainMidlet.screenWidth >>
							1, y, 2, 1);
					inputIndex = length;
					y += 10;
				}
			}
			// The graphics argument is used only to reset its clip after drawing.
			g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches on the dialog first and then on screenState, and always repaints at the end so
	 * every key gives visible feedback.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// While the dialog is open it takes every key, so the screen below does not react.
		if (dialogVisible) {
			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2
					|| gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				// With only two choices, up and down both flip between yes and no.
				dialogSelection = (dialogSelection == 0) ? 1 : 0;
			} else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				// Yes starts a fresh game the same way the plain New Game item does, but marks it
				// as not continued; either choice closes the dialog.
				if (dialogSelection == 0) {
					midlet.resetState(true, 1, 2);
					gameStarted = false;
					clearImages();
					MainMidlet.offscreenGraphics
							.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
					midlet.gameCanvas.loadAssets();
					midlet.gameCanvas.repaint();
					midlet.gameCanvas.serviceRepaints();
					midlet.display.setCurrent(midlet.gameCanvas);
				}
				dialogVisible = false;
			}
		} else if (screenState == 1) {
			// Any key leaves the cover; the logo is dropped since no later screen draws it.
			screenState = 2;
			menuIndex = 0;
			midlet.logoImage = null;
		} else if (screenState == 2) {
			// Up and down wrap at either end of the active menu, with the length taken from
			// menuType.
			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = (menuType == 1 ? mainMenuItems
							: continueMenuItems).length - 1;
				}
			} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				menuIndex++;
				if (menuIndex > ((menuType == 1 ? mainMenuItems
						: continueMenuItems).length - 1)) {
					menuIndex = 0;
				}
			} else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5
					|| keyCode == -23 || keyCode == -21 || keyCode == 21 || keyCode == 23) {
				// Continue: reloads the game with the stored score as cash and the stored high score as
				// hiScore.
				if ((menuType == 2 && menuIndex == 0)) {
					// Sets up the game and then copies the saved values in, so the stored ones are
					// what the game starts with.
					midlet.resetState(true, 1, 2);
					BlackjackCanvas.cash = MainMidlet.stateStore.score;
					BlackjackCanvas.hiScore = MainMidlet.stateStore.hiScore;
					gameStarted = true;
					clearImages();
					MainMidlet.offscreenGraphics
							.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
					// Assets are loaded and one frame is painted and flushed before the game
					// canvas becomes current, so it never shows empty.
					midlet.gameCanvas.loadAssets();
					midlet.gameCanvas.repaint();
					midlet.gameCanvas.serviceRepaints();
					midlet.display.setCurrent(midlet.gameCanvas);
				} else if ((menuType == 1 && menuIndex == 0)
						|| (menuType == 2 && menuIndex == 1)) {
					// With a saved game present, New Game first asks for confirmation; without one
					// it starts straight away.
					if (menuType == 2) {
						dialogVisible = true;
						dialogSelection = 0;
					} else {
						midlet.resetState(true, 1, 2);
						clearImages();
						MainMidlet.offscreenGraphics
								.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
						midlet.gameCanvas.loadAssets();
						midlet.gameCanvas.repaint();
						midlet.gameCanvas.serviceRepaints();
						midlet.display.setCurrent(midlet.gameCanvas);
					}
				} else if ((menuType == 1 && menuIndex == 1)
						|| (menuType == 2 && menuIndex == 2)) {
					// The label names the action the item will take: while sound is on it changes
					// to "Sound On" in all three menus before the toggle turns sound off.
					if (MainMidlet.introSound.enabled) {
						midlet.gameScreen.mainMenuItems[1] = "Sound On";
						midlet.gameScreen.continueMenuItems[2] = "Sound On";
						midlet.gameCanvas.menuItems[2] = "Sound On";
					} else {
						midlet.gameScreen.mainMenuItems[1] = "Sound Off";
						midlet.gameScreen.continueMenuItems[2] = "Sound Off";
						midlet.gameCanvas.menuItems[2] = "Sound Off";
					}
					// All three players are toggled together so they keep the same enabled state.
					MainMidlet.introSound.toggleEnabled();
					MainMidlet.loseSound.toggleEnabled();
					MainMidlet.winSound.toggleEnabled();
				} else if ((menuType == 1 && menuIndex == 2)
						|| (menuType == 2 && menuIndex == 3)) {
					// The overlay serves as the background for both instructions and scores; if
					// loading fails those screens draw on plain white.
					try {
						MainMidlet.overlayImage = Image
								.createImage("/ThankYou.png");
					} catch (Exception e) {
					}
					screenState = 3;
					instructionPage = 1;
				} else if ((menuType == 1 && menuIndex == 3)
						|| (menuType == 2 && menuIndex == 4)) {
					try {
						MainMidlet.overlayImage = Image
								.createImage("/ThankYou.png");
					} catch (Exception e) {
					}
					screenState = 4;
				} else if ((menuType == 1 && menuIndex == 4)
						|| (menuType == 2 && menuIndex == 5)) {
					// Opens a web page through the platform, passing BlackjackCanvas.authId and
					// authSecret as query parameters; any failure is ignored and the menu stays.
					try {
						midlet.platformRequest("http://portal.example/Phone/index.asp?sub_id="
								+ BlackjackCanvas.authId + "&hash=" + BlackjackCanvas.authSecret);
					} catch (Exception e) {
					}

				} else if ((menuType == 1 && menuIndex == 5)
						|| (menuType == 2 && menuIndex == 6)) {
					// The credits screen runs from paint through showCredits on the next repaint.
					screenState = 7;
				}
			}
		} else if (screenState == 3) {
			// Key codes -23, -21, 21 and 23 return to the menu and free the overlay image.
			if (keyCode == -23 || keyCode == -21 || keyCode == 21 || keyCode == 23) {
				screenState = 2;
				MainMidlet.overlayImage = null;
			} else {
				// Codes -22 and 22 turn to page 2 only from page 1; on page 2 they do nothing.
				if (instructionPage == 1 && (keyCode == -22 || keyCode == 22)) {
					instructionPage = 2;
				}
			}
		} else if (screenState == 4) {
			if (keyCode == -23 || keyCode == -21 || keyCode == 21 || keyCode == 23) {
				// connecting is raised before the thread starts, so the table screen shows
				// Connecting... from its first frame.
				connecting = true;
				// The new thread runs on the BlackjackCanvas, not on this canvas.
				BlackjackCanvas.gameThread = new Thread(midlet.gameCanvas);
				BlackjackCanvas.gameThread.start();
				screenState = 6;
			} else {
				if (keyCode == -22 || keyCode == 22)
					screenState = 2;
			}
		} else if (screenState == 6) {
			// Every key resets to the first half of the table; only a down key below moves it to
			// the second.
			scoreTab = 1;
			if (connecting && (keyCode == -22 || keyCode == 22)) {
				// Abort the pending high-score request with a cancel result
				ScoreSubmitter submitter = midlet.gameCanvas.scoreClient;
				System.out.println("stop");
				submitter.connection = null;
				submitter.failed = true;
				submitter.busy = false;
				// Replaces the results with a single failure row whose second field carries the
				// cancel message.
				submitter.results = new String[1][2];
				submitter.results[0][0] = "false";
				submitter.results[0][1] = "Connection Cancel...";
				System.out.println("stop!!!");
			}
			// Back, or any key after a failed upload, returns to the score screen.
			if (BlackjackCanvas.scoreFailed || keyCode == -22 || keyCode == 22) {
				// Back also works while the table is shown, returning to the score screen.
				screenState = 4;
			}
			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				scoreTab = 1;
			} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				scoreTab = 2;
			}
		}
		// Flags changed above show up in the next paint.
		repaint();
	}

	/**
	 * Drops the title screen images so their memory can be reused while another screen runs.
	 */
	private static void clearImages() {
		MainMidlet.arrowImage = null;
		MainMidlet.coverImage = null;
		MainMidlet.overlayImage = null;
	}

	/**
	 * Load sequence: state 0 shows the logo and Loading... while the images, game canvas, score
	 * store and three sound players are made, then the intro tune starts and the cover appears.
	 */
	public final void run() {
		screenState = 0;
		menuType = 0;
		try {
			MainMidlet.coverImage = Image.createImage("/Cover.png");
			MainMidlet.arrowImage = Image.createImage("/Arrow.png");
		} catch (Exception e) {
		}
		// The game canvas and score store are created here, so keyPressed paths that use them rely
		// on run having finished.
		midlet.gameCanvas = new BlackjackCanvas(midlet);
		MainMidlet.stateStore = new HighScore();
		// All three sounds are set to the same volume of 50.
		MainMidlet.winSound = new SoundPlayer("/Win.mid", "audio/midi");
		MainMidlet.winSound.setVolume(50);
		MainMidlet.loseSound = new SoundPlayer("/Loose.wav",
				"audio/x-wav");
		MainMidlet.loseSound.setVolume(50);
		MainMidlet.introSound = new SoundPlayer("/Introduction.mid",
				"audio/midi");
		MainMidlet.introSound.setVolume(50);
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}
		try {
			MainMidlet.introSound.play();
		} catch (Exception e) {
		}
		midlet.resetState(false, 1, 2);
		// repaint plus serviceRepaints makes the cover visible at once, before the logo is
		// dropped.
		screenState = 1;
		repaint();
		serviceRepaints();
		midlet.logoImage = null;
		System.gc();
	}

	/**
	 * Builds a new line array on each call, and paint calls it on every frame of state 3; page 1
	 * has 7 lines, page 2 has 9.
	 */
	private void loadInstructions(int page) {
		if (page == 1) {
			instructionLines = new String[7];
			instructionLines[0] = "INSTRUCTIONS";
			instructionLines[1] = "Beat the dealer's";
			instructionLines[2] = "card total";
			instructionLines[3] = "but remember not";
			instructionLines[4] = "to exceed the";
			instructionLines[5] = "total of 21 or you";
			instructionLines[6] = "are busted";
		} else {
			instructionLines = new String[9];
			instructionLines[0] = "Key Config";
			instructionLines[1] = "Press 2 (Increase";
			instructionLines[2] = "Bet), 4 (to select";
			instructionLines[3] = "options move marker";
			instructionLines[4] = "to the left), 6 (to";
			instructionLines[5] = "select options move";
			instructionLines[6] = "marker to the right),";
			instructionLines[7] = "8 (decrease Bet) and";
			instructionLines[8] = "press 5 to decide";
		}
	}

	/**
	 * Called from paint for state 7. The first repaint starts the ExitTask thread, so the MIDlet is
	 * destroyed once; each repaint reloads the overlay image.
	 */
	public final void showCredits() {
		clearImages();
		MainMidlet.upperPartImage = null;
		MainMidlet.buttonImage = null;
		// Stops the intro tune so no music plays while the credits are up.
		MainMidlet.introSound.rewindAndStop();
		if (creditsTask == null) {
			creditsTask = new ExitTask();
			ExitTask.exitThread = new Thread(creditsTask);
			ExitTask.exitThread.start();
		}
		try {
			MainMidlet.overlayImage = Image.createImage("/ThankYou.png");
		} catch (Exception e) {
		}
		if (MainMidlet.overlayImage != null)
			MainMidlet.offscreenGraphics.drawImage(MainMidlet.overlayImage,
					MainMidlet.screenWidth / 2, 0, Graphics.TOP
							| Graphics.HCENTER);
		// Centred credit lines, 12 pixels apart at first, with the title in the larger size.
		BitmapFont.drawText(MainMidlet.offscreenGraphics, "Thanks for playing",
				MainMidlet.screenWidth / 2 - 1, MainMidlet.screenHeight / 2 - 20,
				2, 1);
		BitmapFont.drawText(MainMidlet.offscreenGraphics, "BlackJack",
				MainMidlet.screenWidth / 2 - 1, MainMidlet.screenHeight / 2 - 8,
				3, 1);
		BitmapFont.drawText(MainMidlet.offscreenGraphics, "Powered by Brightleaf",
				MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2 + 13,
				1, 1);
		BitmapFont.drawText(MainMidlet.offscreenGraphics, "www.brightleaf.example",
				MainMidlet.screenWidth / 2, MainMidlet.screenHeight / 2 + 23,
				2, 1);
	}
}
