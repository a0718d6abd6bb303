/**
 * A small pull parser for the game's XML data files (rewards_store.xml and casino.xml), read by
 * GameCanvas2.loadRewards and readCasino.
 *
 * Events returned by next() and getEventType(): 0 end of document (repeated by every later
 * next()), 1 start tag, 2 end tag, 3 character data. Every run of character data inside the root
 * element is an event, whitespace-only runs included: the readers make blind next() calls that
 * rely on the whitespace between tags. Text outside the root element, the XML declaration,
 * processing instructions, comments and DOCTYPE are skipped. An empty element such as
 * {@code <feature/>} gives a start tag followed by an end tag. Attributes are skipped.
 *
 * The input is UTF-8 (a leading byte order mark is ignored). Character data has the entities
 * &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric character references decoded;
 * CDATA sections are taken as they are. There is no well-formedness checking.
 *
 * Uses only CLDC 1.1 classes.
 */
final class XmlParser
{
  static final int END_DOCUMENT = 0;
  static final int START_TAG = 1;
  static final int END_TAG = 2;
  static final int TEXT = 3;
  /** The event type after setInput and before the first next(). */
  private static final int NO_EVENT = -1;

  /** The decoded input and its length. */
  private char[] buf = new char[0];
  private int len;
  /** Read position in buf. */
  private int pos;
  private int type = NO_EVENT;
  /** Name of the current start or end tag. */
  private String name = "";
  /** Number of open elements. */
  private int depth;
  /** Set after a start tag written as {@code <name/>}: the next event is its end tag. */
  private boolean emptyPending;
  /** The decoded text of the current event, or of the element read by enterContent(). */
  private final StringBuffer text = new StringBuffer(64);

  XmlParser() {}

  /**
   * Starts parsing the first length bytes of data (UTF-8).
   */
  void setInput(byte[] data, int length)
  {
    // Null data or a negative length gives empty input, and the length is clamped to the array.
    if (data == null || length < 0) {
      length = 0;
    } else if (length > data.length) {
      length = data.length;
    }
    // UTF-8 never needs more UTF-16 units than bytes.
    char[] out = new char[length];
    int n = 0;
    int i = 0;
    while (i < length)
    {
      int b = data[i++] & 0xFF;
      int extra;
      int code;
      if (b < 0x80) {
        out[n++] = (char)b;
        continue;
      }
      // 0xC0, 0xC1, 0xF5 and above, and stray continuation bytes 0x80-0xBF are not lead bytes.
      // Each one becomes a single U+FFFD.
      if (b >= 0xC2 && b < 0xE0) {
        extra = 1;
        code = b & 0x1F;
      } else if (b >= 0xE0 && b < 0xF0) {
        extra = 2;
        code = b & 0x0F;
      } else if (b >= 0xF0 && b < 0xF5) {
        extra = 3;
        code = b & 0x07;
      } else {
        out[n++] = '\uFFFD';
        continue;
      }
      int k = 0;
      // Stops at the first byte that is not a continuation byte without consuming it, so the next
      // character starts there.
      while (k < extra && i < length && (data[i] & 0xC0) == 0x80)
      {
        code = code << 6 | data[i++] & 0x3F;
        k++;
      }
      // A truncated sequence gives one U+FFFD, and the continuation bytes it already took are
      // dropped.
      if (k < extra) {
        out[n++] = '\uFFFD';
      } else if (code >= 0x10000) {
        code -= 0x10000;
        out[n++] = (char)(0xD800 + (code >> 10));
        out[n++] = (char)(0xDC00 + (code & 0x3FF));
      } else {
        out[n++] = (char)code;
      }
    }
    buf = out;
    len = n;
    // Starting at 1 skips a leading byte order mark.
    pos = (n > 0 && out[0] == '\uFEFF') ? 1 : 0;
    type = NO_EVENT;
    name = "";
    depth = 0;
    emptyPending = false;
    text.setLength(0);
  }

  /**
   * Advances to the next event.
   *
   * @return the new event type, as getEventType().
   */
  int next()
  {
    // Only next() clears text; advance() appends, which is what lets enterContent collect a whole
    // element.
    text.setLength(0);
    return advance();
  }

  int getEventType()
  {
    return type;
  }

  /**
   * @return true if the current event is a start or end tag with the given name.
   */
  boolean isTag(String tagName)
  {
    return (type == START_TAG || type == END_TAG) && name.equals(tagName);
  }

  /**
   * At a start tag, reads the rest of the element up to and including its own end tag, which
   * becomes the current event. The element's text (nested tags left out) is then available to
   * getInt and getText; it is "" for an empty element. Does nothing at other events.
   */
  void enterContent()
  {
    if (type != START_TAG) {
      return;
    }
    String tagName = name;
    int level = depth;
    text.setLength(0);
    // advance() appends character data to text without clearing it.
    while (advance() != END_DOCUMENT && !(type == END_TAG && depth < level)) {}
    // Restores the element's name, which nested tags may have changed.
    name = tagName;
  }

