/*
 * A vector of animated sprites kept in frameRate order, starting at capacity 20 and growing by 5.
 * It draws each sprite by clipping to one frame cell and offsetting the sprite's strip image so
 * that the current frame falls inside the clip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteList extends Vector {
    public SpriteList(Point p) {
        super(20, 5);
    }

    public final void paint(Graphics g) {
        g.setColor(g.getColor());
        for (int i = 0; i < size(); ++i) {
            // A failure on one sprite is swallowed so the others still draw.
            try {
                AnimatedSprite sprite = (AnimatedSprite) elementAt(i);
                if (sprite.frameCount == 1) {
                    g.setClip(sprite.posX, sprite.posY, sprite.width, sprite.height);
                    g.drawImage(sprite.image, sprite.posX, sprite.posY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(sprite.posX, sprite.posY, sprite.width, sprite.height);
                    // frames beyond the first row are taken from the last row of the strip
                    if (sprite.scale == 1 || sprite.frameIndex < sprite.frameCount / sprite.scale) {
                        g.drawImage(sprite.image, sprite.posX - sprite.frameIndex * sprite.width, sprite.posY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // With frameCount 6 and scale 2 there are 3 frames per row, so frame 4 is
                        // drawn shifted left by one width and up by one height, which shows column
                        // 1 of the second row.
                        g.drawImage(sprite.image, sprite.posX - (sprite.frameIndex % (sprite.frameCount / sprite.scale)) * sprite.width, sprite.posY - (sprite.scale - 1) * sprite.height, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    public final int addSprite(AnimatedSprite animatedSprite) {
        // binary search for the insertion point, keeping the list ordered by frameRate
        int low = 0;
        int size = size();
        int index = 0;
        int valueToFind = animatedSprite.frameRate;
        // Starting one above the new value makes an empty list insert at index 0.
        int elementValue = valueToFind + 1;
        while (size > low) {
            index = (low + size) / 2;
            elementValue = ((AnimatedSprite) elementAt(index)).frameRate;
            if (valueToFind < elementValue) {
                size = index;
            } else {
                low = index + 1;
            }
            if (valueToFind == elementValue) {
                break;
            }
        }
        // An equal frameRate goes after its match: inserting 3 into [1,3,5] breaks at index 1 and
        // inserts at 2. Inserting 4 ends at index 2 on the 5, which gives [1,3,4,5].
        if (valueToFind >= elementValue) {
            index++;
        }
        insertElementAt(animatedSprite, index);
        return index;
    }
}
