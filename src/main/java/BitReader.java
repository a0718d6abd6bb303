/**
 * Reads unsigned bit fields from a byte array, most significant bit first, at absolute bit
 * positions. Bits past the end read as 0.
 */
final class BitReader {
    private byte[] data;
    private int position;

    public final void load(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public final int readBits(int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            int index = position >> 3;
            int bit = 0;
            // A null array or a position past the end reads as 0 bits, and the position still
            // moves on.
            if (data != null && index < data.length)
                bit = (data[index] >> (7 - (position & 7))) & 1;
            result = (result << 1) | bit;
            position++;
        }
        return result;
    }

    /**
     * Positions are absolute bit indexes; seek(16) starts at the third byte.
     */
    public final void seek(int bit) {
        position = bit;
    }

    public final void advance(int bits) {
        position += bits;
    }

    public final int position() {
        return position;
    }
}
