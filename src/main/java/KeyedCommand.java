/*
 * An LCDUI command that also carries string fields for a key, a hint and a tag, plus a Runnable
 * slot, each exposed through a getter. Both public constructors pass the name, type and priority
 * to Command and set the tag; the longer one also sets the hint.
 */
import javax.microedition.lcdui.Command;

final class KeyedCommand extends Command {
    private final String key;
    private final String hint;
    private final String tag;
    private final Runnable action;

    private KeyedCommand(String key, int type, int priority, String tag, String hint, String name, Runnable action) {
        super(name, type, priority);
        this.key = key;
        this.tag = tag;
        this.hint = hint;
        this.action = null;
    }

    public KeyedCommand(String key, int type, int priority, String tag, String hint, String name) {
        this(null, type, priority, tag, hint, name, null);
    }

    public KeyedCommand(String tag, String name, int type, int priority) {
        this(null, type, priority, tag, null, name, null);
    }

    public final String getKey() {
        return key;
    }

    public final String getHint() {
        return hint;
    }

    public final String getTag() {
        return tag;
    }

    public final Runnable getAction() {
        return action;
    }
}
