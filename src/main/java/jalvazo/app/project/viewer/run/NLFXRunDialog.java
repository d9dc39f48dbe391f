/*
 * The constructor loads the FXML form with the dialog as its controller, which makes initialize
 * fill the spinners and hosts. A host change goes through updateHost, which rebuilds the queue
 * list and enables or disables the spinners. Pressing OK first runs checkRunning in an event
 * filter, which can keep the dialog open with a message in the header. Once it passes, the result
 * converter calls runCalculation, which builds the RunEvent in createRunEvent for the kind of host
 * chosen. Subclasses supply the running type, MPI support, the mpirun folder and the SSH and
 * Lambda runners.
 */
package jalvazo.app.project.viewer.run;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.com.env.Environments;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.project.SubProject;
import jalvazo.run.RunningNode;
import jalvazo.run.RunningSubNode;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.ssh.SSHRunner;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.util.converter.IntegerStringConverter;

// the run dialog of a calculation kind: its job, the host (this machine, an SSH server or Lambda), the queue,
// and the MPI processes and threads on this machine. OK runs the calculation through RunAction (unless the dialog
// only asks: then its result is the RunEvent for the caller to run).
public abstract class NLFXRunDialog<P extends SubProject, V extends ViewerActions<P>> extends Dialog<RunEvent<P>>
        implements Initializable {

    private static final String LOCALHOST = SSHServerFactory.LOCALHOST;

    @FXML
    private ComboBox<String> hostCombo;

    @FXML
    private ComboBox<String> queueCombo;

    @FXML
    private Spinner<Integer> procSpinner;

    @FXML
    private Spinner<Integer> threadSpinner;

    private P project;

    private V viewerActions;

    private boolean onlyAsking;

    protected NLFXRunDialog(P project, V viewerActions) {
        this(project, viewerActions, false);
    }

    protected NLFXRunDialog(P project, V viewerActions, boolean onlyAsking) {
        super();
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.viewerActions = viewerActions;
        // Also true when there are no viewer actions or no controller, so runCalculation never
        // reaches RunAction without them.
        this.onlyAsking = onlyAsking || viewerActions == null || viewerActions.getController() == null;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);
        this.setResizable(false);
        this.setTitle("Run");
        dialogPane.setHeaderText("Run the calculation of " + project.getDirectoryPath());
        dialogPane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        Node node = null;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(NLFXRunDialog.class.getResource("NLFXRunDialog.fxml"));
            // Setting the controller before load lets FXMLLoader fill the @FXML fields and call
            // initialize.
            fxmlLoader.setController(this);
            node = fxmlLoader.load();
        } catch (Exception e) {
            node = new Label("ERROR: cannot show NLFXRunDialog.");
            dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
            e.printStackTrace();
        }
        dialogPane.setContent(node);

        Node okButton = dialogPane.lookupButton(ButtonType.OK);
        if (okButton != null) {
            // Consuming the OK action keeps the dialog open and shows the reason in the header.
            okButton.addEventFilter(ActionEvent.ACTION, event -> {
                String message = this.checkRunning();
                if (message != null) {
                    dialogPane.setHeaderText(message);
                    event.consume();
                }
            });
        }

        // Any button other than OK gives a null result.
        this.setResultConverter(buttonType -> ButtonType.OK.equals(buttonType) ? this.runCalculation() : null);
    }

    public P getProject() {
        return this.project;
    }

    protected abstract boolean isMPIAvailable();

    protected abstract boolean isLocalHostAvailable();

    protected abstract RunningType getRunningType();

    // the folder of mpirun on this machine (null: through PATH).
    protected abstract String getMPIPath();

    protected abstract SSHRunner<P> getSSHRunner(RunningType runningType, SSHServer sshServer, String queueName);

    protected abstract LambdaRunner<P> getLambdaRunner(RunningType runningType, String queueName);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both spinners range from 1 to the machine's CPU count and start at 1.
        int maxCPUs = Environments.getMaxCPUs();
        this.procSpinner.setValueFactory(new IntegerSpinnerValueFactory(1, maxCPUs, 1));
        this.threadSpinner.setValueFactory(new IntegerSpinnerValueFactory(1, maxCPUs, 1));
        IntegerStringConverter converter = new IntegerStringConverter() {
            @Override
            public Integer fromString(String text) {
                try {
                    return Integer.valueOf(text.trim());
                } catch (RuntimeException e) {
                    return 0; // an empty or non-number count is taken as 0, which the factory makes 1
                }
            }
        };
        this.procSpinner.getValueFactory().setConverter(converter);
        this.threadSpinner.getValueFactory().setConverter(converter);

        // Hosts are listed in this order: this machine (if the subclass allows it), every SSH
        // server, then Lambda when it is activated.
        if (this.isLocalHostAvailable()) {
            this.hostCombo.getItems().add(LOCALHOST);
        }
        for (SSHServer sshServer : SSHServerFactory.getInstance().getServers()) {
            this.hostCombo.getItems().add(sshServer.getName());
        }
        if (Lambda.getInstance().isActivated()) {
            this.hostCombo.getItems().add(Lambda.HOSTNAME);
        }

        // The listener is added before a value is set, so the first selection already runs
        // updateHost.
        this.hostCombo.valueProperty().addListener((o, oldValue, newValue) -> this.updateHost(newValue));
        // The parent project's remote host is chosen if it is listed, otherwise the first host.
        // With no hosts nothing is selected and updateHost never runs.
        String hostName = this.project.getParent().getRemoteHostName();
        if (hostName != null && this.hostCombo.getItems().contains(hostName)) {
            this.hostCombo.setValue(hostName);
        } else if (!this.hostCombo.getItems().isEmpty()) {
            this.hostCombo.setValue(this.hostCombo.getItems().get(0));
        }
    }

    private void updateHost(String hostName) {
        boolean local = LOCALHOST.equals(hostName);
        // Processes need this machine and MPI; threads need only this machine.
        this.procSpinner.setDisable(!local || !this.isMPIAvailable());
        this.threadSpinner.setDisable(!local);

        this.queueCombo.getItems().clear();
        // For a host other than this machine the SSH server is looked up by name. When none is
        // found and the name is Lambda's, Lambda's queues are listed instead.
        SSHServer sshServer = local ? null : SSHServerFactory.getInstance().getServer(hostName);
        if (sshServer != null) {
            for (SSHData.Queue queue : sshServer.getData().getQueues()) {
                this.queueCombo.getItems().add(queue.getName());
            }
        } else if (Lambda.HOSTNAME.equals(hostName) && Lambda.getInstance().getQueues() != null) {
            this.queueCombo.getItems().addAll(Lambda.getInstance().getQueues());
        }

        // The first queue is preselected; an empty list disables the box and leaves no queue.
        this.queueCombo.setDisable(this.queueCombo.getItems().isEmpty());
        this.queueCombo.setValue(this.queueCombo.getItems().isEmpty() ? null : this.queueCombo.getItems().get(0));
    }

    // the reason why the calculation cannot run as chosen, or null.
    private String checkRunning() {
        String hostName = this.hostCombo.getValue();
        if (hostName == null) {
            return "Select the host.";
        }

        // Every remote host, SSH or Lambda, needs a queue.
        if (!LOCALHOST.equals(hostName)) {
            return this.queueCombo.getValue() == null ? "Select the queue." : null;
        }

        // mpirun is searched for only when more than one process will run. The search uses the
        // given folder alone, or else each PATH entry split by the platform separator; on Unix
        // "/usr/bin:/opt/mpi/bin" gives two folders to try.
        if (this.procSpinner.getValue() > 1 && !this.procSpinner.isDisabled()) {
            String mpiPath = this.getMPIPath();
            String[] dirPaths = mpiPath != null ? new String[] { mpiPath }
                    : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator);
            for (String dirPath : dirPaths) {
                if (new File(dirPath, "mpirun").canExecute()) {
                    return null;
                }
            }
            return "MPI (mpirun) is not found: set its folder in the properties.";
        }

        return null;
    }

    private RunEvent<P> createRunEvent() {
        RunningType runningType = this.getRunningType();
        String hostName = this.hostCombo.getValue();
        String queueName = this.queueCombo.getValue();
        if (runningType == null || hostName == null) {
            return null;
        }

        // A run on this machine becomes a RunningNode. A disabled process spinner counts as 1
        // process, whatever it shows.
        if (LOCALHOST.equals(hostName)) {
            RunningSubNode<?> subNode = runningType.createSubNode(this.project);
            int numProcs = this.procSpinner.isDisabled() ? 1 : this.procSpinner.getValue();
            return subNode == null ? null : new RunEvent<P>(new RunningNode(subNode, runningType, numProcs, this.threadSpinner.getValue()));

        } else if (Lambda.HOSTNAME.equals(hostName)) {
            LambdaRunner<P> lambdaRunner = this.getLambdaRunner(runningType, queueName);
            return lambdaRunner == null ? null : new RunEvent<P>(lambdaRunner);
        }

        // Any other host is treated as an SSH server looked up by name.
        SSHRunner<P> sshRunner = this.getSSHRunner(runningType, SSHServerFactory.getInstance().getServer(hostName), queueName);
        return sshRunner == null ? null : new RunEvent<P>(sshRunner);
    }

    // the event of the calculation run (or only asked for), null if none.
    private RunEvent<P> runCalculation() {
        RunEvent<P> runEvent = this.createRunEvent();
        // When only asking, the event goes back to the caller without running; a null event also
        // ends here.
        if (runEvent == null || this.onlyAsking) {
            return runEvent;
        }

        // RunAction gets the controller and the preparing step of the viewer actions. A false
        // result from it becomes a null dialog result.
        RunAction<P> runAction = new RunAction<>(this.viewerActions.getController());
        runAction.setPreparingCalculation(this.viewerActions.getPreparingCalculation());
        return runAction.runCalculation(runEvent) ? runEvent : null;
    }
}
