/**
 * Builds a message from a string-table template; %0..%9 in the template are replaced by the
 * values of parts[0..9], which keep their values across reset().
 */
final class BonusTimer {
    public Part[] parts = new Part[10];
    private StringBuffer buffer = new StringBuffer();

    BonusTimer() {
        for (int i = 0; i < parts.length; i++)
            parts[i] = new Part();
    }

    public final void reset() {
        buffer.setLength(0);
    }

    /**
     * Unlike reset, this drops the old buffer's storage.
     */
    public final void release() {
        buffer = new StringBuffer();
    }

    public final void append(String template) {
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            // Only % followed by a digit is a placeholder; a lone or trailing % is copied as it
            // is.
            if (c == '%' && i + 1 < template.length() && template.charAt(i + 1) >= '0' && template.charAt(i + 1) <= '9') {
                // ++i also consumes the digit, so "%3" yields parts[3].value.
                buffer.append(parts[template.charAt(++i) - '0'].value);
            } else {
                buffer.append(c);
            }
        }
    }

    public final String build() {
        return buffer.toString();
    }

    static final class Part {
        int value;

        public final void setValue(int value) {
            this.value = value;
        }
    }
}
