package jalvazo.com.str;

import java.util.ArrayList;
import java.util.List;

// splits a string at delimiters, keeping text in single or double quotes together (the quotes are removed).
public final class SmartSplitter {

    private static final char[] WHITE_SPACES = { ' ', '\t', '\n', '\u000b', '\f', '\r' };

    private SmartSplitter() {
    }

    public static String[] split(String str) {
        return split(str, WHITE_SPACES);
    }

    public static String[] split(String str, char... delimiters) {
        if (str == null) {
            return null;
        }

        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        char quote = 0;

        for (char c : str.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (isDelimiter(c, delimiters)) {
                if (inToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }

        if (inToken) {
            tokens.add(token.toString());
        }

        return tokens.toArray(new String[tokens.size()]);
    }

    private static boolean isDelimiter(char c, char[] delimiters) {
        if (delimiters != null) {
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    return true;
                }
            }
        }
        return false;
    }
}
