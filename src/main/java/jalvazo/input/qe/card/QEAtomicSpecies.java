/*
 * Holds the ATOMIC_SPECIES entries as an ordered list, each with a trimmed label, a mass and a
 * pseudopotential name, and tells the base card's listeners about each change. Entries come from
 * addSpecies, which may fill in mass and pseudopotential from the mass table and the
 * pseudopotential library, or from read, which parses the card text into a scratch card and copies
 * it over this one with copyFrom. Every access to the list happens under the card's monitor, and
 * events are fired after that lock is released. toString writes the card back in the same column
 * order that read expects.
 */
package jalvazo.input.qe.card;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.pseudo.qe.QEPseudoLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// ATOMIC_SPECIES: label, mass and pseudopotential file of each species
public class QEAtomicSpecies extends QECard {

    public static final String CARD_NAME = "ATOMIC_SPECIES";

    // standard atomic weights, H to Rn
    private static final double[] MASSES = { 1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
            22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078, 44.956, 47.867, 50.942, 51.996,
            54.938, 55.845, 58.933, 58.693, 63.546, 65.38, 69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62,
            88.906, 91.224, 92.906, 95.95, 98.0, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71, 121.76, 127.60,
            126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24, 145.0, 150.36, 151.96, 157.25, 158.93, 162.50,
            164.93, 167.26, 168.93, 173.05, 174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
            204.38, 207.2, 208.98, 209.0, 210.0, 222.0 };

    /**
     * One entry; its position in the species list is the index that every accessor and every event
     * uses.
     */
    private static final class Species {
        private String label;
        private double mass;
        private String pseudo;
    }

    private List<Species> species;

    public QEAtomicSpecies() {
        this.species = new ArrayList<>();
    }

    public synchronized int numSpecies() {
        return this.species.size();
    }

    /**
     * Out-of-range indices give null here and for the pseudopotential, and 0.0 for the mass,
     * instead of throwing.
     */
    public synchronized String getLabel(int index) {
        return index < 0 || index >= this.species.size() ? null : this.species.get(index).label;
    }

    public synchronized double getMass(int index) {
        return index < 0 || index >= this.species.size() ? 0.0 : this.species.get(index).mass;
    }

    public synchronized String getPseudoName(int index) {
        return index < 0 || index >= this.species.size() ? null : this.species.get(index).pseudo;
    }

