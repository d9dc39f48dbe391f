/*
 * Reads and writes pw.x input text: namelists of name = value pairs, cards, and a structure held
 * separately in a Geometry. updateInputData parses into local maps and objects, and only after
 * parse, readGeometry and the K_POINTS read have all succeeded does it change this input's
 * namelists, cards, k points and structure. Positions are always kept as Cartesian angstrom,
 * whatever unit the text used, and a Geometry may be shared by several inputs through the
 * protected constructor, so every access to it locks on the Geometry, while namelist and card
 * state locks on the input. toString refreshes &SYSTEM to ibrav = 0 with nat and ntyp from the
 * structure, then writes namelists, ATOMIC_SPECIES, CELL_PARAMETERS in angstrom, ATOMIC_POSITIONS,
 * K_POINTS and the other kept cards.
 */
package jalvazo.input.qe;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.input.qe.card.QEAtomicSpecies;
import jalvazo.input.qe.card.QECard;
import jalvazo.input.qe.card.QEKPoints;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An input of pw.x: namelists "&NAME ... /" and cards. toString() is the text of the input file.
 * The structure (lattice and atoms in angstrom, ATOMIC_SPECIES) is kept as ibrav = 0 with CELL_PARAMETERS,
 * and is shared with the secondary inputs made from this input.
 */
public class QEInput {

    /**
     * Angstrom per bohr: bohr lengths are multiplied by it and angstrom lengths divided by it.
     */
    public static final double BOHR = 0.529177210903;

    /**
     * The first three begin every presentNamelists set, so they are printed even when empty; IONS
     * and CELL are printed only when read, non-empty, or required by calculation.
     */
    private static final String[] NAMELISTS = { "CONTROL", "SYSTEM", "ELECTRONS", "IONS", "CELL" };

    private static final String POSITIONS = "ATOMIC_POSITIONS";

    private static final String LATTICE = "CELL_PARAMETERS";

    /**
     * A line whose first word is in this set starts a card; any other non-namelist line before the
     * first card is refused.
     */
    private static final Set<String> CARDS = new LinkedHashSet<>(Arrays.asList(QEAtomicSpecies.CARD_NAME, LATTICE, POSITIONS,
            QEKPoints.CARD_NAME, "OCCUPATIONS", "CONSTRAINTS", "ATOMIC_VELOCITIES", "ATOMIC_FORCES", "ADDITIONAL_K_POINTS",
            "SOLVENTS", "HUBBARD"));

    // values of &SYSTEM that the structure gives
    private static final String[] GEOMETRY_VALUES = { "ibrav", "celldm(1)", "celldm(2)", "celldm(3)", "celldm(4)", "celldm(5)",
            "celldm(6)", "a", "b", "c", "cosab", "cosac", "cosbc", "nat", "ntyp" };

    /**
     * One assignment: a name with an optional parenthesised index, "=", then a single- or
     * double-quoted text or a run without spaces, commas or quotes, with separators on both sides
     * consumed; "ecutwfc = 30.0, nat=2" gives two matches.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "[\\s,]*([A-Za-z_][A-Za-z0-9_%]*\\s*(?:\\([^)]*\\))?)\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s,'\"]+)[\\s,]*");

    // a value that is not a quoted text: a number or a logical
    private static final Pattern UNQUOTED = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?|\\.?(true|false|t|f)\\.?",
            Pattern.CASE_INSENSITIVE);

    // true for the text of a pw.x input: a &CONTROL namelist and ATOMIC_POSITIONS
    public static boolean isPWInput(String text) {
        // Null counts as empty text and so gives false; the check ignores case.
        String upper = text == null ? "" : text.toUpperCase(Locale.ROOT);
        return upper.contains("&CONTROL") && upper.contains(POSITIONS);
    }

    // the structure: shared by an input and its secondary inputs
    protected static final class Geometry {
        private QEAtomicSpecies species = new QEAtomicSpecies();
        private double[][] lattice = { { 10.0, 0.0, 0.0 }, { 0.0, 10.0, 0.0 }, { 0.0, 0.0, 10.0 } };
        private List<String> names = new ArrayList<>();
        private List<double[]> coords = new ArrayList<>();
        private List<String> extras = new ArrayList<>();
        private boolean crystal = false;
        private int revision = 0;
    }

    /**
     * Keyed by upper-case name; insertion order, the five standard names first, is the output
     * order.
     */
    private Map<String, QENamelist> namelists;

