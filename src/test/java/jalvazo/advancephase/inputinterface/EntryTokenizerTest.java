package jalvazo.advancephase.inputinterface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class EntryTokenizerTest {

    private static String[] first(EntryTokenizer tokenizer, String token, String kind) {
        tokenizer.setTokens(token, kind);
        // the first parsed entry of the line.
        return (String[]) tokenizer.getResults().get(0);
    }

    @Test
    void splitsEntries() {
        EntryTokenizer tokenizer = new EntryTokenizer();
        assertArrayEquals(new String[] { "no", "element", "rx", "ry", "rz" },
                first(tokenizer, "#tag no element rx ry rz", DataManager.tableStart));
        assertArrayEquals(new String[] { "1", "Si", "0.0", "\"0 5\"", "*" },
                first(tokenizer, "1 Si 0.0 \"0 5\"", DataManager.tableEntry));

        // comma-separated entries: the key keeps its spaces (hence trim), a value may hold spaces,
        // and a trailing word is the unit.
        tokenizer.setTokens("cutoff_wf = 25.00 rydberg, a_vector = 10 0 0, file = \"a b.dat\"", DataManager.entry);
        Vector<?> entries = tokenizer.getResults();
        String[] cutoff = (String[]) entries.get(0);
        assertEquals("cutoff_wf", cutoff[0].trim());
        assertEquals("25.00", cutoff[1]);
        assertEquals("rydberg", cutoff[2]);
        assertEquals("10 0 0", ((String[]) entries.get(1))[1].trim());
        assertEquals("\"a b.dat\"", ((String[]) entries.get(2))[1]);

        assertArrayEquals(new String[] { "bohr", "hartree" },
                first(tokenizer, "#units bohr hartree", DataManager.UNITS));
        assertArrayEquals(new String[] { "0.0", "on" },
                first(tokenizer, "#default 0.0, on", DataManager.DEFAULT));
    }

    @Test
    void cutsLongRowsAndRefusesUnknownKinds() {
        EntryTokenizer tokenizer = new EntryTokenizer();
        // a two-column header makes the three-token row below lose its last token.
        first(tokenizer, "#tag a b", DataManager.tableStart);
        assertArrayEquals(new String[] { "1", "2" }, first(tokenizer, "1 2 3", DataManager.tableEntry));
        // a lone key gets an empty value and an empty unit.
        assertArrayEquals(new String[] { "flag", "", "" }, first(tokenizer, "flag", DataManager.entry));
        tokenizer.setTokens("x = 1", "unknown");
        assertNull(tokenizer.getResults());
    }
}
