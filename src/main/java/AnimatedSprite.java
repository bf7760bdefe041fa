/*
 * Keeps one sprite's image, position, velocity and frame-animation state, and moves it inside a
 * rectangle that starts at (0,0) and spans boundingWidth by boundingHeight. Frame size comes from
 * the sheet, which is cut into frameCount/scale columns and scale rows. Each update() call first
 * steps the animation frame, then works out the next position and applies one of four edge rules.
 */
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	public Image image;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int scale;

	public int frameIndex;
	public int frameCount;
	public int frameRate;
	private int fps_delay;
	private int fps_counter;
	private int frame_step;

	public int velX;
	public int velY;

	private int originX;
	private int originY;
	private int boundingWidth;
	private int boundingHeight;

	private int edge_action;
	public static final int EDGE_WRAP = 1;
	public static final int EDGE_BOUNCE = 2;
	public static final int EDGE_DIE = 3;
	public static final int EDGE_STOP = 0;

	private boolean invisible = false;
	private int active = 1;

	public AnimatedSprite() {
	}

	public AnimatedSprite(Image image, int xFrame, int yFrame, int animDirection, int animFrames, int x, int y, int velX, int velY, int spriteDelay, int boundingWidth, int boundingHeight, int animEdgeAction, int iScale) {
		frameCount = animFrames;
		this.image = image;
		setPosition(x,y);
		// Integer division, so frameCount must be at least iScale or the divisor is zero; e.g. 14
		// frames at scale 2 on a 140-pixel-wide sheet gives 7 columns of width 20.
		this.width = this.image.getWidth()/(frameCount/iScale);
		this.height = this.image.getHeight()/iScale;
		this.setVelocity(velX, velY);
		frameIndex = 0;
		// Added to frameIndex on each frame change, so a negative value plays the frames
		// backwards.
		frame_step = animDirection;
		// Starting at 1 makes the first update() change the frame at once.
		fps_counter = 1;
		fps_delay = spriteDelay;
		frameRate = spriteDelay;
		this.originX = 0;
		this.originY = 0;
		this.boundingWidth = boundingWidth;
		this.boundingHeight = boundingHeight;
		edge_action = animEdgeAction;
		scale = iScale;
	}

	/**
	 * The scale 1 branch gives the same result as the general formula.
	 */
	public final void setImage(Image image) {
		this.image = image;
		if (scale == 1) {
			this.width = this.image.getWidth()/frameCount;
			this.height = this.image.getHeight();
		} else {
			this.width = this.image.getWidth()/(frameCount/scale);
			this.height = this.image.getHeight()/scale;
		}
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void setVelocity(int velX, int velY) {
		this.velX = velX;
		this.velY = velY;
	}

	// Advances the animation frame and moves the sprite; returns 1 when it is inactive or has left its bounds.
	public int update() {
		if (active <= 0) return 1;
		boolean negMove = false;

		// A delay of 0 turns animation off. With delay 3 the frame changes on calls 1, 4, 7 and so
		// on.
		if (fps_delay > 0 && --fps_counter <= 0) {
			fps_counter = fps_delay;
			frameIndex += frame_step;
			if (frameIndex >= frameCount) {
				frameIndex = 0;
			} else if (frameIndex < 0) {
				frameIndex = frameCount-1;
			}
		}

				
		// The candidate position is checked by the edge rule before it is stored.
		int nx = posX + velX;
		int ny = posY + velY;
		int vx = velX;
		int vy = velY;

		// The sprite must be fully past one side before it is placed just outside the opposite
		// side.
		if (edge_action == EDGE_WRAP) {
			if (nx+width < originX) {
				nx = originX+boundingWidth;
			} else if (nx > originX+boundingWidth) {
				nx = originX-width;
			}
			if (ny+height < originY) {
				ny = originY+boundingHeight;
			} else if (ny > originY+boundingHeight) {
				ny = originY-height;
			}
		} else if (edge_action == EDGE_BOUNCE) {
			// Clamps the sprite inside and flips that velocity part; e.g. bounds 100, width 20,
			// posX 85, velX 5 gives nx 90, which overflows, so nx becomes 80 and velX becomes -5.
			if (nx < originX) {
				nx = originX;
				vx = -velX;
				negMove = true;
			} else if (nx+width > originX+boundingWidth) {
				nx = originX+boundingWidth-width;
				vx = -velX;
				negMove = true;
			}
			if (ny < originY) {
				ny = originY;
				vy = -velY;
				negMove = true;
			} else if (ny+height > originY+boundingHeight) {
				ny = originY+boundingHeight-height;
				vy = -velY;
				negMove = true;
			}
			if (negMove) setVelocity(vx, vy);
		} else if (edge_action == EDGE_DIE) {
			// Returns before setPosition, so the sprite keeps its last in-bounds position.
			if (nx+width < originX || nx > (originX+boundingWidth) || ny+height < originY || ny > (originY+boundingHeight)) {
				return 1;
			}

		} else {
			// Any other edge value lands here: clamp to the edge and stop moving on both axes.
			if (nx < originX || nx > (originX+boundingWidth-width)) {
				nx = Math.max(originX, Math.min(nx, originX+boundingWidth-width));
				setVelocity(0, 0);
			}
			if (ny < originY || ny > (originY+boundingHeight-height)) {
				ny = Math.max(originY, Math.min(ny, originY+boundingHeight-height));
				setVelocity(0, 0);
			}
		}

		this.setPosition(nx, ny);
		return 0;
	}
}
