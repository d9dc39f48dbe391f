/*
 * Tests SLHMC runs of a two-atom silicon cell through the run dialog: locally with its result
 * buttons, a run that fails in the DFT step, and runs over SSH and by Lambda. project() copies a
 * pseudopotential and writes a Quantum ESPRESSO input, opens it, sets NNP and SLHMC namelist
 * values and switches the project to SLHMC mode. run() sets only the host and queue before firing
 * OK, since this dialog has no job combo here. names() and points() read the result buttons and
 * charts through NNPFXRunDialogTest.buttons and restore the view after each chart. Lambda and
 * environment settings live on shared singletons and are reset in finally.
 */
package jalvazo.app.project.viewer.run.slhmc;

import static jalvazo.app.project.viewer.run.nnp.NNPFXRunDialogTest.buttons;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.nnp.NNPDataTest;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.slhmc.export.HMCFXForceFieldButton;
import jalvazo.app.project.viewer.result.slhmc.export.HMCFXTrainingDataButton;
import jalvazo.app.project.viewer.slhmc.HMCViewerActions;
import jalvazo.com.env.Environments;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.path.NMDPath;
import jalvazo.com.ssh.SSHServerEditor;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobTest;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningManager;
import jalvazo.run.lambda.LambdaRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

// SLHMC of Si2 (pw.x and the slhmc/sannp stand-ins): on this machine with its results, on an SSH server, by Lambda
public class HMCFXRunDialogTest {

    /**
     * Absolute because it is set into NMDPath, into a shell PATH export and into command
     * properties.
     */
    private static final File STUBS = new File("stubs/neuralmd").getAbsoluteFile();

