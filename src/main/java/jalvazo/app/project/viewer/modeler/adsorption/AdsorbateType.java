package jalvazo.app.project.viewer.modeler.adsorption;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An adsorbate molecule of the modeler: built in (XYZ resources beside this class) or imported (*.xyz files of
 * the additional directory). The molecule is adsorbed at its first atom; its z-axis is orthogonal to the surface.
 */
public final class AdsorbateType {

	private static final String DIR_NAME = "adsorbates";

	private static final String XYZ_EXT = ".xyz";

	private static final String[] BUILTIN_NAMES = { "H", "O", "OH", "CO", "H2O" };

	public static File getAdditionalDirectory() {
		String path = Environments.getSystemPath();
		File directory = path == null ? null : new File(path, DIR_NAME);
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			return null;
		}

		return directory;
	}

	// the built-in adsorbates, then those of the additional directory (read anew at each call)
	public static List<AdsorbateType> getAdsorbateTypes() {
		List<AdsorbateType> types = new ArrayList<AdsorbateType>();
		for (String name : BUILTIN_NAMES) {
			types.add(new AdsorbateType(name, null));
		}

		File directory = getAdditionalDirectory();
		File[] files = directory == null ? null
				: directory.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(XYZ_EXT));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				types.add(new AdsorbateType(name.substring(0, name.length() - XYZ_EXT.length()), file));
			}
		}

		return types;
	}

	private String name;

	private File file;

	private AdsorbateType(String name, File file) {
		this.name = name;
		this.file = file;
	}

	// reads the molecule's atoms file (XYZ format)
	public BufferedReader openAtomsFile() throws IOException {
		InputStream stream = this.file == null ? AdsorbateType.class.getResourceAsStream(this.name + XYZ_EXT)
				: new FileInputStream(this.file);
		if (stream == null) {
			throw new IOException("no atoms file of adsorbate " + this.name);
		}

		return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return this.name;
	}
}
