/*
 * Parses a TB3 log into SCF data made of a list of SCF steps, a converged flag and a final energy.
 * parse clears the data, runs parseKernel, clears it again on failure, and always saves it.
 * parseKernel calls readSCF once for each "START SCF … END SCF" block, and every block clears the
 * data first, so the data that remains belongs to the last block that started.
 */
package jalvazo.run.parser.tb3;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.io.LivingReader;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.property.tb3.TB3ProjectScfData;
import jalvazo.project.property.tb3.TB3ProjectScfStep;

import java.io.FileNotFoundException;
import java.io.IOException;

public class TB3ScfParser extends TB3LogParser {

    private TB3ProjectScfData scfData;

    public TB3ScfParser(TB3ProjectProperty property) {
        super(property);

        this.scfData = this.property.getScfData();
    }

    /**
     * Saving happens in finally, so partial data from a block that stopped early is still saved.
     */
    @Override
    public void parse(Filoide filoide) throws IOException {
        if (this.scfData != null) {
            this.scfData.clearScfData();
        }

        // --- kernel ---
        try {
            parseKernel(filoide);

        } catch (IOException e) {
            if (this.scfData != null) {
                this.scfData.clearScfData();
            }

            throw e;

        } finally {
            this.property.saveScfData();
        }
    }

    private void parseKernel(Filoide filoide) throws IOException {

        LivingReader reader = null;

        try {
            reader = new LivingReader(filoide);

            // readSCF returns false at the end of the file or on a malformed block, and that ends
            // the loop.
            while (readSCF(reader)) {
            }

        } catch (FileNotFoundException e) {
            throw e;

        } catch (IOException e) {
            throw e;

        } finally {
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Handles one SCF block; it returns true only when the block's "END SCF" line is reached.
     */
    private boolean readSCF(LivingReader reader) throws IOException {
        if (reader == null) {
            return false;
        }

        String line = null;

        while ((line = reader.readLine()) != null) {
            if (line.startsWith("START SCF")) {
                break;
            }
        }

        if (line == null) {
            return false;
        }

        // Data from earlier blocks is dropped here, so only the newest block is kept.
        if (this.scfData != null) {
            this.scfData.clearScfData();
        }

        String[] strList = null;

        while ((line = reader.readLine()) != null) {
            if (line.startsWith("SCF CALC")) {
                break;
            }
        }

        if (line == null) {
            return false;
        }

        do {     // SCF CALC
            // In each SCF CALC line the energy is token 4, and the energy and charge differences
            // are tokens 6 and 8 when present, with 0.0 otherwise; a nine-token line therefore
            // supplies all three.
            strList = line.trim().split("\\s+");
            if (strList == null || strList.length < 5) {
                return false;
            }

            double energy = 0.0;
            double energyDiff = 0.0;
            double chargeDiff = 0.0;
            try {
                energy = Double.parseDouble(strList[4]);
                if (strList.length > 6) {
                    energyDiff = Double.parseDouble(strList[6]);
                }
                if (strList.length > 8) {
                    chargeDiff = Double.parseDouble(strList[8]);
                }

            } catch (Exception e) {
                return false;
            }

            TB3ProjectScfStep scfStep = new TB3ProjectScfStep();
            scfStep.setEnergy(energy);
            scfStep.setEnergyDiff(energyDiff);
            scfStep.setChargeDiff(chargeDiff);

            if (this.scfData != null) {
                this.scfData.addScfStep(scfStep);
            }

            // The next line decides whether the loop goes on, after any "reduce mixing" lines are
            // skipped; those lines may be indented, because they are trimmed before the check.
            line = reader.readLine();
            if (line == null) {
                break;
            }

            while (line != null && line.trim().startsWith("reduce mixing")) {
                line = reader.readLine();
            }

            if (line == null) {
                break;
            }
        } while (line.startsWith("SCF CALC"));

        if (line == null) {
            return false;
        }

        String convLine = null;
        do {     // YES convergence
            // Lines are scanned up to "END SCF", and if several "YES convergence" lines appear,
            // the last one is kept.
            if (line.startsWith("YES convergence")) {
                convLine = line;

            } else if (line.startsWith("END SCF")) {
                break;
            }

            line = reader.readLine();
        } while (line != null);

        // If the file ends before "END SCF", the steps already added stay, but converged and the
        // final energy are not set.
        if (line == null) {
            return false;
        }

        if (convLine != null) {
            strList = convLine.trim().split("\\s+");
            // The final energy is token 6 of the convergence line; the block counts as converged
            // only if that token exists and parses.
            if (strList != null && strList.length > 6) {
                double finalEnergy = 0.0;
                try {
                    finalEnergy = Double.parseDouble(strList[6]);

                } catch (Exception e) {
                    return false;
                }

                if (this.scfData != null) {
                    this.scfData.setConverged(true);
                    this.scfData.setFinalEnergy(finalEnergy);
                }
            }
        }

        return true;
    }
}
