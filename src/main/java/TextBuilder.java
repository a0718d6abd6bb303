/**
 * A reusable string builder for labels and names.
 */
final class TextBuilder {
    private StringBuffer buffer = new StringBuffer();

    public final void clear() {
        buffer.setLength(0);
    }

    /**
     * Swaps in a fresh buffer, dropping the old storage, whereas clear keeps its capacity for
     * reuse.
     */
    public final void release() {
        buffer = new StringBuffer();
    }

    /**
     * A null text leaves the builder empty, since append(null) would add the four letters "null".
     */
    public final void set(String text) {
        buffer.setLength(0);
        if (text != null)
            buffer.append(text);
    }

    public final void append(String text) {
        buffer.append(text);
    }

    public final void append(char c) {
        buffer.append(c);
    }

    /**
     * Appends the value in decimal, so -42 adds "-42".
     */
    public final void appendInt(int value) {
        buffer.append(value);
    }

    public final String getText() {
        return buffer.toString();
    }
}
