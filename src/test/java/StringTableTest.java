/*
 * Checks the shipped string table against the UTF-8 source text. Lines of the form id, tab, text
 * are read into a map, and sampled ids are compared with readString and readStringInto.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringTableTest {
    @Test
    public void theShippedTableGivesTheTextsOfTheSourceFile() throws Exception {
        Map<Integer, String> source = new HashMap<Integer, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("src/main/resources/text_eng.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            int tab = line.indexOf('\t');
            // tab > 0 drops lines with no tab or an empty id, and a leading # marks a comment
            // line.
            if (tab > 0 && !line.startsWith("#"))
                source.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
        }
        in.close();
        StringTable strings = GameHarness.start().strings;
        int[] ids = {17, 24, 26, 70, 130, 263, 466, 468};
        for (int i = 0; i < ids.length; i++)
            assertEquals("id " + ids[i], source.get(ids[i]), strings.readString(0, ids[i]));
        StringBuffer buffer = new StringBuffer("> ");
        // readStringInto appends after the buffer's existing contents, so the "> " prefix must
        // survive.
        strings.readStringInto(buffer, 0, 183);
        assertEquals("> " + source.get(183), buffer.toString());
        assertEquals("", strings.readString(0, 25));
    }
}
