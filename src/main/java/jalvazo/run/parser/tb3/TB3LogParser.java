/*
 * Abstract base for the TB3 log parsers; it only passes the fixed sleep time on to LogParser.
 */
package jalvazo.run.parser.tb3;

import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.run.parser.LogParser;

public abstract class TB3LogParser extends LogParser<TB3ProjectProperty> {

    private static final long SLEEP_TIME = 5000L;

    protected TB3LogParser(TB3ProjectProperty property) {
        super(property, SLEEP_TIME);
    }
}
