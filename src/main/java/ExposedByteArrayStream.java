import java.io.ByteArrayOutputStream;

/**
 * A byte array stream whose buffer is read in place, without the copy that toByteArray makes.
 */
final class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int size) {
        super(size);
    }

    public final int count() {
        return count;
    }

    /**
     * Only the first count() bytes are data. Later writes can change this array or replace it.
     */
    public final byte[] array() {
        return buf;
    }
}
