/*
 * Every 3 s, reads the log of sannp --metro again and rebuilds the data of every replica. Each
 * line that matches the step pattern adds a row of step, energy and adopted ratio to its replica's
 * list. The map, sorted by replica index, then replaces the property's replicas, including when
 * reading stops with an error.
 */
package jalvazo.run.parser.nnm;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.nnm.NNMProjectProperty;
import jalvazo.run.parser.LogParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// reads the log of sannp --metro: per replica, the step, the energy and the adopted ratio of its walk
public class NNMLogParser extends LogParser<NNMProjectProperty> {

    private static final long SLEEP_TIME = 3000L;

    /**
     * E.g. "Replica 2 Step 150 : Energy = -12.5, ... Adopted = 0.42" gives replica 2 the row {150,
     * -12.5, 0.42}; values run up to a space or a comma.
     */
    private static final Pattern PATTERN_STEP = Pattern.compile(
            "Replica\\s+(\\d+)\\s+Step\\s+(\\d+)\\s*:\\s*Energy\\s*=\\s*([^\\s,]+).*Adopted\\s*=\\s*([^\\s,]+)");

    public NNMLogParser(NNMProjectProperty property) {
        super(property, SLEEP_TIME);
    }

    @Override
    public void parse(Filoide filoide) throws IOException {
        // A TreeMap keeps the replicas in ascending index order, and each list keeps the order of
        // the log.
        Map<Integer, List<double[]>> replicas = new TreeMap<>();

        try (LivingReader reader = new LivingReader(filoide)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = PATTERN_STEP.matcher(line);
                if (!matcher.find()) {
                    continue;
                }

                try {
                    double[] row = { Integer.parseInt(matcher.group(2)), Double.parseDouble(matcher.group(3)),
                            Double.parseDouble(matcher.group(4)) };
                    replicas.computeIfAbsent(Integer.parseInt(matcher.group(1)), index -> new ArrayList<>()).add(row);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Stored in finally, so a read that fails midway still publishes the rows read so far.
            this.property.setReplicas(replicas);
        }
    }
}
