/**
 * A SpriteList subtype that adds nothing and passes its point to SpriteList.
 */
public final class SpriteListPanel extends SpriteList {
    public SpriteListPanel(Point p) {
        super(p);
    }
}