  /**
   * @return the trimmed text of the current event or content as a decimal int, or defaultValue
   *         if it is empty or not a number.
   */
  int getInt(int defaultValue)
  {
    try
    {
      // Empty or blank text throws NumberFormatException and yields defaultValue.
      return Integer.parseInt(text.toString().trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * Appends the trimmed text of the current event or content to out.
   */
  void getText(StringBuffer out)
  {
    out.append(text.toString().trim());
  }

  /**
   * Reads the next event, appending any character data to text.
   */
  private int advance()
  {
    // Once the end of the document is reached, every later call returns it again.
    if (type == END_DOCUMENT) {
      return type;
    }
    // The synthetic end tag of <name/>; name still holds the start tag's name.
    if (emptyPending)
    {
      emptyPending = false;
      depth--;
      return type = END_TAG;
    }
    while (pos < len)
    {
      // The mark lets character data outside the root be removed again.
      int mark = text.length();
      if (buf[pos] != '<') {
        readText();
      } else if (startsWith("<![CDATA[")) {
        pos += 9;
        // If "]]>" is missing, indexOf returns len and the rest of the input becomes text; the min
        // keeps pos from passing len.
        int end = indexOf("]]>");
        text.append(buf, pos, end - pos);
        pos = Math.min(end + 3, len);
      } else if (startsWith("<!--")) {
        // An unterminated comment or instruction skips to the end of the input.
        pos = Math.min(indexOf("-->") + 3, len);
        continue;
      } else if (startsWith("<?")) {
        pos = Math.min(indexOf("?>") + 2, len);
        continue;
      } else if (startsWith("<!")) {
        skipDeclaration();
        continue;
      } else if (startsWith("</")) {
        pos += 2;
        name = readName();
        pos = Math.min(indexOf(">") + 1, len);
        // Any end tag lowers depth, matching or not.
        depth--;
        return type = END_TAG;
      } else {
        pos++;
        name = readName();
        skipAttributes();
        depth++;
        return type = START_TAG;
      }
      // Both plain text and CDATA become a TEXT event only inside the root element.
      if (depth > 0) {
        return type = TEXT;
      }
      // Character data outside the root element is dropped.
      text.setLength(mark);
    }
    return type = END_DOCUMENT;
  }

  /** Appends decoded character data up to the next '<' to text. */
  private void readText()
  {
    while (pos < len && buf[pos] != '<')
    {
      char c = buf[pos++];
      if (c == '&')
      {
        int semi = pos;
        // The entity name scan stops after 10 characters; a longer or unterminated one keeps the
        // '&' and what follows as literal text.
        while (semi < len && semi < pos + 10 && buf[semi] != ';') {
          semi++;
        }
        if (semi < len && buf[semi] == ';')
        {
          int code = entity(new String(buf, pos, semi - pos));
          // An unknown entity appends '&' as it is, and the name that follows is read as plain
          // text.
          if (code >= 0)
          {
            pos = semi + 1;
            if (code >= 0x10000)
            {
              code -= 0x10000;
              text.append((char)(0xD800 + (code >> 10)));
              code = 0xDC00 + (code & 0x3FF);
            }
            text.append((char)code);
            continue;
          }
        }
      }
      text.append(c);
    }
  }

  /**
   * @return the character code of the entity "&name;", or -1 if it is not known.
   */
  private static int entity(String entityName)
  {
    if (entityName.equals("amp")) {
      return '&';
    }
    if (entityName.equals("lt")) {
      return '<';
    }
    if (entityName.equals("gt")) {
      return '>';
    }
    if (entityName.equals("quot")) {
      return '"';
    }
    if (entityName.equals("apos")) {
      return '\'';
    }
    if (entityName.length() > 1 && entityName.charAt(0) == '#')
    {
      try
      {
        int code;
        // Only a lowercase 'x' means hex; "&#X41;" fails as decimal and stays literal.
        if (entityName.charAt(1) == 'x') {
          code = Integer.parseInt(entityName.substring(2), 16);
        } else {
          code = Integer.parseInt(entityName.substring(1));
        }
        if (code >= 0 && code <= 0x10FFFF) {
          return code;
        }
      }
      catch (NumberFormatException e) {}
    }
    return -1;
  }

  /** Reads a tag name, up to whitespace, '/' or '>'. */
  private String readName()
  {
    int start = pos;
    // A name ends at any character up to ' ' (whitespace or control), at '/', or at '>'.
    while (pos < len && buf[pos] > ' ' && buf[pos] != '/' && buf[pos] != '>') {
      pos++;
    }
    return new String(buf, start, pos - start);
  }

  /** Skips the rest of a start tag, noting a closing "/>". */
  private void skipAttributes()
  {
    emptyPending = false;
    while (pos < len && buf[pos] != '>')
    {
      char c = buf[pos++];
      // Quoted values are skipped whole, so a '>' or '/' inside an attribute does not end the tag.
      if (c == '"' || c == '\'')
      {
        while (pos < len && buf[pos] != c) {
          pos++;
        }
        pos++;
      }
      // Only the last character before '>' counts. For example, <a x="1"/> is empty, but <a / > is
      // not.
      emptyPending = (c == '/');
    }
    if (pos < len) {
      pos++;
    }
  }

  /** Skips a declaration such as a DOCTYPE, including an internal subset in brackets. */
  private void skipDeclaration()
  {
    // Brackets are counted so that a '>' inside an internal subset does not end the declaration.
    int brackets = 0;
    pos += 2;
    while (pos < len)
    {
      char c = buf[pos++];
      if (c == '[') {
        brackets++;
      } else if (c == ']') {
        brackets--;
      } else if (c == '>' && brackets <= 0) {
        return;
      }
    }
  }

  private boolean startsWith(String s)
  {
    int n = s.length();
    // Near the end of the input there is no room for s, so there is no match.
    if (pos + n > len) {
      return false;
    }
    for (int i = 0; i < n; i++) {
      if (buf[pos + i] != s.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /** @return the index of s at or after pos, or len if it does not occur. */
  private int indexOf(String s)
  {
    for (int i = pos; i < len; i++)
    {
      int j = 0;
      while (j < s.length() && i + j < len && buf[i + j] == s.charAt(j)) {
        j++;
      }
      if (j == s.length()) {
        return i;
      }
    }
    return len;
  }
}
