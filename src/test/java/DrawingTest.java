import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing parts under the screens: sprites and the bitmap font. */
public class DrawingTest {
    @BeforeClass
    public static void start() throws Exception {
        // images need the emulator's device
        Phone.start(false);
    }

    @Test
    public void spritesKeepTheirEdgeActionFrameDelayAndDirection() {
        // a strip of four 10x10 frames in a 20x20 box, moving 8 to the right from x 15
        Image strip = Image.createImage(40, 10);
        // 15 + 8 = 23 passes the box's 20, so the sprite wraps to -10, one frame width left.
        // Direction -1 turns frame 0 into 3, and the delay of 2 holds it for one more update.
        AnimatedSprite wrap = new AnimatedSprite(strip, 0, 1, -1, 4, 15, 0, 8, 0, 2, 20, 20, AnimatedSprite.EDGE_WRAP, 1);
        assertEquals(0, wrap.update());
        assertEquals(-10, wrap.posX);
        assertEquals(3, wrap.frameIndex);
        wrap.update();
        assertEquals(3, wrap.frameIndex);
        wrap.update();
        assertEquals(2, wrap.frameIndex);

        // 23 passes 20, so the sprite is put back at 20 - 10 = 10 and its speed is reversed.
        AnimatedSprite bounce = new AnimatedSprite(strip, 0, 1, 1, 4, 15, 0, 8, 0, 1, 20, 20, AnimatedSprite.EDGE_BOUNCE, 1);
        bounce.update();
        assertEquals(10, bounce.posX);
        assertEquals(-8, bounce.velX);

        AnimatedSprite die = new AnimatedSprite(strip, 0, 1, 1, 4, 15, 0, 8, 0, 1, 20, 20, AnimatedSprite.EDGE_DIE, 1);
        // Leaving the box returns 1 here; the wrapping sprite returned 0.
        assertEquals(1, die.update());
    }

    @Test
    public void textGivesBackTheCallersClip() {
        // the table clips the header's left half below row 30 before it draws "HI"
        Graphics g = Image.createImage(128, 116).getGraphics();
        g.setClip(0, 30, 64, 86);
        // The font narrows the clip while it draws and must give the caller's clip back.
        BitmapFont.drawText(g, "HI", 5, 2, 2, 0);
        assertEquals(0, g.getClipX());
        assertEquals(30, g.getClipY());
        assertEquals(64, g.getClipWidth());
        assertEquals(86, g.getClipHeight());
    }
}
