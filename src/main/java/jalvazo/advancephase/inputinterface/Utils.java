package jalvazo.advancephase.inputinterface;

public final class Utils {

    private Utils() {
    }

    // one string in double quotes, e.g. "a b c"
    public static boolean isDoubleQuoted(String string) {
        return string != null && string.length() >= 2 && string.startsWith("\"")
                && string.indexOf('"', 1) == string.length() - 1;
    }
}
