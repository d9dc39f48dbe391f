/*
 * Placeholder TB3 parser: its parse, startParsing and endParsing overrides are empty, so it
 * neither reads nor stores anything.
 */
package jalvazo.run.parser.tb3;

import jalvazo.com.filoide.Filoide;
import jalvazo.project.property.tb3.TB3ProjectProperty;

import java.io.IOException;

public class TB3VoidParser extends TB3LogParser {

    public TB3VoidParser(TB3ProjectProperty property) {
        super(property);
    }

    @Override
    public void parse(Filoide filoide) throws IOException {
    }

    @Override
    public void startParsing(Filoide filoide) {
    }

    @Override
    public void endParsing() {
    }
}
