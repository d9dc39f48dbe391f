/*
 * Reads an HMC run log once, from top to bottom, and records what it finds in the project's
 * run-info object. The markers are looked for in a fixed order: FPMD steps, DFT steps, training
 * steps, ensemble, NNP-MD options, atom count and the termination line. parse clears the run-info
 * first, runs parseKernel, clears it again if reading fails, and always saves it at the end. Since
 * every section is searched only after the one before it, a missing or unreadable marker ends
 * parsing there and leaves the later fields unset.
 */
package jalvazo.run.parser.slhmc;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.HMCProjectRuninfo;
import jalvazo.run.parser.LogParser;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HMCLogParser extends LogParser<HMCProjectProperty> {

    private static final long SLEEP_TIME = 5000L;

    /**
     * Taken from the property when the parser is built; parse clears and refills this object, and
     * the property saves it.
     */
    private HMCProjectRuninfo runinfo;

    public HMCLogParser(HMCProjectProperty property) {
        super(property, SLEEP_TIME);

        this.runinfo = this.property.getRuninfo();
    }

    /**
     * The save in the finally block runs on success, on an early return inside parseKernel and on
     * failure, so the stored run-info always matches what this call collected.
     */
    @Override
    public void parse(Filoide filoide) throws IOException {
        if (this.runinfo != null) {
            this.runinfo.clearRuninfo();
        }

        // --- kernel ---
        try {
            parseKernel(filoide);

        } catch (IOException e) {
            if (this.runinfo != null) {
                this.runinfo.clearRuninfo();
            }

            throw e;

        } finally {
            this.property.saveRuninfo();
        }
    }

    /**
     * Reads the file through a single reader, so each search resumes where the previous one
     * stopped; returning early keeps whatever fields were already set.
     */
    private void parseKernel(Filoide filoide) throws IOException {
        LivingReader reader = null;

        try {
            reader = new LivingReader(filoide);

            // --- Initial Training by FPMD ---
            String line = null;
            String[] strList = null;

            // Blank lines are skipped, and the loop leaves line null if the marker never appears,
            // which the following check turns into an early return.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("Initial Training by FPMD")) {
                    break;
                }
            }

            if (line == null) {
                return;
            }

            // Splitting on runs of whitespace or '=' makes a line such as "Initial Training by
            // FPMD = 100" give [Initial, Training, by, FPMD, 100], so index 4 holds the step
            // count.
            strList = line.split("[\\s=]+");
            if (strList == null || strList.length < 5) {
                return;
            }

            int fpmdSteps = 0;
            try {
                // A count that is not an integer stops parsing without setting this field or any
                // later one.
                fpmdSteps = Integer.parseInt(strList[4]);
            } catch (Exception e) {
                return;
            }

            this.runinfo.setFpmdSteps(fpmdSteps);

            // --- #Steps of DFT ---
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("#Steps of DFT")) {
                    break;
                }
            }

            if (line == null) {
                return;
            }

            // "#Steps of DFT = 50" splits into four tokens, so the count is at index 3 and not at
            // index 4.
            strList = line.split("[\\s=]+");
            if (strList == null || strList.length < 4) {
                return;
            }

            int dftSteps = 0;
            try {
                dftSteps = Integer.parseInt(strList[3]);
            } catch (Exception e) {
                return;
            }

            this.runinfo.setDftSteps(dftSteps);

            // --- #Steps of Training NNP ---
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("#Steps of Training NNP")) {
                    break;
                }
            }

            if (line == null) {
                return;
            }

            // "#Steps of Training NNP = 20" has five tokens, so the count is at index 4, the same
            // as the FPMD line.
            strList = line.split("[\\s=]+");
            if (strList == null || strList.length < 5) {
                return;
            }

            int trainSteps = 0;
            try {
                trainSteps = Integer.parseInt(strList[4]);
            } catch (Exception e) {
                return;
            }

            this.runinfo.setTrainSteps(trainSteps);

            // --- Ensemble for Monte-Carlo or Temperature ---
            boolean mayHmcAsNPT = false;
            // Whichever line comes first decides the case: a Monte-Carlo ensemble line is checked
            // for NPT, while a Temperature line means there is no ensemble and hmcAsNPT stays
            // false.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("Ensemble for Monte-Carlo")) {
                    mayHmcAsNPT = true;
                    break;
                }

                if (line.startsWith("Temperature")) {
                    break;
                }
            }

            if (line == null) {
                return;
            }

            boolean hmcAsNPT = false;
            if (mayHmcAsNPT) {
                strList = line.split("[\\s=]+");
                // For "Ensemble for Monte-Carlo = NPT" the tokens are [Ensemble, for, Monte-Carlo,
                // NPT], so index 3 is compared, ignoring case.
                if (strList != null && strList.length > 3 && strList[3] != null) {
                    if ("NPT".equalsIgnoreCase(strList[3])) {
                        hmcAsNPT = true;
                    }
                }
            }

            this.runinfo.setHmcAsNPT(hmcAsNPT);

            // --- Using NNP-MD ... ---
            boolean usingAutoSteps = false;
            boolean usingAprioriNPH = false;
            // Both option lines are optional and may come in either order; they are collected
            // until the atomic-positions header is reached.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("Using NNP-MD Automatic Stepup")) {
                    usingAutoSteps = true;
                    continue;
                }

                if (line.startsWith("Using Apriori NPH by NNP-MD")) {
                    usingAprioriNPH = true;
                    continue;
                }

                if (line.startsWith("[ ATOMIC POSITIONS / Angstrom ]")) {
                    break;
                }
            }

            // Without the header neither flag is stored, even when an option line was seen.
            if (line == null) {
                return;
            }

            this.runinfo.setUsingAutoSteps(usingAutoSteps);
            this.runinfo.setUsingAprioriNPH(usingAprioriNPH);

            // --- Atomic Positions ---
            line = reader.readLine();
            // This is the line right after the header, which is read and discarded before atoms
            // are counted.
            if (line == null) {
                return;
            }

            int numAtoms = 0;
            // Each non-blank line is one atom until the first blank line; lines that hold only
            // whitespace count as blank because they are trimmed.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    break;
                }
                numAtoms++;
            }

            // If the file ends before a blank line closes the block, the count is treated as
            // incomplete and is not stored.
            if (line == null) {
                return;
            }

            this.runinfo.setNumAtoms(numAtoms);

            // --- All periods... ---
            boolean terminated = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("All periods have been")) {
                    terminated = true;
                    break;
                }
            }

            // Stored even when the end of the file is reached, in which case it is false.
            this.runinfo.setTerminated(terminated);

        } catch (FileNotFoundException e) {
            throw e;

        } catch (IOException e) {
            throw e;

        } finally {
            // A failure in close is thrown from finally, and under Java rules it replaces any
            // exception already being thrown.
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }
}
