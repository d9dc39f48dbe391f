/*
 * Tests the inquiry server end to end. setUp starts JavaFX and the main window, starts the server
 * on a free port, saves a silicon SCF input as a project and opens one loopback connection that
 * both tests share. Every inquiry goes out as one line through ask, and every answer comes back as
 * one line. The first test reads and changes the input, checks the project tab, then runs SCF and
 * optimization jobs through runHere and asks for their results; the second sends refused and
 * malformed inquiries on the same connection.
 */
package jalvazo.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.qe.QEViewerActions;
import jalvazo.app.project.viewer.run.qe.QEFXRunDialog;
import jalvazo.com.env.Environments;
import jalvazo.project.Project;
import jalvazo.pseudo.qe.QEPseudoLibrary;
import jalvazo.run.RunningManager;
import jalvazo.run.qe.type.QERunningType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InquiryManagerTest {

    /**
     * A two-atom silicon SCF input with a 2×2×2 automatic k mesh and a 12 Ry cut-off; the first
     * test's expected answers (scf, 12.0, 28.086, Si.pz-vbc.UPF, "2 2 2 0 0 0") come from here.
     */
    private static final String SI = "&CONTROL\n  calculation = 'scf', prefix = 'si', outdir = './out/'\n/\n"
            + "&SYSTEM\n  ibrav = 2, celldm(1) = 10.2, nat = 2, ntyp = 1, ecutwfc = 12.0\n/\n&ELECTRONS\n/\n"
            + "ATOMIC_SPECIES\n  Si 28.086 Si.pz-vbc.UPF\nATOMIC_POSITIONS crystal\n  Si 0.00 0.00 0.00\n  Si 0.25 0.25 0.25\n"
            + "K_POINTS automatic\n  2 2 2 0 0 0\n";

    private static NLFXMainController main;
    private static Project project;
    private static String dir;
    private static BufferedReader reader;
    private static PrintWriter writer;

    // the main controller as the landed tests make it, the server at a free port, and Si saved as a project
    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.startFX();
        // The same compressed pseudopotential is unpacked under both names, so the later
        // QEPseudoSet to Si.vbc.UPF names a file in the pseudos folder; the library is reloaded
        // only after both copies exist.
        for (String name : new String[] { "Si.pz-vbc.UPF", "Si.vbc.UPF" }) {
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(
                    "/usr/share/doc/quantum-espresso/examples/EPW/sic/pp/Si.pz-vbc.UPF.gz"))) {
                Files.write(new File(Environments.getFilePaths().getPseudosPath(), name).toPath(), in.readAllBytes());
            }
        }
        QEPseudoLibrary.getInstance().reload();
        main = TestEnv.mainWindow(800, 600);

        int port = 0;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // inquiry server can take it, and the port is stored in the properties before the server
        // is started.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Environments.getProp().setProperty("inquiry_port", port);
        InquiryManager.getInstance().start(main);

        File file = new File(Files.createTempDirectory("pyapi").toFile(), "si.in");
        Files.writeString(file.toPath(), SI);
        project = main.showFile(file);
        assertTrue(TestEnv.onFX(() -> main.getProjectController(project).saveFile()));
        dir = project.getDirectoryPath();

        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Without an answer readLine throws SocketTimeoutException after 60 s instead of blocking
        // the test forever.
        socket.setSoTimeout(60000);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    // the answer to "name 'project folder' arguments"
    private static String ask(String name, String arguments) throws Exception {
        // The line is the inquiry name, the folder in single quotes, then the arguments; for
        // example ask("QEMassGet", "Si") sends QEMassGet '<dir>' Si.
        writer.println(name + " '" + dir + "' " + arguments);
        return reader.readLine();
    }

    @SuppressWarnings("unchecked")
    private static void runHere(QERunningType type) throws Exception {
        assertNotNull(TestEnv.onFX(() -> {
            QEFXRunDialog dialog = new QEFXRunDialog(project.getQEProject(), new QEViewerActions(project, main.getProjectController(project)));
            DialogPane pane = dialog.getDialogPane();
            ((ComboBox<QERunningType>) pane.lookup("#jobCombo")).setValue(type);
            ((ComboBox<String>) pane.lookup("#hostCombo")).setValue("localhost");
            dialog.show();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return dialog.getResult();
        }));
        // Polls every 200 ms while the running manager still holds a node for the project, at most
        // 300 times, about 60 s; after that it returns even if the job is still going.
        for (int i = 0; i < 300 && RunningManager.getInstance().getNode(project) != null; i++) {
            Thread.sleep(200);
        }
    }

    @Test
    void siProjectIsReadChangedAndItsResultsAreAnswered() throws Exception {
        // QEInput answers the path of a written input file, not its text, so the file is read
        // here.
        String text = Files.readString(Path.of(ask("QEInput", "SCF")));
        assertTrue(text.contains("calculation = 'scf'") && text.contains("ecutwfc = 12.0"), text);
        assertEquals("2 2 2 0 0 0", ask("QEKPointsGet", ""));
        assertEquals("28.086", ask("QEMassGet", "Si"));
        assertEquals("Si.pz-vbc.UPF", ask("QEPseudoGet", "Si"));
        assertEquals("12.0", ask("QENamelistGet", "scf system ecutwfc"));

        // a change answers the project path; the project's input and its tab show it
        for (String[] set : new String[][] { { "QEKPointsSet", "2 2 2 1 1 1" }, { "QEMassSet", "Si 28.0855" },
                { "QEPseudoSet", "Si Si.vbc.UPF" }, { "QENamelistSet", "SCF SYSTEM ecutwfc 10.0" } }) {
            assertEquals(dir, ask(set[0], set[1]));
        }
        assertEquals("2 2 2 1 1 1", ask("QEKPointsGet", ""));
        String input = project.getQEProject().getQEInputScf().toString();
        // Pressing the Input File button fills the tab's text area, whose text must equal the SCF
        // input's own text.
        String tab = TestEnv.onFX(() -> {
            NLFXProjectController controller = main.getProjectController(project);
            controller.getNode().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> "Input File".equals(button.getText())).findFirst().get().fire();
            return ((TextArea) controller.getNode().lookup(".text-area")).getText();
        });
        assertEquals(input, tab);
        // With (?s) the dots span lines, so the new cut-off, mass, pseudopotential and k mesh must
        // appear in this order.
        assertTrue(tab.matches("(?s).*ecutwfc = 10\\.0.*Si +28\\.0855\\S* +Si\\.vbc\\.UPF.*2 +2 +2 +1 +1 +1.*"), tab);

        // after an SCF run: its energy, no geometry (the path); after an optimization: its geometry
        runHere(QERunningType.SCF);
        String[] energy = ask("QETotalEnergy", "").split(" ");
        assertEquals("1", energy[0]);
        assertEquals(-15.8, Double.parseDouble(energy[1]), 0.3);
        assertEquals(dir, ask("QEGeometry", ""));
        runHere(QERunningType.OPTIMIZ);
        // A limit of 2 keeps a file path containing spaces whole after the leading count.
        String[] geometry = ask("QEGeometry", "").split(" ", 2);
        assertEquals("1", geometry[0]);
        String[] lines = Files.readString(Path.of(geometry[1])).split("\n");
        assertEquals("2", lines[3]);
        // Worked out: -0.5 × 10.2 bohr × 0.529177 Å per bohr ≈ -2.6988 Å.
        assertEquals(-2.6988, Double.parseDouble(lines[0].split(" ")[0]), 1.0e-4); // fcc, celldm(1) = 10.2 bohr
        assertTrue(lines[5].startsWith("Si "), lines[5]);
        String result = ask("QEResult", "");
        assertTrue(result.contains("\"scfEnergies\"") && result.contains("\"optList\"") && !result.contains("\n"), result);
    }

    @Test
    void refusedAndWrongInquiriesAreAnsweredAndTheServerGoesOn() throws Exception {
        File notes = new File(TestEnv.home(), "notes.txt");
        Files.writeString(notes.toPath(), "no project\n");
        // Sent without ask because the folder here is a plain text file, not a project; the error
        // echoes the whole inquiry line.
        writer.println("QEKPointsGet '" + notes + "'");
        assertEquals("ERROR no answer to QEKPointsGet '" + notes + "'", reader.readLine());
        assertEquals(dir, ask("QEInput", "GIPAW")); // no Pro licence: no input, as for a change
        assertEquals("ERROR unknown inquiry: QEHello", ask("QEHello", ""));
        assertTrue(ask("QEKPointsSet", "2 2 x 0 0 0").startsWith("ERROR wrong argument of QEKPointsSet"));
        assertTrue(ask("QEMassGet", "").startsWith("ERROR wrong argument of QEMassGet"));
        assertTrue(ask("QEInput", "Relax").startsWith("ERROR wrong argument of QEInput"));
        // Upper-case SCF with lower-case control is accepted, as lower-case scf and system were in
        // the other test.
        assertEquals("scf", ask("QENamelistGet", "SCF control calculation"));
    }
}
