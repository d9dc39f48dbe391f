/*
 * generateGeometries reads the count, the method and the shifting length from the set's project
 * settings, builds that many cells, and hands them all at once to the many-QE project, whose
 * return value becomes the result. For atomic shift, each cell is a new random displacement of the
 * sample's cell; for the other methods the trajectory is read once and frames are picked by index.
 * stop may be called from another thread, since the flag is volatile, and it is checked before
 * each cell, so a stopped run writes nothing.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.xyz.XYZGeometry;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;

// the geometries of a set for the many QE SCF: the sample's atoms shifted at random (up to the shifting length),
// or frames sampled evenly from the trajectory of the set's LAMMPS MD or NNM (Metropolis) run
public final class GeometriesGenerator {

    private RandomGeometry randomGeometry;

    private volatile boolean stopped;

    private Random random;

    public GeometriesGenerator(RandomGeometry randomGeometry) {
        if (randomGeometry == null) {
            throw new IllegalArgumentException("randomGeometry is null.");
        }

        this.randomGeometry = randomGeometry;
        this.stopped = false;
        this.random = new Random();
    }

    public void stop() {
        this.stopped = true;
    }

    // true if the geometries have been written into the set's project; progress gets (index, size) of each
    public boolean generateGeometries(BiConsumer<Integer, Integer> progress) {
        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        Project project = this.randomGeometry.getProject();
        SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
        Project sample = sampleGeometry == null ? null : sampleGeometry.getProject();
        int size = projectRandomGeometry.getTotalGeometries();
        // Nothing is written when there is no project, no sample or a count of zero or less.
        if (project == null || sample == null || size <= 0) {
            return false;
        }

        List<Cell> cells = new ArrayList<>();
        try {
            RandomGeometryMethod method = projectRandomGeometry.getMethod();
            // Frames are read only for the trajectory methods; for atomic shift, frames stays
            // null, which the loop below uses to choose shifting.
            List<Cell> frames = method == RandomGeometryMethod.ATOMIC_SHIFT ? null : this.readTrajectory(project, method);
            if (method == RandomGeometryMethod.ATOMIC_SHIFT && projectRandomGeometry.getShiftingLength() <= 0.0) {
                return false;
            } else if (method != RandomGeometryMethod.ATOMIC_SHIFT && (frames == null || frames.isEmpty())) {
                return false;
            }

            for (int i = 0; i < size; i++) {
                if (this.stopped) {
                    return false;
                }

                if (frames == null) {
                    cells.add(this.shiftAtoms(sample.getCell(), projectRandomGeometry.getShiftingLength()));
                } else {
                    // Frames are spread evenly over the trajectory at index i*n/size, computed in
                    // long so the product cannot overflow. E.g. 10 frames and 4 geometries give
                    // frames 0, 2, 5 and 7; with more geometries than frames, frames repeat.
                    cells.add(frames.get((int) ((long) i * frames.size() / size)));
                }
                if (progress != null) {
                    // The index reported is zero-based and belongs to the cell just added.
                    progress.accept(i, size);
                }
            }
        } catch (IOException | ZeroVolumCellException e) {
            // A read or cell error abandons the whole set.
            e.printStackTrace();
            return false;
        }

        return project.getMQEProject().setGeometries(cells);
    }

    // each atom moved in a random direction by a random length up to the shifting length
    private Cell shiftAtoms(Cell cell, double length) throws ZeroVolumCellException {
        Cell shifted = new Cell(cell.copyLattice());
        for (Atom atom : cell.listAtoms(true)) {
            // A vector of three Gaussians points in a direction uniform over the sphere; divided
            // by its norm it becomes a unit vector, then it is scaled by a uniform length in [0,
            // length).
            double[] dir = { this.random.nextGaussian(), this.random.nextGaussian(), this.random.nextGaussian() };
            double norm = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
            // A zero-norm vector leaves the atom in place instead of dividing by zero.
            double r = norm <= 0.0 ? 0.0 : length * this.random.nextDouble() / norm;
            shifted.addAtom(new Atom(atom.getName(), atom.getX() + r * dir[0], atom.getY() + r * dir[1], atom.getZ() + r * dir[2]));
        }
        return shifted;
    }

    // the frames of the trajectory, in the lattice of the project, atoms named as the project's atoms
    private List<Cell> readTrajectory(Project project, RandomGeometryMethod method) throws IOException, ZeroVolumCellException {
        List<File> files = new ArrayList<>();
        if (method == RandomGeometryMethod.MD_TRAJECTORY) {
            LMProject lmProject = project.getLMProject();
            LMInput input = lmProject.getInput();
            for (int i = 0; input != null && i < input.numCommands(); i++) {
                LMCommand command = input.getCommand(i);
                String[] values = command.getValues();
                // LAMMPS dump commands run "dump ID group style N file", so values[2] is the style
                // and values[4] the file name; only xyz dumps are taken, read from the LAMMPS
                // folder.
                if ("dump".equals(command.getName()) && values.length > 4 && "xyz".equals(values[2])) {
                    files.add(new File(lmProject.getDirectory(), values[4]));
                }
            }
        } else if (method == RandomGeometryMethod.METROPOLIS) {
            NNMProject nnmProject = project.getNNMProject();
            File[] movies = new File(nnmProject.getDirectory(), nnmProject.getMovieDirectoryName()).listFiles(File::isFile);
            if (movies != null) {
                // Sorted, so frames follow the order of the file paths.
                Arrays.sort(movies);
                files.addAll(Arrays.asList(movies));
            }
        }

        Atom[] atoms = project.getCell().listAtoms(true);
        List<Cell> frames = new ArrayList<>();
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                for (XYZGeometry geometry : new XYZMovieData(reader).getGeometries()) {
                    double[][] lattice = geometry.getLattice();
                    // A frame without its own lattice takes a copy of the project's lattice.
                    Cell cell = new Cell(lattice == null ? project.getCell().copyLattice() : lattice);
                    double[] coords = geometry.getCoordinates();
                    // Atoms take their names from the project's cell by position, and coordinates
                    // are x, y, z triples; atoms beyond the shorter of the two counts are dropped.
                    for (int i = 0; i < geometry.numAtoms() && i < atoms.length; i++) {
                        cell.addAtom(new Atom(atoms[i].getName(), coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]));
                    }
                    frames.add(cell);
                }
            }
        }
        return frames;
    }
}