    /**
     * ensemble goes into the SLHMC namelist as a quoted string, and pseudo is the file name
     * written into ATOMIC_SPECIES; only Si.pz-vbc.UPF is actually copied, so any other name refers
     * to a file that does not exist.
     */
    private static NLFXProjectController project(String name, String ensemble, String pseudo) throws Exception {
        NLFXProjectController controller = NNPDataTest.openNNP(name);
        // A directory per project name keeps tests from sharing pseudopotentials; Files.copy below
        // throws if the file is already there.
        File pseudos = new File(TestEnv.home(), "pseudo-" + name);
        pseudos.mkdirs();
        // Reads the gzipped file from the Quantum ESPRESSO examples under /usr/share/doc, so that
        // package must be installed for these tests to run.
        try (InputStream in = new GZIPInputStream(new FileInputStream("/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
            Files.copy(in, new File(pseudos, "Si.pz-vbc.UPF").toPath());
        }
        File input = new File(TestEnv.home(), name + ".in");
        // nat = 2 with two ATOMIC_POSITIONS lines gives the 2 atoms the local test expects from
        // getNumAtoms, and pseudo_dir points at the directory just filled.
        Files.writeString(input.toPath(), "&CONTROL\n  calculation = 'scf', pseudo_dir = '" + pseudos + "'\n/\n"
                + "&SYSTEM\n  ibrav = 2, celldm(1) = 10.2, nat = 2, ntyp = 1, ecutwfc = 12.0\n/\n&ELECTRONS\n/\n"
                + "ATOMIC_SPECIES\n  Si 28.086 " + pseudo + "\nATOMIC_POSITIONS crystal\n  Si 0.00 0.00 0.00\n  Si 0.26 0.25 0.25\n"
                + "K_POINTS automatic\n  2 2 2 0 0 0\n");
        return TestEnv.onFX(() -> {
            Project project = controller.getMainController().showFile(input);
            // numEpoch is set on the NNP input of the opened project before its HMC settings are
            // changed.
            project.getNNPProject().getNNPInput().getNamelist().setValue(QEValueBase.getInstance("numEpoch", 30));
            HMCProject hmc = project.getHMCProject();
            // Values are given as strings; ensemble keeps its single quotes so it is stored as a
            // string value.
            for (String[] value : new String[][] { { "fpmdSteps", "2" }, { "dftSteps", "4" }, { "trainSteps", "2" },
                    { "mdSteps", "3" }, { "ensemble", "'" + ensemble + "'" } }) {
                hmc.getInput().getNamelist().setValue(QEValueBase.getInstance(value[0], value[1]));
            }
            // After the switch to SLHMC, the controller for the project is looked up again and
            // returned in place of the one from openNNP.
            project.setMode(ProjectMode.SLHMC);
            return controller.getMainController().getProjectController(project);
        });
    }

    private static Object run(NLFXProjectController controller, String host, String queue) throws Exception {
        return TestEnv.onFX(() -> {
            HMCProject project = controller.getProject().getHMCProject();
            HMCFXRunDialog dialog = new HMCFXRunDialog(project, new HMCViewerActions(controller.getProject(), controller));
            DialogPane pane = dialog.getDialogPane();
            @SuppressWarnings("unchecked")
            ComboBox<String> hostCombo = (ComboBox<String>) pane.lookup("#hostCombo");
            hostCombo.setValue(host);
            @SuppressWarnings("unchecked")
            ComboBox<String> queueCombo = (ComboBox<String>) pane.lookup("#queueCombo");
            queueCombo.setValue(queue);
            // show() does not block, so OK can be fired in the same FX call; the non-null result
            // is what callers assert.
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        });
    }



    /**
     * Starts with a space and puts a space after every name, so " X " matches only a whole name;
     * "HMC.tot " is not found inside " HMC.tot+PV ".
     */
    private static String names(NLFXProjectController controller) {
        try {
            return TestEnv.onFX(() -> {
                StringBuilder names = new StringBuilder(" ");
                for (NLFXResultButton<?, ?> button : buttons(controller.getNode(), new ArrayList<>())) {
                    names.append(button.getTitleText()).append(((Label) button.getChildren().get(1)).getText()).append(" ");
                }
                return names.toString();
            });
        } catch (Exception e) {
            // The checked exception from onFX is rethrown unchecked so names() can be called
            // directly inside waitFor conditions.
            throw new IllegalStateException(e);
        }
    }

    private static int points(NLFXProjectController controller, String name) throws Exception {
        // Opens the chart by firing the named button's mouse-pressed handler with a null event;
        // get() throws NoSuchElementException when no button has that name.
        TestEnv.onFX(() -> buttons(controller.getNode(), new ArrayList<>()).stream()
                .filter(shown -> name.equals(shown.getTitleText() + ((Label) shown.getChildren().get(1)).getText())).findFirst().get()
                .getOnMousePressed().handle(null));
        return TestEnv.onFX(() -> {
            // Counts the first series of the first chart found, then goes back so later lookups
            // see the result buttons again.
            LineChart<?, ?> chart = (LineChart<?, ?>) ((Parent) controller.getNode()).lookup(".chart");
            int points = chart.getData().get(0).getData().size();
            controller.goBackAppMode();
            return points;
        });
    }

    @Test
    public void slhmcRunsHereAndTheResultsShow() throws Exception {
        // Local runs resolve their executables through NMDPath, which is set before the project is
        // prepared.
        NMDPath.getInstance().setPath(STUBS.getPath());
        NLFXProjectController controller = project("hmc-local", "NPT", "Si.pz-vbc.UPF");
        HMCProject project = controller.getProject().getHMCProject();
        assertNotNull(run(controller, "localhost", null));
        // The run is over when RunningManager no longer holds a node for the project.
        TestEnv.waitFor(() -> RunningManager.getInstance().getNode(controller.getProject()) == null);
        assertTrue(project.getProperty().getRuninfo().isTerminated());
        assertEquals(2, project.getProperty().getRuninfo().getNumAtoms());

        TestEnv.onFX(() -> controller.showResult());
        String all = "IN LOG FPMD.kin FPMD.pot FPMD.tot FPMD.temp HMC.kin HMC.pot HMC.tot HMC.tot+PV HMC.DFT-NNP HMC.temp "
                + "HMC.vol HMC.density Accept.ratio MAE.energy Time.step Density Movie.HMC nullforce-field nulltraining-data HMC.progress";
        // HMC.progress is the last name of the list; waiting for it comes before each name is
        // checked, and a failure message includes the whole button text.
        TestEnv.waitFor(() -> names(controller).contains(" HMC.progress "));
        for (String name : all.split(" ")) {
            assertTrue(names(controller).contains(" " + name + " "), name + " in" + names(controller));
        }
        assertFalse(names(controller).contains(" CRASH "));
        // Exact point counts are asserted here, unlike the lower bounds in the NNP test.
        assertEquals(2, points(controller, "FPMD.tot"));
        assertEquals(4, points(controller, "HMC.density"));
        assertEquals(2, points(controller, "MAE.energy"));
        assertEquals(5, project.getProperty().getMovie().getMovieData().numGeometries());

        File exported = new File(TestEnv.home(), "hmc.train.data");
        assertTrue(TestEnv.onFX(() -> ((HMCFXTrainingDataButton) buttons(controller.getNode(), new ArrayList<>()).stream()
                .filter(button -> button instanceof HMCFXTrainingDataButton).findFirst().get()).exportTo(exported)));
        assertTrue(NNPDataTest.press(ButtonType.OK, "Training data of SLHMC have been saved."));
        // String.matches needs the whole line to fit, so only lines made of "2", one space and a
        // token starting with "-" are counted; 7 are expected.
        assertEquals(7, Files.readAllLines(exported.toPath()).stream().filter(line -> line.matches("2 -\\S+")).count());

        // With the force-field file removed, the force-field button's handler shows an alert
        // saying no file exists, and it is answered with OK.
        Files.delete(new File(project.getDirectory(), "ffield.sannp").toPath());
        TestEnv.onFX(() -> buttons(controller.getNode(), new ArrayList<>()).stream().filter(button -> button instanceof HMCFXForceFieldButton)
                .findFirst().get().getOnMousePressed().handle(null));
        assertTrue(NNPDataTest.press(ButtonType.OK, "There is NOT Force-Field file of NNP."));
    }

    @Test
    public void aFailedDftStepShowsTheCrashAndTheError() throws Exception {
        NMDPath.getInstance().setPath(STUBS.getPath());
        // NVT ensemble with a pseudopotential name that was never copied, so the run fails in its
        // DFT step.
        NLFXProjectController controller = project("hmc-crash", "NVT", "Si.missing.UPF");
        // The first text has an empty dftSteps value and is refused; the second is accepted and
        // sets temperature to 500.0.
        for (String text : new String[] { "&SLHMC\n  dftSteps = \n/\n", "&SLHMC\n  dftSteps = 3, temperature = 500.0\n/\n" }) {
            TestEnv.onFX(() -> {
                controller.showInputFile();
                ((TextArea) controller.getNode().lookup(".text-area")).setText(text);
                // ifPresent means a missing Upload button makes this step do nothing rather than
                // fail.
                controller.getNode().lookupAll(".button").stream().filter(button -> "Upload".equals(((Button) button).getText()))
                        .findFirst().ifPresent(button -> ((Button) button).fire());
            });
        }
        // The refusal alert from the first upload is answered only here, after both uploads.
        assertTrue(NNPDataTest.press(ButtonType.OK, "The input is not correct."));
        assertEquals(500.0, controller.getProject().getHMCProject().getInput().getNamelist().getValue("temperature").getRealValue());
        assertNotNull(run(controller, "localhost", null));
        // The error alert names the failing command, the slhmc executable from STUBS run with
        // --calc.
        assertTrue(NNPDataTest.press(ButtonType.OK, "ERROR in the calculation: " + new File(STUBS, "slhmc").getPath() + " --calc"));
        TestEnv.waitFor(() -> RunningManager.getInstance().getNode(controller.getProject()) == null);
        TestEnv.onFX(() -> controller.showResult());
        TestEnv.waitFor(() -> names(controller).contains(" ERR "));
        for (String name : "CRASH IN LOG ERR".split(" ")) {
            assertTrue(names(controller).contains(" " + name + " "), name);
        }
        // With the DFT step failed, no HMC.pot chart is offered, while CRASH and ERR buttons are.
        assertFalse(names(controller).contains(" HMC.pot "));
        // The log shows the uploaded temperature, so the second text reached the run.
        assertTrue(Files.readString(new File(controller.getProject().getDirectory(), "log.slhmc").toPath()).contains("Temperature = 500.00 K"));

        // the tab's NNP item shows the NNP menu of the project, whose first item leads back
        for (String[] item : new String[][] { { "NNP", "NNP" }, { "Return to SLHMC", "SLHMC" } }) {
            // get() throws if no button carries the item's text; each press is followed by a check
            // of the mode's short name.
            TestEnv.onFX(() -> ((Button) controller.getNode().lookupAll(".button").stream().filter(button -> item[0].equals(((Button) button).getText()))
                    .findFirst().get()).fire());
            assertEquals(item[1], controller.getProject().getMode().getShortName());
        }
    }

    @Test
    public void slhmcRunsOnAnSSHServerAndThroughLambda() throws Exception {
        SSHJobTest.server("hmc-ssh");
        // The header puts STUBS first on PATH for the remote job and sets the variables that let
        // Open MPI's launcher run as root.
        new SSHServerEditor("hmc-ssh").edit(data -> data.getQueue("default").setHead(
                "#!/bin/sh\nexport PATH=" + STUBS.getPath() + ":$PATH OMPI_ALLOW_RUN_AS_ROOT=1 OMPI_ALLOW_RUN_AS_ROOT_CONFIRM=1\n"));
        NLFXProjectController controller = project("hmc-ssh", "NVT", "Si.pz-vbc.UPF");
        assertNotNull(run(controller, "hmc-ssh", "default"));
        SSHJob<?> job = controller.getProject().getSSHJob();
        // The SSH job's "type" property names the SLHMC run.
        assertEquals("SLHMC", job.getProperty("type"));
        TestEnv.onFX(() -> controller.showResult());
        TestEnv.waitFor(() -> !job.isCalculating());
        TestEnv.waitFor(() -> names(controller).contains(" Accept.ratio "));
        // This project uses NVT, and no HMC.density chart is shown, unlike the local NPT run where
        // it appears.
        assertFalse(names(controller).contains(" HMC.density "));
        TestEnv.waitFor(() -> controller.getProject().getHMCProject().getProperty().getRuninfo().isTerminated());
        // The movie file is waited for separately because it appears in the project directory only
        // after the run has terminated.
        TestEnv.waitFor(() -> new File(controller.getProject().getDirectory(), "movie.slhmc.xyz").isFile());

        // a second run uploads this machine's pseudopotential, not the server's own onto itself
        assertNotNull(run(controller, "hmc-ssh", "default"));
        SSHJob<?> again = controller.getProject().getSSHJob();
        TestEnv.onFX(() -> controller.showResult());
        TestEnv.waitFor(() -> !again.isCalculating());
        // The server's work directory is read as a local File here, and the pseudopotential under
        // it must be non-empty after the second run.
        assertTrue(new File(job.getServer().getData().getWorkDir(), "pseudos/Si.pz-vbc.UPF").length() > 0);

        NLFXProjectController lambda = project("hmc-lambda", "NVT", "Si.pz-vbc.UPF");
        Lambda.getInstance().setPostJobCommand(new File("stubs/lambda/lambda-post-job").getAbsolutePath());
        Lambda.getInstance().setDownloadCommand(new File("stubs/lambda/lambda-download").getAbsolutePath());
        Lambda.getInstance().setQueues("q1");
        // Both the sannp and slhmc commands are pointed at STUBS with $OPT appended, since an
        // SLHMC run by Lambda uses both.
        Environments.getProp().setProperty("command_sannp_unix", new File(STUBS, "sannp").getPath() + " $OPT");
        Environments.getProp().setProperty("command_slhmc_unix", new File(STUBS, "slhmc").getPath() + " $OPT");
        try {
            assertNotNull(run(lambda, Lambda.HOSTNAME, "q1"));
            assertTrue(NNPDataTest.press(ButtonType.OK, "Succeeded to post job by Lambda."));
            // The Lambda run is finished once no LambdaRunner is registered; results are shown
            // only after that.
            TestEnv.waitFor(() -> LambdaRunner.getRunners().isEmpty());
            TestEnv.onFX(() -> lambda.showResult());
            TestEnv.waitFor(() -> names(lambda).contains(" Movie.HMC "));
            // Reading HMC.pot also leaves the view back at the result buttons through points().
            assertEquals(4, points(lambda, "HMC.pot"));
        } finally {
            Environments.getProp().removeProperty("command_sannp_unix");
            Environments.getProp().removeProperty("command_slhmc_unix");
            Lambda.getInstance().setPostJobCommand(null);
            Lambda.getInstance().setDownloadCommand(null);
            Lambda.getInstance().setQueues((String) null);
        }
    }
}
