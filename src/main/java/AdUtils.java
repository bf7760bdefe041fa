import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The ad screen. At start it fetches the ad batch from the address in the application property
 * "adurl" into the AdCache and shows the start ads; at exit it shows the cached end-of-session
 * ads. Its one command goes on to the game, or at exit ends the MIDlet.
 *
 * The batch is a series of parts, each a block of "Name: value" header lines with Content-Type and
 * Content-Length, an empty line, and that many bytes of body.
 */
public final class AdUtils extends Form implements CommandListener {
    /**
     * The first bytes of every serialized ad.
     */
    static final byte[] header = {'A', 'D', 1};

    private final MIDlet midlet;
    private final AdCache cache = new AdCache(this);
    private WRAPPER handler;
    private String key;
    private String id;
    private boolean exiting;
    public Command fallbackCommand;

    public AdUtils(MIDlet midlet) {
        super(null);
        this.midlet = midlet;
        setCommandListener(this);
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void bindWrapper(WRAPPER handler) {
        this.handler = handler;
    }

    public final WRAPPER getHandler() {
        return handler;
    }

    /**
     * The transaction id of the ad being loaded; it becomes the ad's alternative text.
     */
    public final void setID(String id) {
        this.id = id;
    }

    public final String getBaseUrl() {
        return midlet.getAppProperty("adurl");
    }

    /**
     * Shows the ad screen and fetches a new batch; the start ads follow, or the game.
     */
    public final void launch() {
        // Set before the fetch thread starts, so that showError on that thread adds the Continue
        // command.
        fallbackCommand = new KeyedCommand("start", "Continue", Command.OK, 1);
        Display.getDisplay(midlet).setCurrent(this);
        final FetchTask task = new UrlFetchTask(this, getBaseUrl(), "application/x-ad-batch");
        final CallbackListener listener = new ChainedCallback(this, cache);
        // The fetch runs on its own thread so that the network wait does not hold the caller.
        new Thread() {
            public void run() {
                listener.onStart();
                try {
                    task.fetch();
                } catch (Exception e) {
                    listener.onError(e);
                    // On failure onError replaces onFinish; the return keeps onFinish from
                    // following it.
                    return;
                }
                listener.onFinish();
            }
        }.start();
    }

    /**
     * Shows the cached end-of-session ads with a command that exits, or exits at once.
     */
    public final void verify() {
        // Set first, so that the shared command now ends the MIDlet instead of going on to the
        // game.
        exiting = true;
        fallbackCommand = new KeyedCommand("exit", "Exit", Command.EXIT, 1);
        // false asks for the end-of-session ads. Without any, the MIDlet exits without showing the
        // screen.
        if (cache.restoreAds(this, false)) {
            Display.getDisplay(midlet).setCurrent(this);
        } else {
            exit();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The one command serves both uses; this flag alone decides which.
        if (exiting) {
            exit();
        } else {
            handler.restartApp();
        }
    }

    public final void exit() {
        handler.exitOnFailure();
    }

    /**
     * The error stays on the ad screen with the command that leads on.
     */
    public final void showError(Exception exception) {
        append(exception.toString());
        addCommand(fallbackCommand);
    }

    public final void reportError(Exception exception) {
        showError(exception);
    }

    public final void showLoading() {
        append("Loading...");
    }

    public final void hideLoading() {
        deleteAll();
    }

    /**
     * Shows the ads of the given stores, each using up one of its uses, then writes out the ads
     * still held in memory.
     */
    public final void loadEntries(byte[] indices, boolean isNewSession) {
        CallbackListener listener = new AddCommandCallback(this, fallbackCommand);
        try {
            for (int i = 0; i < indices.length; ++i) {
                Object[] entry = cache.loadAdEntry(this, "AdCache" + indices[i]);
                // A store with no usable entry is skipped; the other ads are still shown.
                if (entry == null) {
                    continue;
                }
                // skip the header bytes and the header pairs up to the empty key, then the type
                byte[] ad = (byte[]) entry[1];
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(ad, header.length, ad.length - header.length));
                while (in.readUTF().length() > 0) {
                    in.readUTF();
                }
                in.readUTF();
                // After the content type come a long length and that many image bytes. The length
                // is cast to int.
                byte[] image = new byte[(int) in.readLong()];
                in.readFully(image);
                // Every ad shown by this call gets the same alternative text, the id last given to
                // setID.
                append(new ImageItem(null, Image.createImage(image, 0, image.length), Item.LAYOUT_CENTER, id));
            }
            cache.runAllCached();
            listener.onFinish();
        } catch (Exception e) {
            // Any failure, a bad image among them, goes to onError; ads already appended stay on
            // the screen.
            listener.onError(e);
        }
    }

    /**
     * Splits the batch into its parts for the AdCache; any status but 200 is an error.
     */
    public final void handleResponse(int statusCode, String statusMessage, String data, InputStream input) {
        // Checked before the body is read. The error is unchecked because onResponse declares no
        // exceptions.
        if (statusCode != HttpConnection.HTTP_OK) {
            throw new RuntimeException(statusCode + " " + statusMessage);
        }
        try {
            cache.startCollecting();
            Hashtable headers = new Hashtable();
            for (String line = readLine(input); line != null; line = readLine(input)) {
                int colon = line.indexOf(':');
                // Only a colon after at least one character makes a header. Any other line, the
                // empty one included, ends the part's headers.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                } else {
                    // A part without Content-Length fails here with a NumberFormatException.
                    byte[] body = new byte[Integer.parseInt((String) headers.get("Content-Length"))];
                    // If the stream ends early, the rest of the body stays zero and the part keeps
                    // its declared length.
                    readFully(input, 0, body);
                    cache.receive(headers, (String) headers.get("Content-Type"), body.length, new ByteArrayInputStream(body));
                    // A fresh table, so that no header carries over into the next part.
                    headers = new Hashtable();
                }
            }
            // Runs only after the last part has been read.
            cache.flushAds();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // A line feed ends the line and carriage returns are dropped, so "a\r\n" gives "a".
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // Null only at the end of the stream with nothing read, so a last line without a line feed
        // is still returned.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /**
     * Asks for the url with the application key and hands the response to the listener.
     */
    static void fetchInto(AdUtils adUtils, ResponseListener listener, String url, String contentType) {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            // The key is appended as the query, so the url must not hold a query of its own.
            connection = (HttpConnection) Connector.open(url + "?key=" + adUtils.key);
            connection.setRequestProperty("Accept", contentType);
            // The input is stored as it is opened so that the finally block closes it even when
            // onResponse throws.
            listener.onResponse(connection.getResponseCode(), connection.getResponseMessage(), connection.getType(), input = connection.openInputStream());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fills the buffer from the offset on, or up to the end of the stream.
     */
    static void readFully(InputStream input, int offset, byte[] buffer) throws IOException {
        int count;
        // Stops when read returns 0 or -1. The offset is a copy, so the caller's value does not
        // change.
        while (offset < buffer.length && (count = input.read(buffer, offset, buffer.length - offset)) > 0) {
            offset += count;
        }
    }

    static void closeStore(RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    static int randomIndex(Random random, int size) {
        // Gives 0 to size - 1. A size of zero or less throws IllegalArgumentException.
        return random.nextInt(size);
    }

    static boolean parseFlag(String value, boolean defaultValue) {
        // Only "true" after trimming counts, and case matters: " true " gives true, "TRUE" gives
        // false.
        return value == null ? defaultValue : "true".equals(value.trim());
    }
}
