package jalvazo.com.matdb;

import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the pages of materials of the Materials Project, by their ids (mp-149...)
public final class MaterialsProjectUtil {

    private static final Pattern ID_PATTERN = Pattern.compile("(?<![A-Za-z0-9])(mp|mvc)-[0-9]+(?![0-9])");

    private MaterialsProjectUtil() {
    }

    // the material id held in a name (e.g. mp-149 in Si_mp-149.xyz); null if none
    public static String findID(String name) {
        Matcher matcher = name == null ? null : ID_PATTERN.matcher(name);
        return matcher != null && matcher.find() ? matcher.group() : null;
    }

    // the page of the material: under the site of the Materials Project search
    public static String getURL(String id) {
        String website = Environments.getWebsites().getMaterialsProjectWebsite().replaceFirst("\\?.*$", "");
        return (website.endsWith("/") ? website : website + "/") + id.trim();
    }

    // the page in the system's web browser
    public static void browse(String id) {
        String url = getURL(id);
        Thread thread = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url));
                } else {
                    System.err.println("[MaterialsProjectUtil] no web browser of the system for " + url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
