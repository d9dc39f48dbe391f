/*
 * Every 3 s, reads the log of one sannp step again. It collects the classical progress and the
 * per-epoch RMSEs into six fresh series: energy, force and charge for training, then the same
 * three for the test. store copies into the property only what the step named by ext produces:
 * progress for classical, the energy and force series with their test series for train, and the
 * charge series for train_q. Any other ext stores nothing.
 */
package jalvazo.run.parser.nnp;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectRMSEs;
import jalvazo.run.parser.LogParser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// reads the log of one step of sannp (classical, train, train_q, test): the classical progress and the RMSEs per epoch
public class NNPLogParser extends LogParser<NNPProjectProperty> {

    private static final long SLEEP_TIME = 3000L;

    /**
     * E.g. "Classical step 3 / 10" gives progress 3 of 10; the last matching line wins.
     */
    private static final Pattern PATTERN_CLASSICAL = Pattern.compile("Classical step\\s+(\\d+)\\s*/\\s*(\\d+)");

    /**
     * E.g. "Epoch 5 : TEST energy = 0.012, force = 0.08"; a charge line has no force.
     */
    private static final Pattern PATTERN_EPOCH = Pattern.compile(
            "Epoch\\s+(\\d+)\\s*:\\s*(RMSE|TEST)\\s+(energy|charge)\\s*=\\s*([^\\s,]+)");

    private static final Pattern PATTERN_FORCE = Pattern.compile("force\\s*=\\s*([^\\s,]+)");

    private String ext;

    public NNPLogParser(NNPProjectProperty property, String ext) {
        super(property, SLEEP_TIME);

        this.ext = ext;
    }

    @Override
    public void parse(Filoide filoide) throws IOException {
        // Slots 0, 1 and 2 are energy, force and charge of training, and the TEST values go three
        // slots higher.
        NNPProjectRMSEs[] rmses = new NNPProjectRMSEs[6];
        for (int i = 0; i < rmses.length; i++) {
            rmses[i] = new NNPProjectRMSEs();
        }

        // Stays {0, 0} when the log has no classical line.
        int[] classical = { 0, 0 };

        try (LivingReader reader = new LivingReader(filoide)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                Matcher matcher = PATTERN_CLASSICAL.matcher(line);
                if (matcher.find()) {
                    classical[0] = Integer.parseInt(matcher.group(1));
                    classical[1] = Integer.parseInt(matcher.group(2));
                    continue;
                }

                matcher = PATTERN_EPOCH.matcher(line);
                if (!matcher.find()) {
                    continue;
                }
                // The force is searched only after the epoch match, so text before "Epoch" is
                // never taken as a force.
                Matcher force = PATTERN_FORCE.matcher(line.substring(matcher.end()));

                try {
                    int epoch = Integer.parseInt(matcher.group(1));
                    // E.g. TEST energy goes to slot 3 and its force to 4, while TEST charge goes
                    // to 5.
                    int offset = "TEST".equals(matcher.group(2)) ? 3 : 0;
                    if ("charge".equals(matcher.group(3))) {
                        rmses[offset + 2].addRMSE(epoch, Double.parseDouble(matcher.group(4)));
                    } else {
                        rmses[offset].addRMSE(epoch, Double.parseDouble(matcher.group(4)));
                        // The force is optional, so an energy line without one adds only the
                        // energy.
                        if (force.find()) {
                            rmses[offset + 1].addRMSE(epoch, Double.parseDouble(force.group(1)));
                        }
                    }
                } catch (NumberFormatException e) {
                    // A bad number skips that line's values, but any RMSE already added from it
                    // stays.
                    e.printStackTrace();
                }
            }
        } finally {
            // Stored in finally, so a read that fails midway still publishes what was parsed.
            this.store(rmses, classical);
        }
    }

    private void store(NNPProjectRMSEs[] rmses, int[] classical) {
        if ("classical".equals(this.ext)) {
            this.property.setClassicalProgress(classical[0], classical[1]);
        } else if ("train".equals(this.ext)) {
            // The training series pair with their test series: slots 0 and 1 with 3 and 4; slot 2
            // and 5 (charges) belong to train_q.
            this.property.getRmseEnergies().copyFrom(rmses[0]);
            this.property.getRmseForces().copyFrom(rmses[1]);
            this.property.getRmseTestedEnergies().copyFrom(rmses[3]);
            this.property.getRmseTestedForces().copyFrom(rmses[4]);
        } else if ("train_q".equals(this.ext)) {
            this.property.getRmseCharges().copyFrom(rmses[2]);
            this.property.getRmseTestedCharges().copyFrom(rmses[5]);
        }
    }
}
