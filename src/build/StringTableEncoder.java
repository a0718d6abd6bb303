import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Build tool: encodes the text table (text_eng.txt) into the two files StringTable.java reads.
 *
 * Usage: java src/build/StringTableEncoder.java <input text_eng.txt> <output dir>
 * Writes <output dir>/huffman_data_eng.dat and <output dir>/text_global_eng.dat.
 *
 * Input (UTF-8): "ID<TAB>text" per line, text taken verbatim; "ID" alone = empty string;
 * blank lines and lines starting with '#' are skipped; ids not listed are empty strings.
 *
 * huffman_data: [P : 10] then the tree in pre-order, each node P+1 bits:
 *   inner = 0 + node count of its left subtree, leaf = 1 + char code (0 = end of string).
 * text_global: [count : 16][offsetBits : 16][lengthBits : 16], then per id
 *   [length : lengthBits][delta : offsetBits], then the strings back to back
 *   (Huffman code of each char, 0 = left, then the code of char 0).
 * All bits MSB-first; each file is zero-padded to a whole byte.
 */
public class StringTableEncoder {
    static final int MIN_COUNT = 469;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            fail("usage: java StringTableEncoder.java <input text_eng.txt> <output dir>");
        }
        selfCheck();
        String[] strings = null;
        try {
            strings = parse(new File(args[0]));
        } catch (IOException e) {
            fail(e.getMessage());
        }
        if (strings.length < MIN_COUNT) {
            fail("largest id is " + (strings.length - 1) + "; the game needs ids up to " + (MIN_COUNT - 1));
        }
        byte[][] out = encode(strings);
        File dir = new File(args[1]);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            fail("cannot create " + dir);
        }
        write(new File(dir, "huffman_data_eng.dat"), out[0]);
        write(new File(dir, "text_global_eng.dat"), out[1]);
        System.out.println("StringTableEncoder: " + strings.length + " strings, "
                + out[0].length + " + " + out[1].length + " bytes -> " + dir);
    }

    /** Reads the text file into an array indexed by id (count = largest id + 1). */
    static String[] parse(File file) throws IOException {
        List<String> texts = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                if (lineNo == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                String idText = tab < 0 ? line : line.substring(0, tab);
                String text = tab < 0 ? "" : line.substring(tab + 1);
                int id;
                try {
                    id = Integer.parseInt(idText.trim());
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + lineNo + ": bad id '" + idText + "'");
                }
                if (id < 0 || id > Short.MAX_VALUE - 1) {
                    throw new IOException(file + ":" + lineNo + ": id out of range: " + id);
                }
                if (text.indexOf('\u0000') >= 0) {
                    throw new IOException(file + ":" + lineNo + ": text contains U+0000");
                }
                while (texts.size() <= id) {
                    texts.add(null);
                }
                if (texts.get(id) != null) {
                    throw new IOException(file + ":" + lineNo + ": duplicate id " + id);
                }
                texts.set(id, text);
            }
        } finally {
            in.close();
        }
        String[] result = new String[texts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = texts.get(i) == null ? "" : texts.get(i);
        }
        return result;
    }

    /** Huffman tree node; size = number of nodes in this subtree. */
    static final class Node {
        final int weight, order, symbol, size;
        final Node left, right;

        Node(int weight, int order, int symbol, Node left, Node right) {
            this.weight = weight;
            this.order = order;
            this.symbol = symbol;
            this.left = left;
            this.right = right;
            this.size = left == null ? 1 : 1 + left.size + right.size;
        }
    }

    /** Returns { huffman_data bytes, text_global bytes }. */
    static byte[][] encode(String[] strings) {
        // Symbol frequencies: every char plus one terminator (char 0) per string.
        int[] freq = new int[65536];
        freq[0] = strings.length;
        for (String s : strings) {
            for (int i = 0; i < s.length(); i++) {
                freq[s.charAt(i)]++;
            }
        }

        // Deterministic Huffman: take the two lightest nodes (ties: leaves by char code, then
        // merged nodes in creation order); the first one taken becomes the left child.
        PriorityQueue<Node> queue = new PriorityQueue<Node>(11, new Comparator<Node>() {
            public int compare(Node a, Node b) {
                return a.weight != b.weight ? (a.weight < b.weight ? -1 : 1) : a.order - b.order;
            }
        });
        int order = 0;
        int maxSymbol = 0;
        for (int c = 0; c < freq.length; c++) {
            if (freq[c] > 0) {
                queue.add(new Node(freq[c], order++, c, null, null));
                maxSymbol = c;
            }
        }
        while (queue.size() > 1) {
            Node a = queue.poll();
            Node b = queue.poll();
            queue.add(new Node(a.weight + b.weight, order++, -1, a, b));
        }
        Node root = queue.poll();

        String[] codes = new String[65536];
        int p = Math.max(bitLength(maxSymbol), assignCodes(root, "", codes));
        if (p > 31) {
            fail("node payload width too large: " + p);
        }

        BitWriter tree = new BitWriter();
        tree.write(p, 10);
        writeTree(tree, root, p);

        // Per-string bit sizes and the field widths needed to store them.
        int[] deltas = new int[strings.length];
        int maxLength = 0, maxDelta = 0;
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            int bits = codes[0].length();
            for (int k = 0; k < s.length(); k++) {
                bits += codes[s.charAt(k)].length();
            }
            deltas[i] = bits;
            maxLength = Math.max(maxLength, s.length());
            maxDelta = Math.max(maxDelta, bits);
        }
        int offsetBits = bitLength(maxDelta);
        int lengthBits = bitLength(maxLength);

        BitWriter text = new BitWriter();
        text.write(strings.length, 16);
        text.write(offsetBits, 16);
        text.write(lengthBits, 16);
        for (int i = 0; i < strings.length; i++) {
            text.write(strings[i].length(), lengthBits);
            text.write(deltas[i], offsetBits);
        }
        for (String s : strings) {
            for (int k = 0; k < s.length(); k++) {
                text.writeCode(codes[s.charAt(k)]);
            }
            text.writeCode(codes[0]);
        }
        return new byte[][] { tree.toByteArray(), text.toByteArray() };
    }

    /** Fills codes[] (root-to-leaf path, '0' = left); returns the bit length of the largest left-subtree size. */
    static int assignCodes(Node node, String path, String[] codes) {
        if (node.left == null) {
            codes[node.symbol] = path;
            return 1;
        }
        int width = bitLength(node.left.size);
        width = Math.max(width, assignCodes(node.left, path + "0", codes));
        return Math.max(width, assignCodes(node.right, path + "1", codes));
    }

    static void writeTree(BitWriter out, Node node, int p) {
        if (node.left == null) {
            out.write(1, 1);
            out.write(node.symbol, p);
        } else {
            out.write(0, 1);
            out.write(node.left.size, p);
            writeTree(out, node.left, p);
            writeTree(out, node.right, p);
        }
    }

    /** Bits needed to store value (at least 1). */
    static int bitLength(int value) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(value));
    }

    /** MSB-first bit writer: stream bit i is bit 7-(i&7) of byte i>>3. */
    static final class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, used;

        void write(int value, int bits) {
            if (bits < 31 && (value < 0 || value >= (1 << bits))) {
                fail("value " + value + " does not fit in " + bits + " bits");
            }
            for (int i = bits - 1; i >= 0; i--) {
                writeBit((value >>> i) & 1);
            }
        }

        void writeCode(String code) {
            for (int i = 0; i < code.length(); i++) {
                writeBit(code.charAt(i) - '0');
            }
        }

        private void writeBit(int bit) {
            current = (current << 1) | bit;
            if (++used == 8) {
                bytes.write(current);
                current = 0;
                used = 0;
            }
        }

        byte[] toByteArray() {
            while (used != 0) {
                writeBit(0);
            }
            return bytes.toByteArray();
        }
    }

    /** The worked example of the format spec must come out byte for byte. */
    static void selfCheck() {
        byte[][] out = encode(new String[] { "AB", "A" });
        if (!hex(out[0]).equals("01c0704070a000") || !hex(out[1]).equals("000200030002aad6c0")) {
            fail("self-check failed: " + hex(out[0]) + " / " + hex(out[1]));
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static void fail(String message) {
        System.err.println("StringTableEncoder: " + message);
        System.exit(1);
    }
}
