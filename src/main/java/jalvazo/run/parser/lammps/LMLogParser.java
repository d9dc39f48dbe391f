/*
 * Every 2 s, opens the LAMMPS log from its start and hands it to the project's thermo list to
 * read.
 */
package jalvazo.run.parser.lammps;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.run.parser.LogParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// reads the thermo data of a LAMMPS log (here, or fetched from the server) into the project property
public class LMLogParser extends LogParser<LMProjectProperty> {

    private static final long SLEEP_TIME = 2000L;

    public LMLogParser(LMProjectProperty property) {
        super(property, SLEEP_TIME);
    }

    @Override
    public void parse(Filoide filoide) throws IOException {
        File file = filoide == null ? null : filoide.getFile();
        // A missing file is skipped quietly, as happens before LAMMPS creates its log.
        if (file == null || !file.isFile()) {
            return;
        }

        // ISO-8859-1 maps every byte to one character, so no byte in the log can fail to decode.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
            this.property.getThermoList().readLog(reader);
        }
    }
}
