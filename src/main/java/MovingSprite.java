/*
 * A card sprite that takes its frame size from the base class but moves by itself: no frame
 * stepping and no edge rules. It reports 1 once the game is over.
 */
import javax.microedition.lcdui.Image;

public final class MovingSprite extends AnimatedSprite {

	public static Image spadeImage;
	public static Image diamondImage;
	public static Image heartImage;
	public static Image clubImage;
	public int cardIndex;
	public int value;

	public MovingSprite() {
	}

	public MovingSprite(int startX, int startY, int frameIndex, int velY, int boundingWidth, int boundingHeight, int type, int spriteDelay, int edgeAction) {
		// spadeImage must be set first; this uses 14 frames at scale 2, a fixed velX of 11 and the
		// stop edge rule.
		super(spadeImage, 0, 1, 1, 14, 0, 0, 11, velY, spriteDelay, boundingWidth, boundingHeight, 0, 2);
	}

	// Moves by the current velocity; returns 1 once the game is over.
	public final int update() {
		if (BlackjackCanvas.gameOver) return 1;
		if (velX != 0 || velY != 0) this.setPosition(posX + velX, posY + velY);
		return 0;
	}
}