    /**
     * Names printed even when their namelist holds no values.
     */
    private Set<String> presentNamelists;

    private QEKPoints kPoints;

    private List<String> otherCards;

    /**
     * Possibly shared with other inputs; lock on it, not on this, when reading or changing it.
     */
    protected final Geometry geometry;

    // an input with the empty namelists &CONTROL, &SYSTEM, &ELECTRONS and no atoms
    public QEInput() {
        this(new Geometry());
    }

    public QEInput(String text) throws IOException {
        this();
        this.updateInputData(text);
    }

    /**
     * Passing an existing Geometry makes this input share the structure and species, while
     * namelists, k points and other cards stay its own.
     */
    protected QEInput(Geometry geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("geometry is null.");
        }

        this.geometry = geometry;
        this.namelists = new LinkedHashMap<>();
        this.presentNamelists = new LinkedHashSet<>(Arrays.asList(NAMELISTS).subList(0, 3));
        this.kPoints = new QEKPoints();
        this.otherCards = new ArrayList<>();
        for (String name : NAMELISTS) {
            this.namelists.put(name, new QENamelist(name));
        }
    }

    // the namelist of the name (CONTROL, SYSTEM, ...; &SYSTEM holds ibrav = 0, nat and ntyp of the structure)
    public QENamelist getNamelist(String name) {
        // "&system", " System " and "SYSTEM" all give the key SYSTEM; null gives an empty key and
        // so a null result. The returned namelist is the live one.
        String key = name == null ? "" : name.trim().replaceFirst("^&", "").toUpperCase(Locale.ROOT);
        QENamelist namelist = null;
        synchronized (this) {
            namelist = this.namelists.get(key);
        }
        // &SYSTEM is refreshed on every lookup so that nat and ntyp follow the current structure.
        if ("SYSTEM".equals(key)) {
            this.refreshSystem(namelist);
        }
        return namelist;
    }

    @SuppressWarnings("unchecked")
    public <T extends QECard> T getCard(Class<T> clazz) {
        if (clazz == QEAtomicSpecies.class) {
            return (T) this.geometry.species;
        } else if (clazz == QEKPoints.class) {
            return (T) this.kPoints;
        }
        return null;
    }

    /**
     * Counts are read under the Geometry lock, then celldm, a, b, c and the cosines are removed
     * and ibrav, nat and ntyp set; the namelist itself is changed without that lock.
     */
    private void refreshSystem(QENamelist system) {
        int nat = 0;
        int ntyp = 0;
        synchronized (this.geometry) {
            nat = this.geometry.names.size();
            ntyp = this.geometry.species.numSpecies();
        }
        for (String name : GEOMETRY_VALUES) {
            if (!name.equals("ibrav") && !name.equals("nat") && !name.equals("ntyp")) {
                system.removeValue(name);
            }
        }
        system.setValue(QEValueBase.getInstance("ibrav", 0));
        system.setValue(QEValueBase.getInstance("nat", nat));
        system.setValue(QEValueBase.getInstance("ntyp", ntyp));
    }

    // the text becomes the input (namelists, cards and structure); a malformed text changes nothing and is refused
    public void updateInputData(String text) throws IOException {
        // Everything below the commit block is read into these locals first, so an IOException
        // from parsing or reading leaves this input as it was.
        Map<String, QENamelist> readNamelists = new LinkedHashMap<>();
        Map<String, String> readOptions = new LinkedHashMap<>();
        Map<String, List<String>> readCards = new LinkedHashMap<>();
        parse(text == null ? "" : text, readNamelists, readOptions, readCards);

        // Without &SYSTEM an empty namelist is used, and readLattice then refuses the text because
        // ibrav is missing.
        QENamelist system = readNamelists.getOrDefault("SYSTEM", new QENamelist("SYSTEM"));
        Geometry read = readGeometry(system, readOptions, readCards);
        QEKPoints readKPoints = new QEKPoints();
        if (readCards.containsKey(QEKPoints.CARD_NAME)) {
            readKPoints.read(readOptions.get(QEKPoints.CARD_NAME), readCards.get(QEKPoints.CARD_NAME));
        } else {
            // A text without K_POINTS gets the gamma point.
            readKPoints.setGamma();
        }

        List<String> readOthers = new ArrayList<>();
        for (String name : readCards.keySet()) {
            // Cards not modelled are kept as text: the name, its normalised option if any, then
            // its lines with comments already stripped.
            if (!name.equals(QEKPoints.CARD_NAME) && !name.equals(QEAtomicSpecies.CARD_NAME) && !name.equals(POSITIONS) && !name.equals(LATTICE)) {
                String option = readOptions.get(name);
                readOthers.add(name + (option.isEmpty() ? "" : " " + option) + "\n" + String.join("\n", readCards.get(name)) + "\n");
            }
        }

        synchronized (this) {
            // Namelists first seen in this text are created empty and filled by the loop below;
            // known ones absent from the text copy from an empty namelist.
            for (QENamelist namelist : readNamelists.values()) {
                this.namelists.computeIfAbsent(namelist.getName(), QENamelist::new);
            }
            // Resetting to the three defaults first means a namelist read from an earlier text is
            // no longer forced into the output.
            this.presentNamelists.retainAll(Arrays.asList(NAMELISTS).subList(0, 3));
            this.presentNamelists.addAll(readNamelists.keySet());
            this.otherCards = readOthers;
        }
        for (QENamelist namelist : this.listNamelists()) {
            QENamelist readNamelist = readNamelists.getOrDefault(namelist.getName(), new QENamelist(namelist.getName()));
            if (namelist.getName().equals("SYSTEM")) {
                // the values of the structure first, as they are now (made right when the namelist is read)
                QENamelist readSystem = new QENamelist("SYSTEM");
                for (String name : new String[] { "ibrav", "nat", "ntyp" }) {
                    readSystem.setValue(namelist.getValue(name) == null ? QEValueBase.getInstance(name, 0) : namelist.getValue(name));
                }
                for (QEValue value : readNamelist.listValues()) {
                    // The name is lower-cased before the check, so "A" or "celldm(1)" from the
                    // text is dropped here; the read structure replaces it.
                    if (!Arrays.asList(GEOMETRY_VALUES).contains(value.getName().toLowerCase(Locale.ROOT))) {
                        readSystem.setValue(value);
                    }
                }
                readNamelist = readSystem;
            }
            namelist.copyValuesFrom(readNamelist);
        }
        // Committed after the namelists; setGeometry bumps the revision, then species are copied
        // from the read structure.
        this.kPoints.copyFrom(readKPoints);
        this.setGeometry(read.lattice, read.names, read.coords, read.extras, read.crystal);
        this.geometry.species.copyFrom(read.species);
    }

    private synchronized List<QENamelist> listNamelists() {
        return new ArrayList<>(this.namelists.values());
    }

    /**
     * "!" or "#" starts a comment only outside quotes; a quote of one kind inside the other kind
     * does not toggle.
     */
    private static String stripComment(String line) {
        boolean quoted1 = false;
        boolean quoted2 = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'' && !quoted2) {
                quoted1 = !quoted1;
            } else if (c == '"' && !quoted1) {
                quoted2 = !quoted2;
            } else if ((c == '!' || c == '#') && !quoted1 && !quoted2) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    // the index of the "/" ending a namelist, outside quotes, or -1
    private static int indexOfEnd(String text) {
        boolean quoted1 = false;
        boolean quoted2 = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && !quoted2) {
                quoted1 = !quoted1;
            } else if (c == '"' && !quoted1) {
                quoted2 = !quoted2;
            } else if (c == '/' && !quoted1 && !quoted2) {
                return i;
            }
        }
        return -1;
    }

    private static void parse(String text, Map<String, QENamelist> namelists, Map<String, String> options,
            Map<String, List<String>> cards) throws IOException {
        // Accepts \n, \r\n and bare \r line endings.
        String[] lines = text.split("\\r?\\n|\\r");
        List<String> cardLines = null;
        for (int i = 0; i < lines.length; i++) {
            String line = stripComment(lines[i]).trim();
            if (line.isEmpty()) {
                continue;
            }

            // The first word ends at whitespace, a brace, a parenthesis or a comma, so
            // "ATOMIC_POSITIONS{crystal}" gives ATOMIC_POSITIONS.
            String word = line.split("[\\s{(,]", 2)[0].toUpperCase(Locale.ROOT);
            if (line.startsWith("&")) {
                String name = word.substring(1);
                // A bare "&" or a namelist given twice is refused.
                if (name.isEmpty() || namelists.containsKey(name)) {
                    throw new IOException("line " + (i + 1) + ": a namelist name expected, once: " + line);
                }
                StringBuilder body = new StringBuilder(line.substring(word.length()));
                int lineNumber = i + 1;
                // Lines are appended until a "/" appears outside quotes; reaching the end or a
                // line starting with "&" first means the namelist was not closed.
                while (indexOfEnd(body.toString()) < 0) {
                    if (++i >= lines.length || stripComment(lines[i]).trim().startsWith("&")) {
                        throw new IOException("&" + name + " (line " + lineNumber + ") is not closed by /");
                    }
                    body.append("\n").append(stripComment(lines[i]));
                }
                int end = indexOfEnd(body.toString());
                // Only the rest of the line holding "/" can follow it, and it must be blank.
                if (!body.substring(end + 1).trim().isEmpty()) {
                    throw new IOException("line " + (i + 1) + ": nothing expected after / of &" + name);
                }
                namelists.put(name, parseNamelist(name, body.substring(0, end)));
                // Lines after a namelist belong to no card until a card header appears, so they
                // are refused.
                cardLines = null;

            } else if (CARDS.contains(word)) {
                // A second header of the same card is refused rather than merged.
                if (cards.containsKey(word)) {
                    throw new IOException("line " + (i + 1) + ": " + word + " twice");
                }
                // The rest of the header loses brackets, "=" and commas and is lower-cased: "{
                // Angstrom }" gives "angstrom", no option gives "".
                options.put(word, line.substring(word.length()).replaceAll("[{}()=,]", " ").trim().toLowerCase(Locale.ROOT));
                cardLines = new ArrayList<>();
                cards.put(word, cardLines);

            } else if (cardLines != null) {
                // Every following line goes to the latest card until the next header or namelist.
                cardLines.add(line);

            } else {
                throw new IOException("line " + (i + 1) + ": a namelist or a card expected: " + line);
            }
        }
    }

    private static QENamelist parseNamelist(String name, String body) throws IOException {
        QENamelist namelist = new QENamelist(name);
        Matcher matcher = ASSIGNMENT.matcher(body);
        int position = 0;
        // The loop runs until only whitespace is left; region and lookingAt anchor each match at
        // position, so unmatched text cannot be skipped.
        while (position < body.length() && !body.substring(position).trim().isEmpty()) {
            matcher.region(position, body.length());
            if (!matcher.lookingAt()) {
                String rest = body.substring(position).trim();
                throw new IOException("&" + name + ": name = value expected: " + rest.split("\\n")[0]);
            }
            String literal = matcher.group(2);
            // "ecutwfc = abc" is refused here; quoted texts are taken as they are.
            if (!literal.startsWith("'") && !literal.startsWith("\"") && !UNQUOTED.matcher(literal).matches()) {
                throw new IOException("&" + name + ": " + matcher.group(1) + " = " + literal + ": a number, .true., .false. or a quoted text expected");
            }
            namelist.setValue(QEValueBase.getInstance(matcher.group(1), literal));
            position = matcher.end();
        }
        return namelist;
    }

    /**
     * Gives the default when the name is absent.
     */
    private static double getReal(QENamelist namelist, String name, double defaultValue) {
        QEValue value = namelist.getValue(name);
        return value == null ? defaultValue : value.getRealValue();
    }

    private static double[][] readLattice(QENamelist system, Map<String, String> options, Map<String, List<String>> cards,
            double[] alat) throws IOException {
        // ibrav is required even when CELL_PARAMETERS is given.
        QEValue ibrav = system.getValue("ibrav");
        if (ibrav == null) {
            throw new IOException("&SYSTEM: ibrav is missing");
        }

        // Index 0 stays unused so indexes 1 to 6 match celldm(1) to celldm(6).
        double[] celldm = new double[7];
        for (int i = 1; i <= 6; i++) {
            celldm[i] = getReal(system, "celldm(" + i + ")", 0.0);
        }
        double a = getReal(system, "A", 0.0);
        if (celldm[1] > 0.0 && a > 0.0) {
            throw new IOException("&SYSTEM: celldm and A both given");
        } else if (a > 0.0) {
            celldm[1] = a / BOHR;
            celldm[2] = getReal(system, "B", 0.0) / a;
            celldm[3] = getReal(system, "C", 0.0) / a;
            int ib = ibrav.getIntegerValue();
            // latgen reads celldm(4) as cos(bc) for ibrav 14 and as the single angle cosine
            // otherwise, so the source name depends on ibrav.
            celldm[4] = getReal(system, ib == 14 ? "cosBC" : "cosAB", 0.0);
            celldm[5] = getReal(system, "cosAC", 0.0);
            celldm[6] = getReal(system, "cosAB", 0.0);
        }
        // alat is in angstrom and stays 0 when neither celldm(1) nor A is given.
        alat[0] = celldm[1] * BOHR;

        if (ibrav.getIntegerValue() != 0) {
            if (alat[0] <= 0.0) {
                throw new IOException("&SYSTEM: celldm(1) or A is missing");
            }
            // latgen's vectors are in units of alat, scaled here to angstrom.
            double[][] lattice = Lattices.latgen(ibrav.getIntegerValue(), celldm);
            for (double[] vector : lattice) {
                for (int j = 0; j < 3; j++) {
                    vector[j] *= alat[0];
                }
            }
            return lattice;
        }

        List<String> lines = cards.get(LATTICE);
        if (lines == null || lines.size() != 3) {
            throw new IOException("ibrav = 0: CELL_PARAMETERS with 3 vectors expected");
        }
        String unit = options.get(LATTICE);
        // angstrom scales by 1, bohr by BOHR, and anything else, including no unit, by alat; alat
        // without a value or an unknown unit is refused, and no unit with alat 0 falls back to
        // bohr.
        double scale = unit.startsWith("angstrom") ? 1.0 : unit.startsWith("bohr") ? BOHR : alat[0];
        if (unit.startsWith("alat") && alat[0] <= 0.0 || !unit.isEmpty() && !unit.matches("(alat|bohr|angstrom).*")) {
            throw new IOException("CELL_PARAMETERS: unit " + unit + " without celldm(1) or A, or unknown");
        } else if (scale <= 0.0) {
            scale = BOHR;
        }
        double[][] lattice = new double[3][];
        for (int i = 0; i < 3; i++) {
            lattice[i] = readVector(lines.get(i), 0, LATTICE);
            for (int j = 0; j < 3; j++) {
                lattice[i][j] *= scale;
            }
        }
        if (alat[0] <= 0.0) {
            // Without celldm(1) or A, alat is the length of the first vector, which alat positions
            // then use.
            alat[0] = Math.sqrt(lattice[0][0] * lattice[0][0] + lattice[0][1] * lattice[0][1] + lattice[0][2] * lattice[0][2]);
        }
        return lattice;
    }

    private static double[] readVector(String line, int from, String what) throws IOException {
        // Words before from are skipped and words after the third number ignored; "1.0d0" is read
        // as 1.0e0.
        String[] words = line.trim().split("\\s+");
        if (words.length < from + 3) {
            throw new IOException(what + ": three numbers expected: " + line);
        }
        double[] vector = new double[3];
        for (int j = 0; j < 3; j++) {
            try {
                vector[j] = Double.parseDouble(words[from + j].replace('d', 'e').replace('D', 'e'));
            } catch (NumberFormatException e) {
                throw new IOException(what + ": a number expected: " + line);
            }
        }
        return vector;
    }

    private static Geometry readGeometry(QENamelist system, Map<String, String> options, Map<String, List<String>> cards)
            throws IOException {
        Geometry read = new Geometry();
        // Both cards are required, even when the other cards are well formed.
        if (!cards.containsKey(QEAtomicSpecies.CARD_NAME) || !cards.containsKey(POSITIONS)) {
            throw new IOException("ATOMIC_SPECIES and ATOMIC_POSITIONS expected");
        }
        read.species.read("", cards.get(QEAtomicSpecies.CARD_NAME));
        QEValue ntyp = system.getValue("ntyp");
        // ntyp is checked only when given.
        if (ntyp != null && ntyp.getIntegerValue() != read.species.numSpecies()) {
            throw new IOException("ntyp = " + ntyp.getIntegerValue() + " but " + read.species.numSpecies() + " species");
        }

        double[] alat = new double[1];
        read.lattice = readLattice(system, options, cards, alat);
        // The volume is in cubic angstrom; below 1e-6 the lattice is refused.
        if (Math.abs(Lattices.determinant(read.lattice)) < 1.0e-6) {
            throw new IOException("the lattice has no volume");
        }

        String unit = options.get(POSITIONS);
        // Positions without a unit are read as alat.
        unit = unit.isEmpty() ? "alat" : unit;
        if (!unit.matches("alat|bohr|angstrom|crystal")) {
            throw new IOException("ATOMIC_POSITIONS: unit " + unit + " is not supported");
        }
        read.crystal = unit.equals("crystal");
        for (String line : cards.get(POSITIONS)) {
            // At most five words, so the fifth keeps the whole rest of the line, such as "0 0 1",
            // which becomes the atom's extras.
            String[] words = line.trim().split("\\s+", 5);
            if (!read.species.hasSpecies(words[0])) {
                throw new IOException("ATOMIC_POSITIONS: " + words[0] + " is not in ATOMIC_SPECIES");
            }
            double[] vector = readVector(line, 1, POSITIONS);
            // Crystal coordinates are turned into Cartesian angstrom with the read lattice; the
            // flag keeps crystal as the output unit.
            if (read.crystal) {
                vector = Lattices.toCartesian(read.lattice, vector);
            } else {
                double scale = unit.equals("alat") ? alat[0] : unit.equals("bohr") ? BOHR : 1.0;
                for (int j = 0; j < 3; j++) {
                    vector[j] *= scale;
                }
            }
            read.names.add(words[0]);
            read.coords.add(vector);
            read.extras.add(words.length > 4 ? words[4] : "");
        }
        QEValue nat = system.getValue("nat");
        // nat is checked only when given; an empty card is refused either way.
        if (nat != null && nat.getIntegerValue() != read.names.size()) {
            throw new IOException("nat = " + nat.getIntegerValue() + " but " + read.names.size() + " atoms");
        } else if (read.names.isEmpty()) {
            throw new IOException("ATOMIC_POSITIONS: no atoms");
        }
        return read;
    }

    /**
     * Null extras keep the old extras only when the name list is unchanged, otherwise they are
     * blank; null crystal keeps the old flag. Lattice rows and coordinate arrays are copied, so
     * callers keep no reference into the structure.
     */
    private void setGeometry(double[][] lattice, List<String> names, List<double[]> coords, List<String> extras, Boolean crystal) {
        synchronized (this.geometry) {
            if (extras == null) {
                extras = names.equals(this.geometry.names) ? this.geometry.extras : null;
            }
            this.geometry.lattice = Lattices.copy(lattice);
            this.geometry.names = new ArrayList<>(names);
            this.geometry.coords = new ArrayList<>();
            this.geometry.extras = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                this.geometry.coords.add(coords.get(i).clone());
                this.geometry.extras.add(extras == null ? "" : extras.get(i));
            }
            if (crystal != null) {
                this.geometry.crystal = crystal;
            }
            this.geometry.revision++;
        }
    }

    // a number that changes when the structure changes
    public int getGeometryRevision() {
        synchronized (this.geometry) {
            return this.geometry.revision;
        }
    }

    /**
     * A copy, so changing it does not change the structure.
     */
    public double[][] getLattice() {
        synchronized (this.geometry) {
            return Lattices.copy(this.geometry.lattice);
        }
    }

    public int numAtoms() {
        synchronized (this.geometry) {
            return this.geometry.names.size();
        }
    }

    // the structure takes the lattice and atoms of the cell; a species is added for each new atom name, unused ones removed
    public void setCell(Cell cell) {
        if (cell == null) {
            return;
        }

        Atom[] atoms = cell.listAtoms(true);
        List<String> names = new ArrayList<>();
        List<double[]> coords = new ArrayList<>();
        for (Atom atom : atoms) {
            names.add(atom.getName());
            coords.add(new double[] { atom.getX(), atom.getY(), atom.getZ() });
        }
        this.setGeometry(cell.copyLattice(), names, coords, null, null);

        QEAtomicSpecies species = this.geometry.species;
        for (String name : new LinkedHashSet<>(names)) {
            if (!species.hasSpecies(name)) {
                species.addSpecies(name);
            }
        }
        for (int i = species.numSpecies() - 1; i >= 0; i--) {
            if (!names.contains(species.getLabel(i))) {
                species.removeSpecies(i);
            }
        }
    }

    // the lattice and atoms of the structure go into the cell (its listeners are told once)
    public void copyCellTo(Cell cell) throws ZeroVolumCellException {
        if (cell == null) {
            return;
        }

        // releaseChanges sits in finally, so it runs even when moveLattice throws
        // ZeroVolumCellException.
        cell.holdChanges();
        try {
            synchronized (this.geometry) {
                cell.moveLattice(this.geometry.lattice, 0);
                cell.removeAllAtoms();
                for (int i = 0; i < this.geometry.names.size(); i++) {
                    double[] coord = this.geometry.coords.get(i);
                    cell.addAtom(new Atom(this.geometry.names.get(i), coord[0], coord[1], coord[2]));
                }
            }
        } finally {
            cell.releaseChanges();
        }
    }

    public Cell toCell() throws ZeroVolumCellException {
        // The lattice is given to the constructor, then copyCellTo sets it again with the atoms.
        Cell cell = new Cell(this.getLattice());
        this.copyCellTo(cell);
        return cell;
    }

    // the structure (lattice, atoms and species) of the other input replaces this one
    public void copyGeometryFrom(QEInput input) {
        // Inputs sharing one Geometry already hold the same structure.
        if (input == null || input.geometry == this.geometry) {
            return;
        }

        List<String> names = null;
        List<double[]> coords = null;
        List<String> extras = null;
        double[][] lattice = null;
        boolean crystal = false;
        // A snapshot is taken under the other input's lock, then setGeometry takes this one's, so
        // both locks are never held together.
        synchronized (input.geometry) {
            lattice = input.geometry.lattice;
            names = new ArrayList<>(input.geometry.names);
            coords = new ArrayList<>(input.geometry.coords);
            extras = new ArrayList<>(input.geometry.extras);
            crystal = input.geometry.crystal;
        }
        this.setGeometry(lattice, names, coords, extras, crystal);
        this.geometry.species.copyFrom(input.geometry.species);
    }

    // the kept cards other than ATOMIC_SPECIES, CELL_PARAMETERS, ATOMIC_POSITIONS and K_POINTS, as text
    public synchronized List<String> listOtherCards() {
        return new ArrayList<>(this.otherCards);
    }

    public synchronized void setOtherCards(List<String> otherCards) {
        // Null gives an empty list; the list is copied, so later changes by the caller do not
        // reach this input.
        this.otherCards = otherCards == null ? new ArrayList<>() : new ArrayList<>(otherCards);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Called only to refresh ibrav, nat and ntyp in &SYSTEM before writing.
        this.getNamelist("SYSTEM");
        QEValue calculation = this.namelists.get("CONTROL").getValue("calculation");
        String calc = calculation == null ? "scf" : calculation.getCharacterValue();
        for (QENamelist namelist : this.listNamelists()) {
            String name = namelist.getName();
            // calculation = 'vc-relax' prints IONS and CELL even when empty, 'relax' or 'md'
            // prints IONS only, and 'scf' neither.
            boolean needed = this.presentNamelists.contains(name) || !namelist.listValues().isEmpty()
                    || name.equals("IONS") && calc.matches("(vc-)?(relax|md)") || name.equals("CELL") && calc.startsWith("vc-");
            if (needed) {
                builder.append(namelist).append("\n");
            }
        }

        builder.append(this.geometry.species).append("\n");
        synchronized (this.geometry) {
            // Always written as angstrom with ten decimals, whatever unit was read.
            builder.append(LATTICE).append(" angstrom\n");
            for (double[] vector : this.geometry.lattice) {
                builder.append(String.format(Locale.ROOT, "  %16.10f %16.10f %16.10f\n", vector[0], vector[1], vector[2]));
            }
            builder.append("\n").append(POSITIONS).append(this.geometry.crystal ? " crystal\n" : " angstrom\n");
            for (int i = 0; i < this.geometry.names.size(); i++) {
                double[] coord = this.geometry.coords.get(i);
                // Coordinates are stored as Cartesian, so crystal output converts them back to
                // fractional with the current lattice.
                if (this.geometry.crystal) {
                    coord = Lattices.toFractional(this.geometry.lattice, coord);
                }
                String extra = this.geometry.extras.get(i);
                builder.append(String.format(Locale.ROOT, "  %-4s %16.10f %16.10f %16.10f%s\n", this.geometry.names.get(i),
                        coord[0], coord[1], coord[2], extra.isEmpty() ? "" : "  " + extra));
            }
        }
        builder.append("\n").append(this.kPoints);
        // The other cards follow K_POINTS in the order they were read or set.
        for (String card : this.listOtherCards()) {
            builder.append("\n").append(card);
        }
        return builder.toString();
    }
}