    public synchronized int indexOfSpecies(String label) {
        for (int i = 0; i < this.species.size(); i++) {
            // Matching ignores case and the spaces around the argument, so " si " finds an entry
            // labelled "Si", and the first match wins because duplicates are allowed; a null label
            // is compared as an empty string, which matches no entry because stored labels are
            // never blank.
            if (this.species.get(i).label.equalsIgnoreCase(label == null ? "" : label.trim())) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSpecies(String label) {
        return this.indexOfSpecies(label) >= 0;
    }

    public void setMass(int index, double mass) {
        synchronized (this) {
            // Setting the same mass again, or using an index outside the list, changes nothing and
            // fires no event.
            if (index < 0 || index >= this.species.size() || this.species.get(index).mass == mass) {
                return;
            }
            this.species.get(index).mass = mass;
        }
        // The event is fired outside the monitor, so listeners run without the card's lock held.
        this.fireCardChanged(QECardEvent.EVENT_TYPE_ENTRY_CHANGED, index);
    }

    public void setPseudoPotential(int index, String pseudo) {
        synchronized (this) {
            // Blank names are ignored and the stored name is trimmed, so "  Si.UPF " equal to the
            // current "Si.UPF" fires nothing.
            if (index < 0 || index >= this.species.size() || pseudo == null || pseudo.trim().isEmpty()
                    || pseudo.trim().equals(this.species.get(index).pseudo)) {
                return;
            }
            this.species.get(index).pseudo = pseudo.trim();
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_ENTRY_CHANGED, index);
    }

    // a new species of the label, with the mass of its element and a pseudopotential of the library
    public void addSpecies(String label) {
        int atomNum = ElementUtil.toAtomNum(label);
        String element = ElementUtil.toElementName(atomNum);
        List<String> pseudos = element == null ? null : QEPseudoLibrary.getInstance().getPseudoNames(element);
        // The pseudopotential falls back in order: the first name the library lists for the
        // element, then the element name plus ".UPF", then the raw label plus ".UPF" when no
        // element name is found.
        String pseudo = pseudos != null && !pseudos.isEmpty() ? pseudos.get(0) : (element == null ? label : element) + ".UPF";
        // The table is indexed from zero, so atomic number 1 reads MASSES[0]; a number below 1 or
        // past the table's end gets mass 1.0.
        this.addSpecies(label, atomNum < 1 || atomNum > MASSES.length ? 1.0 : MASSES[atomNum - 1], pseudo);
    }

    public void addSpecies(String label, double mass, String pseudo) {
        // A blank label or pseudopotential is dropped with no event; duplicate labels are
        // accepted.
        if (label == null || label.trim().isEmpty() || pseudo == null || pseudo.trim().isEmpty()) {
            return;
        }

        int index = 0;
        synchronized (this) {
            Species entry = new Species();
            entry.label = label.trim();
            entry.mass = mass;
            entry.pseudo = pseudo.trim();
            this.species.add(entry);
            // The new index is taken inside the lock, so the event names the position this call
            // appended.
            index = this.species.size() - 1;
        }
        this.fireCardChanged(QECardEvent.EVENT_TYPE_ENTRY_ADDED, index);
    }

    public void removeSpecies(int index) {
        synchronized (this) {
            if (index < 0 || index >= this.species.size()) {
                return;
            }
            this.species.remove(index);
        }
        // The reported index is the removed position; entries after it have already moved down by
        // one.
        this.fireCardChanged(QECardEvent.EVENT_TYPE_ENTRY_REMOVED, index);
    }

    // the species of the other card replace these
    public void copyFrom(QEAtomicSpecies other) {
        // Copying from itself would clear the list before reading it, so that case returns early.
        if (other == null || other == this) {
            return;
        }
        synchronized (this) {
            this.species.clear();
            // Each entry is rebuilt field by field, so later changes to the other card do not
            // reach this one.
            for (int i = 0; i < other.numSpecies(); i++) {
                Species entry = new Species();
                entry.label = other.getLabel(i);
                entry.mass = other.getMass(i);
                entry.pseudo = other.getPseudoName(i);
                this.species.add(entry);
            }
        }
        // One whole-card event with index -1 stands for all the replaced entries.
        this.fireCardChanged(QECardEvent.EVENT_TYPE_CARD_CHANGED, -1);
    }

    @Override
    public void read(String option, List<String> lines) throws IOException {
        // Lines are parsed into a scratch card first, so a malformed line throws before this card
        // is touched.
        QEAtomicSpecies read = new QEAtomicSpecies();
        for (String line : lines) {
            // A blank line splits into one empty word and fails the three-word check; words after
            // the third are ignored.
            String[] words = line.trim().split("\\s+");
            if (words.length < 3) {
                throw new IOException(CARD_NAME + ": label, mass and pseudopotential expected: " + line.trim());
            }
            // parseReal accepts Fortran exponents, e.g. "1.5d1" is read as 15.0.
            read.addSpecies(words[0], parseReal(words[1], CARD_NAME), words[2]);
        }
        this.copyFrom(read);
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder(CARD_NAME).append("\n");
        for (Species entry : this.species) {
            // Each entry becomes a line such as "  X      12.50000  X.UPF": label padded to four
            // columns, mass with five decimals, then the name; Locale.ROOT keeps a dot as the
            // decimal separator.
            builder.append(String.format(Locale.ROOT, "  %-4s %10.5f  %s\n", entry.label, entry.mass, entry.pseudo));
        }
        return builder.toString();
    }
}
