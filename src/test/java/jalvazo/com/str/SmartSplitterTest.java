/*
 * SmartSplitter.split breaks text at whitespace by default, or at the separators given. Single- or
 * double-quoted text stays one token with its quotes removed, and "" gives an empty token. Runs of
 * separators such as ",," give no empty field.
 */
package jalvazo.com.str;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SmartSplitterTest {

    @Test
    void keepsQuotedTextTogether() {
        assertArrayEquals(new String[] { "-H", "Accept: text/html", "--data", "a \"b\"", "" },
                SmartSplitter.split("  -H \"Accept: text/html\"\t--data 'a \"b\"' \"\" "));
        assertArrayEquals(new String[] { "q1", "q2", "q 3" }, SmartSplitter.split("q1,,q2; 'q 3'", ' ', ',', ';'));
    }
}
