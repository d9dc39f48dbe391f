/*
 * Unpacks bundled Linux executables and support folders into a hidden folder under the regular
 * projects path, and does so only on Linux. prepareLinuxBinaries creates the root folder and its
 * bin subfolder, then starts five threads and does not wait for them. One thread copies each
 * listed executable from exec.LINUX and compresses it with gzip. Each of the other four copies a
 * folder into a staging directory and packs it into a .tgz with tar. Each step skips entries that
 * an earlier run finished, so repeated launches redo only interrupted ones.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.parallel.Parallel;
import jalvazo.com.parallel.SimpleParallel;

import java.io.File;

public final class InitUtilLinuxBinaries {

    /**
     * Caps the pool used by copyBinaries at four threads; on a machine reporting two CPUs it is
     * two.
     */
    private static final int NUM_COPYING_THREADS = Math.min(4, Environments.getMaxCPUs());

    /**
     * Each row is {subfolder of exec.LINUX, executable name}; the name alone becomes the file name
     * in bin, so two rows with the same name would write the same destination file.
     */
    private static final String[][] BINARIES = new String[][] {
        { "lammps_parallel", "lammps"       },
        { "lammps_parallel", "lammps_oc20"  },
        { "lammps_parallel", "lammps_m3gnet" },
        { "lammps_parallel", "lammps_chgnet" },
        { "lammps_parallel", "lammps_gpu"   },
        { "qe_parallel",     "pw.x"         },
        { "qe_parallel",     "pp.x"         },
        { "qe_parallel",     "bands.x"      },
        { "qe_parallel",     "dos.x"        },
        { "qe_parallel",     "projwfc.x"    },
        { "qe_parallel",     "cp.x"         },
        { "qe_parallel",     "ph.x"         },
        { "qe_parallel",     "q2r.x"        },
        { "qe_parallel",     "dynmat.x"     },
        { "qe_parallel",     "matdyn.x"     },
        { "qe_parallel",     "turbo_eels.x" },
        { "qe_parallel",     "turbo_lanczos.x" },
        { "qe_parallel",     "turbo_spectrum.x" },
        { "qe_parallel",     "xspectra.x" },
        { "qe_parallel",     "gipaw.x"      },
        { "qe_parallel",     "neb.x"        },
        { "neuralmd",        "sannp"        },
        { "neuralmd",        "sannp_gpu"    },
        { "neuralmd",        "slhmc"        }
    };

    private InitUtilLinuxBinaries() {
    }

    /**
     * Returns as soon as the threads start; the copying goes on in the background, and the boolean
     * each copy method returns is dropped by its thread.
     */
    protected static void prepareLinuxBinaries() {
        if (!Environments.isLinux()) {
            return;
        }

        String projPath = Environments.getProjectsPathRegular();
        if (projPath == null || projPath.isEmpty()) {
            return;
        }

        // The folder name is fixed, so every run targets the same place and the skip checks in the
        // copy methods see what earlier runs left there.
        File rootDir = new File(projPath, ".nanobin2.9.1");
        File binDir = new File(rootDir, "bin");

        // status short-circuits: once creating rootDir fails, binDir is not attempted and no
        // thread is started.
        boolean status = true;
        try {
            if (status && !rootDir.isDirectory()) {
                status = status && rootDir.mkdirs();
            }

            if (status && !binDir.isDirectory()) {
                status = status && binDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        if (!status) {
            return;
        }

        // copy binaries
        Thread threadBin = new Thread(() -> copyBinaries(binDir, BINARIES));
        threadBin.start();

        // copy mpi
        Thread threadMPI = new Thread(() -> copyMPI(rootDir));
        threadMPI.start();

        // copy oc20
        Thread threadOC20 = new Thread(() -> copyOC20(rootDir));
        threadOC20.start();

        // copy m3gnet
        Thread threadM3GNet = new Thread(() -> copyM3GNet(rootDir));
        threadM3GNet.start();

        // copy chgnet
        Thread threadCHGNet = new Thread(() -> copyCHGNet(rootDir));
        threadCHGNet.start();
    }

    /**
     * Runs the rows through a pool of at most NUM_COPYING_THREADS, each row yielding true on
     * success; the per-row results are merged with Parallel.booleanAndRule, and a null merged
     * result is reported as false.
     */
    private static boolean copyBinaries(File binDir, String[][] binaries) {
        if (binDir == null) {
            return false;
        }

        if (binaries == null || binaries.length < 1) {
            return false;
        }

        Parallel<String[], Boolean> parallel = new SimpleParallel<>(binaries);
        parallel.setNumThreads(NUM_COPYING_THREADS);
        parallel.setSumRule(Parallel.booleanAndRule());

        // copy binaries and "gzip"
        Boolean totStatus = parallel.forEach(binary -> {
            if (binary == null || binary.length < 2) {
                return false;
            }

            String dirName = binary[0];
            if (dirName == null || dirName.isEmpty()) {
                return false;
            }

            String exeName = binary[1];
            if (exeName == null || exeName.isEmpty()) {
                return false;
            }

            // The source is resolved against the working directory; for example, row {qe_parallel,
            // pw.x} reads exec.LINUX/qe_parallel/pw.x and ends as bin/pw.x.gz.
            File srcFile = new File("exec.LINUX", dirName);
            srcFile = new File(srcFile, exeName);
            File dstFile = new File(binDir, exeName);
            File zipFile = new File(binDir, exeName + ".gz");

            try {
                if (!srcFile.isFile()) {
                    return false;
                }

                // gzip replaces a file with its .gz, so an archive with no plain copy means an
                // earlier run finished this row; a plain copy still present means an interrupted
                // run, and both files are removed before recopying.
                if ((zipFile.isFile()) && (!dstFile.isFile())) {
                    return true;
                }

                if (dstFile.isFile()) {
                    if (!FileTools.deleteAllFiles(dstFile, false)) {
                        return false;
                    }
                }

                if (zipFile.isFile()) {
                    if (!FileTools.deleteAllFiles(zipFile, false)) {
                        return false;
                    }
                }

                if (!FileTools.copyFile(srcFile, dstFile, false)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // gzip runs with binDir as its working directory so the bare file name resolves; the
            // row succeeds only if gzip exits with code zero.
            return executeCommand(new String[] {"gzip", dstFile.getName()}, binDir);
        });

        return totStatus == null ? false : totStatus.booleanValue();
    }

    /**
     * copyMPI, copyOC20, copyM3GNet and copyCHGNet differ only in source folder and archive name,
     * producing mpi.tgz, oc20driver.tgz, m3gnet.tgz and chgnet.tgz in rootDir.
     */
    private static boolean copyMPI(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        // Unlike the other three sources, which are resolved directly against the working
        // directory, this one sits inside exec.LINUX.
        File srcDir = new File("exec.LINUX", "mpi");

        return copyAndTar(rootDir, srcDir, "mpi");
    }

    private static boolean copyOC20(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        File srcDir = new File("oc20driver");

        return copyAndTar(rootDir, srcDir, "oc20driver");
    }

    private static boolean copyM3GNet(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        File srcDir = new File("m3gnet");

        return copyAndTar(rootDir, srcDir, "m3gnet");
    }

    private static boolean copyCHGNet(File rootDir) {
        if (rootDir == null) {
            return false;
        }

        File srcDir = new File("chgnet");

        return copyAndTar(rootDir, srcDir, "chgnet");
    }

    /**
     * Stages srcDir as rootDir/dstName, packs that into rootDir/dstName.tgz, then deletes the
     * staging folder; the result is tar's success unless that deletion fails.
     */
    private static boolean copyAndTar(File rootDir, File srcDir, String dstName) {
        if (rootDir == null) {
            return false;
        }

        if (srcDir == null) {
            return false;
        }

        if (dstName == null || dstName.isEmpty()) {
            return false;
        }

        File dstDir = new File(rootDir, dstName);
        File dstFile = new File(rootDir, dstName + ".tgz");

        try {
            if (!srcDir.isDirectory()) {
                return false;
            }

            // A .tgz without a staging folder means a finished earlier run; a staging folder left
            // behind means an interrupted one, so the folder and any archive are cleared and
            // rebuilt.
            if (dstFile.isFile() && !dstDir.isDirectory()) {
                return true;
            }

            if (dstDir.isDirectory()) {
                if (!FileTools.deleteAllFiles(dstDir, false)) {
                    return false;
                }
            }

            if (dstFile.isFile()) {
                if (!FileTools.deleteAllFiles(dstFile, false)) {
                    return false;
                }
            }

            if (!FileTools.copyAllFiles(srcDir, dstDir, false)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // tar runs inside rootDir with relative names, so the archive's entries start at dstName,
        // e.g. m3gnet/..., rather than at an absolute path.
        boolean status = executeCommand(new String[] {"tar", "czf", dstFile.getName(), dstDir.getName()}, rootDir);

        try {
            // The staging folder is removed whatever tar returned.
            if (!FileTools.deleteAllFiles(dstDir, false)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return status;
    }

    /**
     * Blocks the calling thread until the process ends and returns true only on exit code zero; a
     * null directory leaves the child in the current working directory, and any exception from
     * starting or waiting yields false.
     */
    private static boolean executeCommand(String[] command, File directory) {
        if (command == null || command.length < 1) {
            return false;
        }

        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            if (directory != null) {
                builder.directory(directory);
            }

            Process process = builder.start();

            int endCode = process.waitFor();
            if (endCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
