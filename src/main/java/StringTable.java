/**
 * Holds one bank of bit-packed strings plus the decoding tree used to expand them; every array has
 * a single slot, so table and bank arguments only address slot 0.
 */
final class StringTable {
    private GameCanvas2 game;
    private short[] counts;
    private int[][] offsets;
    private short[][] lengths;
    private byte[][] data;
    private String langCode;
    private byte[][] index;
    private String[] keys;
    private short[] bank;
    private String[] names;
    private BitReader reader;

    public StringTable() {
        this.reader = new BitReader();
    }

    /**
     * Must be called before any load, since the arrays are allocated only here.
     */
    public final void init(GameCanvas2 game) {
        this.game = game;
        byte s = 1;
        this.counts = new short[s];
        this.bank = new short[s];
        this.keys = new String[s];
        this.offsets = new int[s][];
        this.lengths = new short[s][];
        this.data = new byte[s][];
        this.names = new String[s];
        this.index = new byte[s][];

        for (int i = 0; i <= 0; ++i) {
            this.counts[0] = 0;
            this.offsets[0] = null;
            this.lengths[0] = null;
            this.data[0] = null;
        }
    }

    /**
     * Reloads whatever index and table were loaded before, so changing language swaps the file
     * suffix without the caller repeating the load calls.
     */
    public final void setLangCode(String code) {
        this.langCode = null;
        this.langCode = code;

        for (int i = 0; i <= 0; ++i) {
            if (this.index[0] != null) {
                this.game.strings.loadIndex(0, this.keys[0]);
            }
        }

        for (int i = 0; i <= 0; ++i) {
            if (this.data[0] != null) {
                this.game.strings.loadTable(0, this.bank[0], this.names[0]);
            }
        }

    }

    public final boolean loadIndex(int bank, String filename) {
        int i = 0;
        if (this.index[i] != null) {
            this.index[i] = null;
            this.index[i] = null;
        }

        // File names are built as name, language code, then ".dat"; a missing file leaves the slot
        // cleared and returns false.
        if (!ImageLoader.exists(filename + this.langCode + ".dat")) {
            return false;
        } else {
            this.keys[0] = null;
            this.keys[0] = filename;
            this.index[0] = ImageLoader.loadBytes(this.keys[0] + this.langCode + ".dat");
            return true;
        }
    }

    /**
     * Header layout: 16-bit count, 16-bit offset width, 16-bit length width, then count pairs of
     * (length, offset delta).
     */
    public final boolean loadTable(int table, int bank, String filename) {
        int i = 0;
        this.counts[i] = 0;
        this.offsets[i] = null;
        this.lengths[i] = null;
        this.data[i] = null;
        this.data[i] = null;
        if (!ImageLoader.exists(filename + this.langCode + ".dat")) {
            return false;
        } else {
            this.names[0] = null;
            this.names[0] = filename;
            this.data[0] = ImageLoader.loadBytes(this.names[0] + this.langCode + ".dat");
            this.bank[0] = (short)bank;
            byte index = 0;
            int size = 16;
            this.reader.load(this.data[index]);
            this.counts[index] = (short)this.reader.readBits(size);
            this.offsets[index] = new int[this.counts[index]];
            this.lengths[index] = new short[this.counts[index]];
            int offsetBits = this.reader.readBits(size);
            int lengthBits = this.reader.readBits(size);
            // string data starts right after the per-entry header fields
            int ptr = this.reader.position() + (offsetBits + lengthBits) * this.counts[index];
            int i2 = 0;

            while (true) {
                if (i2 >= this.counts[index]) {
                    return true;
                }

                // Offsets accumulate, so entry n starts at the sum of the first n deltas past the
                // header.
                this.offsets[index][i2] = ptr;
                this.lengths[index][i2] = (short)this.reader.readBits(lengthBits);
                ptr += this.reader.readBits(offsetBits);
                ++i2;
            }
        }
    }

    /**
     * Reads from slot 0 regardless of the table argument; index must be below the loaded count.
     */
    public final String readString(int table, int index) {
        this.game.saveBuffer = this.index[this.bank[0]];
        byte size = 10;
        this.reader.load(this.data[0]);
        this.reader.seek(this.offsets[0][index]);
        GameCanvas2 game = this.game;
        BitReader reader = this.reader;
        int length = this.lengths[0][index];
        StringBuffer buffer = new StringBuffer(length);
        game.bitReader.load(game.saveBuffer);
        // The first 10 bits of the tree give the bit width of each node field; every descent
        // restarts right after them.
        int precision = game.bitReader.readBits(size);

        // each character is found by walking the decoding tree, steered by bits of the string data
        char c;
        do {
            game.bitReader.seek(size);

            // A 0 flag marks an inner node: a 1 bit of string data jumps over a subtree of jump
            // nodes, each precision plus one bits, a 0 bit steps past the jump field to the next
            // node.
            while (game.bitReader.readBits(1) == 0) {
                if (reader.readBits(1) != 0) {
                    int jump = game.bitReader.readBits(precision);
                    game.bitReader.advance(jump * (precision + 1));
                } else {
                    game.bitReader.advance(precision);
                }
            }

            // A decoded character 0 ends the string, so strings never contain that character and
            // the stored length only sizes the buffer.
            if ((c = (char)game.bitReader.readBits(precision)) == 0) {
                break;
            }

            buffer.append(c);
        } while (c != 0);

        return buffer.toString();
    }

    /**
     * Same decoding as readString but appends to the caller's buffer and honours the table
     * argument.
     */
    public final void readStringInto(StringBuffer out, int table, int index) {
        this.game.saveBuffer = this.index[this.bank[table]];
        byte size = 10;
        this.reader.load(this.data[table]);
        this.reader.seek(this.offsets[table][index]);
        GameCanvas2 game = this.game;
        BitReader reader = this.reader;
        game.bitReader.load(game.saveBuffer);
        int precision = game.bitReader.readBits(size);

        char c;
        do {
            game.bitReader.seek(size);

            while (game.bitReader.readBits(1) == 0) {
                if (reader.readBits(1) != 0) {
                    int jump = game.bitReader.readBits(precision);
                    game.bitReader.advance(jump * (precision + 1));
                } else {
                    game.bitReader.advance(precision);
                }
            }

            if ((c = (char)game.bitReader.readBits(precision)) == 0) {
                break;
            }

            out.append(c);
        } while (c != 0);
    }
}
