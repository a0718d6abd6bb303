/**
 * Loads one string table and one decoding tree from files named base name plus langCode plus
 * ".dat", and decodes strings from them bit by bit. loadTable reads a header of three 16-bit
 * fields, then turns the per-entry fields into absolute bit positions. readString and
 * readStringInto seek to such a position and walk the tree in trees[bank[...]] through
 * game.bitReader. Every array has a single slot, so init must run before any load, and setLangCode
 * reloads whatever was already loaded.
 */
final class StringTable {
    private GameCanvas2 game;
    private short[] counts;
    private int[][] offsets;
    /**
     * Entry lengths from the header; readString uses them only to size its buffer, as decoding
     * stops at a zero character.
     */
    private short[][] lengths;
    private byte[][] data;
    private String langCode;
    private byte[][] trees;
    private String[] treeNames;
    /**
     * Tree index per table; readString looks up trees with it, and since trees has one entry it
     * must be 0.
     */
    private short[] bank;
    private String[] tableNames;
    private BitReader reader;

    public StringTable() {
        this.reader = new BitReader();
    }

    public final void init(GameCanvas2 game) {
        this.game = game;
        byte slots = 1;
        this.counts = new short[slots];
        this.bank = new short[slots];
        this.treeNames = new String[slots];
        this.offsets = new int[slots][];
        this.lengths = new short[slots][];
        this.data = new byte[slots][];
        this.tableNames = new String[slots];
        this.trees = new byte[slots][];

        for (int i = 0; i <= 0; ++i) {
            this.counts[0] = 0;
            this.offsets[0] = null;
            this.lengths[0] = null;
            this.data[0] = null;
        }
    }

    public final void setLangCode(String code) {
        this.langCode = null;
        this.langCode = code;

        for (int i = 0; i <= 0; ++i) {
            // Only a tree or table already loaded is reloaded. Both loaders clear their slot
            // before checking for the file, so a language without that file leaves the slot empty.
            if (this.trees[0] != null) {
                this.game.strings.loadTree(0, this.treeNames[0]);
            }
        }

        for (int i = 0; i <= 0; ++i) {
            if (this.data[0] != null) {
                this.game.strings.loadTable(0, this.bank[0], this.tableNames[0]);
            }
        }

    }

    public final boolean loadTree(int bank, String filename) {
        int i = 0;
        if (this.trees[i] != null) {
            this.trees[i] = null;
            this.trees[i] = null;
        }

        // The name joins base name, langCode and ".dat": base "txt" with code "en" gives
        // "txten.dat".
        if (!ImageLoader.exists(filename + this.langCode + ".dat")) {
            return false;
        } else {
            this.treeNames[0] = null;
            this.treeNames[0] = filename;
            this.trees[0] = ImageLoader.loadBytes(this.treeNames[0] + this.langCode + ".dat");
            return true;
        }
    }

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
            this.tableNames[0] = null;
            this.tableNames[0] = filename;
            this.data[0] = ImageLoader.loadBytes(this.tableNames[0] + this.langCode + ".dat");
            this.bank[0] = (short)bank;
            byte slot = 0;
            int headerBits = 16;
            this.reader.load(this.data[slot]);
            // The header's three 16-bit fields give, in order, the entry count, the offset-field
            // width and the length-field width.
            this.counts[slot] = (short)this.reader.readBits(headerBits);
            this.offsets[slot] = new int[this.counts[slot]];
            this.lengths[slot] = new short[this.counts[slot]];
            int offsetBits = this.reader.readBits(headerBits);
            int lengthBits = this.reader.readBits(headerBits);
            // string data starts right after the per-entry header fields
            int ptr = this.reader.position() + (offsetBits + lengthBits) * this.counts[slot];
            int entry = 0;

            while (true) {
                if (entry >= this.counts[slot]) {
                    return true;
                }

                // Example: if position() reads 48 after the header, 2 entries with widths 8 and 6
                // put ptr at 48 + 14*2 = 76. If entry 0's delta then reads 40, entry 1 starts at
                // 116. Per entry the length field precedes the delta field.
                this.offsets[slot][entry] = ptr;
                this.lengths[slot][entry] = (short)this.reader.readBits(lengthBits);
                ptr += this.reader.readBits(offsetBits);
                ++entry;
            }
        }
    }

    public final String readString(int table, int index) {
        // The table argument is not consulted: slot 0's data, offsets and lengths are read.
        this.game.treeData = this.trees[this.bank[0]];
        byte headerBits = 10;
        this.reader.load(this.data[0]);
        this.reader.seek(this.offsets[0][index]);
        GameCanvas2 game = this.game;
        BitReader reader = this.reader;
        int length = this.lengths[0][index];
        StringBuffer buffer = new StringBuffer(length);
        game.bitReader.load(game.treeData);
        // The tree's first 10 bits give precision, the width of every jump and character field
        // that follows.
        int precision = game.bitReader.readBits(headerBits);

        // each character is found by walking the decoding tree, steered by bits of the string data
        char c;
        do {
            game.bitReader.seek(headerBits);

            // A 0 flag bit marks a branch. A 1 bit from the string data jumps over the first
            // subtree, in units of precision + 1 bits, while a 0 bit skips only the jump field and
            // enters the next node.
            while (game.bitReader.readBits(1) == 0) {
                if (reader.readBits(1) != 0) {
                    int jump = game.bitReader.readBits(precision);
                    game.bitReader.advance(jump * (precision + 1));
                } else {
                    game.bitReader.advance(precision);
                }
            }

            // A 1 flag bit marks a leaf holding a precision-bit character; character 0 ends the
            // string and is not appended.
            if ((c = (char)game.bitReader.readBits(precision)) == 0) {
                break;
            }

            buffer.append(c);
        } while (c != 0);

        return buffer.toString();
    }

    public final void readStringInto(StringBuffer out, int table, int index) {
        // Same walk as readString, but it appends to the caller's buffer and indexes every array
        // by table, which must be 0 because each array has one slot.
        this.game.treeData = this.trees[this.bank[table]];
        byte headerBits = 10;
        this.reader.load(this.data[table]);
        this.reader.seek(this.offsets[table][index]);
        GameCanvas2 game = this.game;
        BitReader reader = this.reader;
        game.bitReader.load(game.treeData);
        int precision = game.bitReader.readBits(headerBits);

        char c;
        do {
            game.bitReader.seek(headerBits);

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
