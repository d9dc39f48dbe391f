/*
 * Opens and prepares the project tabs that a grand neural MD workflow moves through: NNP, Quantum
 * ESPRESSO, and the random-geometry modes LAMMPS, NNMetropolis, SLHMC and ManyQE. Each open path
 * pauses briefly, clears hidden registrations of a project that has no controller, hides menus for
 * this context, sets the project mode, shows the project through the main controller, and steps
 * the app mode back toward NORMAL or a result mode. The download paths first check flags on
 * NMDProjectRandomGeometry, open the tab in result mode and call downloadAllFiles. Their callback
 * returns to the grand project and starts a delayed background check, which sets a done flag and
 * saves the NMD project's properties. Open methods return the project that was actually shown, and
 * this can be a different instance from the one passed in.
 */
package jalvazo.app.grand.neuralmd;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.input.qe.QEInputEditorActions;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.app.project.viewer.result.manyqe.download.Endownloadabled;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Keeps only the required main controller and an optional NMD project. When nmdProject is null,
 * downloads neither reshow the grand project nor save any property.
 */
public final class TabsOperator {

    /**
     * Pause in milliseconds used before every tab is opened, and again in the download callback
     * before the grand project is shown.
     */
    private static final long SLEEP_BEFORE_OPENING_TAB = 150L;

    /**
     * Delay in milliseconds in the background thread before monitorDownloaded checks whether SLHMC
     * counts as calculated.
     */
    private static final long SLEEP_BEFORE_COUNTING_SLHMC = 1000L;

    /**
     * Delay in milliseconds before the same check for ManyQE; the QE delay is twice the SLHMC one.
     */
    private static final long SLEEP_BEFORE_COUNTING_QE = 2000L;

    /**
     * Attempt limit for monitorDownloaded, which retries only while the next attempt number is
     * below it. With 1 and a first call at attempt 0, jtry is 1 and 1 < 1 fails, so the check runs
     * exactly once.
     */
    private static final int NUM_TRY_COUNTING_SLHMC = 1;

    private static final int NUM_TRY_COUNTING_QE = 1;

    private NLFXMainController mainController;

    private NMDProject nmdProject;

    /**
     * Rejects a null controller because every path dereferences it. nmdProject is stored as given,
     * null included.
     */
    public TabsOperator(NLFXMainController mainController, NMDProject nmdProject) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
        this.nmdProject = nmdProject;
    }

    /**
     * Shows the project as an NNP tab and then acts on the running type: Training shows an
     * information dialog, Testing starts the calculation, and any other value, null included,
     * checks the train and test files. Returns null if the project is null or if showProject
     * returns null.
     */
    public Project openNNPTab(Project project, NNPRunningType nnpRunningType) {
        if (project == null) {
            return null;
        }

        try {
            // An interrupt only ends the pause early; it is printed and the method goes on.
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // a project without a controller may still be registered as hidden; remove it completely
        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
            }
        }

        // The menu hides apply to this project and run before it is shown. Modeler, Jupyter,
        // designer, save-as, change-calc and grand-project menus are all hidden here.
        ViewerActions.hideMenuOfModeler(project);
        ViewerActions.hideMenuOfJupyter(project);
        ViewerActions.hideMenuOfDesigner(project);
        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);

        // The mode is set before showProject, so the project is shown in NNP mode.
        if (project.getMode() != ProjectMode.NNP) {
            project.setMode(ProjectMode.NNP);
        }

        // From here on the method works on the instance that showProject returned, which can
        // differ from the argument.
        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            // The walk back is bounded. goBackAppMode is called at most once per AppMode constant,
            // so the loop ends even if NORMAL is never reached; with four constants, it takes at
            // most four steps.
            int maxAppMode = AppMode.values().length;
            for (int i = 0; i < maxAppMode; i++) {
                if (projectController.getAppMode() == AppMode.NORMAL) {
                    break;
                }

                projectController.goBackAppMode();
            }
        }

        NNPProject nnpProject = project == null ? null : project.getNNPProject();
        if (nnpProject != null) {
            // The running type is recorded on the NNP sub-project before any branch below acts on
            // it.
            nnpProject.setLatestRunningType(nnpRunningType);
        }

        if (nnpRunningType == NNPRunningType.Training) {
            // The alert opens with show, not showAndWait, so the method returns without waiting
            // for the user.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);

            alert.setHeaderText(new StringBuilder("Please set details of Neural Network Potential.")
                    .append(System.lineSeparator())
                    .append("And run training job (see the menu at left-bottom).").toString());

            alert.show();

        } else if (nnpRunningType == NNPRunningType.Testing) {
            if (projectController != null) {
                // Testing starts at once only when a controller exists; otherwise nothing runs.
                projectController.runCalculation();
            }

        } else {
            // This branch covers every running type other than Training and Testing, null
            // included.
            if (nnpProject != null) {
                this.checkTrainAndTestData(nnpProject);
            }
        }

        return project;
    }

    /**
     * Warns about missing training or testing data in the NNP project directory. A file counts as
     * present only when its name, once trimmed, is not empty, the path is a regular file and its
     * length is above zero. With no directory, both files count as absent. When both are present
     * nothing is shown. For example, if the train file exists but the test name is blank, the
     * "TESTING" message appears.
     */
    private void checkTrainAndTestData(NNPProject nnpProject) {
        if (nnpProject == null) {
            return;
        }

        File trainFile = null;
        File testFile = null;

        File directory = nnpProject.getDirectory();
        if (directory != null) {
            String trainName = nnpProject.getTrainFileName();
            // Trimming makes a name of only whitespace count as missing.
            trainName = trainName == null ? null : trainName.trim();
            if (trainName != null && !trainName.isEmpty()) {
                trainFile = new File(directory, trainName);
            }

            String testName = nnpProject.getTestFileName();
            testName = testName == null ? null : testName.trim();
            if (testName != null && !testName.isEmpty()) {
                testFile = new File(directory, testName);
            }
        }

        boolean hasTrainFile = false;
        // An exception while checking the file is printed and leaves hasTrainFile false, so the
        // file is then reported as missing.
        try {
            if (trainFile != null && trainFile.isFile() && trainFile.length() > 0) {
                hasTrainFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean hasTestFile = false;
        try {
            if (testFile != null && testFile.isFile() && testFile.length() > 0) {
                hasTestFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = null;
        // The branches run from both files missing to one file missing. The first matching case
        // sets the message and the later ones are not reached.
        if (!hasTrainFile && !hasTestFile) {
            message = "Neither TRAINING nor TESTING data have not been prepared.";

        } else if (!hasTrainFile) {
            message = "TRAINING data has not been prepared.";

        } else if (!hasTestFile) {
            message = "TESTING data has not been prepared.";
        }

        if (message != null) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);

            alert.setHeaderText(message);

            alert.show();
        }
    }

    /**
     * Shows the project as a Quantum ESPRESSO tab and leaves only the SCF menu in the input
     * editor. withModeler chooses whether the tab ends in NORMAL or with the modeler shown.
     * Returns null for a null project or when showProject returns null.
     */
    public Project openQETab(Project project, boolean withModeler) {
        if (project == null) {
            return null;
        }

        try {
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // As in the NNP path, hideProject is called until it returns false, but only when the
        // project has no controller.
        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
            }
        }

        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfRun(project);
        ViewerActions.hideMenuOfResult(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);
        QEInputEditorActions.showOnlyScfMenu(project);

        // The mode is switched before showing, so the tab opens as Quantum ESPRESSO.
        if (project.getMode() != ProjectMode.QuantumESPRESSO) {
            project.setMode(ProjectMode.QuantumESPRESSO);
        }

        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            int maxAppMode = AppMode.values().length;

            // Without the modeler, the app mode is walked back to NORMAL, bounded by the number of
            // AppMode constants.
            if (!withModeler) {
                for (int i = 0; i < maxAppMode; i++) {
                    if (projectController.getAppMode() == AppMode.NORMAL) {
                        break;
                    }

                    projectController.goBackAppMode();
                }

            } else {
                // If the app mode is already MODELER, nothing changes. Otherwise the mode steps
                // back toward NORMAL and then showModeler is called, so the modeler always opens
                // from a base mode.
                if (projectController.getAppMode() != AppMode.MODELER) {
                    for (int i = 0; i < maxAppMode; i++) {
                        if (projectController.getAppMode() == AppMode.NORMAL) {
                            break;
                        }

                        projectController.goBackAppMode();
                    }

                    projectController.showModeler();
                }
            }
        }

        return project;
    }

    /**
     * These four wrappers each fix one random-geometry mode; only ManyQE passes the geometry
     * settings on.
     */
    public Project openLammpsTab(Project project, Project refProject, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.LAMMPS, null, withResult);
    }

    public Project openMetropolisTab(Project project, Project refProject, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.NNMetropolis, null, withResult);
    }

    public Project openSlhmcTab(Project project, Project refProject, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.SLHMC, null, withResult);
    }

    public Project openManyQETab(Project project, Project refProject, NMDProjectRandomGeometry projectRandomGeometry, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.ManyQE, projectRandomGeometry, withResult);
    }

    /**
     * Opens one of the four random-geometry modes and returns null for any other mode. It may
     * first overwrite the project's cell with a reference cell, attaches the ManyQE download
     * switch, and then shows the tab, opening the result view when withResult is true.
     */
    private Project openRandomGeometryTab(Project project, Project refProject, ProjectMode projectMode, NMDProjectRandomGeometry projectRandomGeometry, boolean withResult) {
        if (project == null) {
            return null;
        }

        if (!(projectMode == ProjectMode.LAMMPS
                || projectMode == ProjectMode.NNMetropolis
                || projectMode == ProjectMode.SLHMC
                || projectMode == ProjectMode.ManyQE)) {
            return null;
        }

        // Menus, the Run menu and the mode are prepared before any cell copy or showing happens.
        this.preOpenRandomGeometryTab(project, projectMode);

        // the cell is only overwritten from the reference while no calculation is running or finished
        boolean toRefreshCell = !withResult;
        // For ManyQE, the status checked depends on how the geometry is generated: MD_TRAJECTORY
        // looks at LAMMPS and METROPOLIS looks at Metropolis. Any other method, or null settings,
        // leaves only the withResult rule. LAMMPS and NNMetropolis also use only that rule.
        if (projectMode == ProjectMode.ManyQE) {
            RandomGeometryMethod method = projectRandomGeometry == null ? null : projectRandomGeometry.getMethod();
            if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                toRefreshCell = toRefreshCell && !CalculationsStatus.lammpsIsCalculating(project);
                toRefreshCell = toRefreshCell && !CalculationsStatus.lammpsHasCalculated(project);
            } else if (method == RandomGeometryMethod.METROPOLIS) {
                toRefreshCell = toRefreshCell && !CalculationsStatus.metropolisIsCalculating(project);
                toRefreshCell = toRefreshCell && !CalculationsStatus.metropolisHasCalculated(project);
            }
        } else if (projectMode == ProjectMode.SLHMC) {
            toRefreshCell = toRefreshCell && !CalculationsStatus.slhmcIsCalculating(project);
            toRefreshCell = toRefreshCell && !CalculationsStatus.slhmcHasCalculated(project);
        }

        if (toRefreshCell) {
            Cell refCell = null;

            // The reference's sub-project of the same mode is chosen. ManyQE has no branch here,
            // so refSubProject stays null and the reference's own cell is used.
            if (refProject != null) {
                SubProject refSubProject = null;
                if (projectMode == ProjectMode.LAMMPS) {
                    refSubProject = refProject.getLMProject();
                } else if (projectMode == ProjectMode.NNMetropolis) {
                    refSubProject = refProject.getNNMProject();
                } else if (projectMode == ProjectMode.SLHMC) {
                    refSubProject = refProject.getHMCProject();
                }
                if (refSubProject != null) {
                    refCell = refSubProject.getCell();
                    // refreshSubProject runs on the reference after its cell has been read.
                    refProject.refreshSubProject(refSubProject);
                } else {
                    refCell = refProject.getCell();
                }
            }

            if (refCell != null) {
                // The copy goes into the project's existing Cell object; if the project has no
                // cell, nothing is copied.
                Cell cell = project.getCell();
                if (cell != null) {
                    refCell.copyTo(cell, true);
                }
            }
        }

        // The download switch is bound to the project before it is shown. If showProject returns
        // another instance, the switch is bound to that one too, so the returned project always
        // has it.
        if (projectMode == ProjectMode.ManyQE) {
            this.setOnEndownloadabledForManyQE(project, projectRandomGeometry);
        }

        Project shownProject = this.openRandomGeometryTab(project, withResult);
        if (shownProject == null) {
            return null;
        }

        if (projectMode == ProjectMode.ManyQE && !shownProject.isSameAs(project)) {
            this.setOnEndownloadabledForManyQE(shownProject, projectRandomGeometry);
        }

        return shownProject;
    }

    /**
     * Prepares a project before a random-geometry tab is shown: it pauses, clears hidden
     * registrations, hides menus, shows the Run menu for every mode except SLHMC, and switches the
     * mode.
     */
    private void preOpenRandomGeometryTab(Project project, ProjectMode projectMode) {
        if (project == null) {
            return;
        }

        try {
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
            }
        }

        ViewerActions.hideMenuOfModeler(project);
        ViewerActions.hideMenuOfJupyter(project);
        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);

        // SLHMC is the only mode that hides the Run menu; the other three modes show it.
        if (projectMode == ProjectMode.SLHMC) {
            ViewerActions.hideMenuOfRun(project);
        } else {
            ViewerActions.showMenuOfRun(project);
        }

        // The app mode is walked back to NORMAL only when the mode actually changes. This happens
        // before setMode, so the controller leaves the old mode's sub-modes first. A null
        // projectMode leaves the mode unchanged.
        if (projectMode != null && project.getMode() != projectMode) {
            NLFXProjectController projectController = this.mainController.getProjectController(project);
            if (projectController != null) {
                int maxAppMode = AppMode.values().length;

                for (int i = 0; i < maxAppMode; i++) {
                    AppMode appMode = projectController.getAppMode();
                    if (appMode == AppMode.NORMAL) {
                        break;
                    }

                    projectController.goBackAppMode();
                }
            }

            project.setMode(projectMode);
        }
    }

    /**
     * Shows the project and steps the app mode back until it reaches NORMAL or, when withResult is
     * true, the first result mode. It then centres the cell in the viewer. If withResult is true
     * and the mode ended at NORMAL, the result view is opened. For example, if the mode is already
     * a result mode, the loop stops at once and showResult is not called.
     */
    private Project openRandomGeometryTab(Project project, boolean withResult) {
        if (this.mainController == null) {
            return null;
        }

        if (project == null) {
            return null;
        }

        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            int maxAppMode = AppMode.values().length;
            for (int i = 0; i < maxAppMode; i++) {
                AppMode appMode = projectController.getAppMode();
                if (appMode == AppMode.NORMAL || (withResult && appMode.isResult())) {
                    break;
                }

                projectController.goBackAppMode();
            }

            AtomsViewerInterface atomsViewer = projectController.getAtomsViewer();
            // Centring happens only when the viewer is the concrete AtomsViewer; other
            // implementations of the interface are left as they are.
            if (atomsViewer instanceof AtomsViewer) {
                ((AtomsViewer) atomsViewer).setCellToCenter();
            }

            if (withResult && projectController.getAppMode() == AppMode.NORMAL) {
                projectController.showResult();
            }
        }

        return project;
    }

    /**
     * Binds the ManyQE download switch to the geometry settings. The switch starts on unless
     * downloading is inhibited. Each toggle writes the inverse back, so turning it off calls
     * setInhibitedAllQEs(true). Does nothing if either argument is null.
     */
    private void setOnEndownloadabledForManyQE(Project project, NMDProjectRandomGeometry projectRandomGeometry) {
        if (project == null || projectRandomGeometry == null) {
            return;
        }

        Endownloadabled.setDownloadable(project, !projectRandomGeometry.isInhibitedDownloadingAllQEs());

        Endownloadabled.setOnEndownloadabled(project,
                (downloadabled) -> projectRandomGeometry.setInhibitedAllQEs(!downloadabled));

        Endownloadabled.setOffMessage(project,
                "To avoid downloading the files, when gathering training/testing data.");
    }

    /**
     * LAMMPS and NNMetropolis pass null settings and skip all flag checks. SLHMC and ManyQE pass
     * their settings so already-done or not-yet-posted work is skipped.
     */
    public void downloadAtLammpsTab(Project project, Project refProject, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.LAMMPS, null, onDownloaded);
    }

    public void downloadAtMetropolisTab(Project project, Project refProject, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.NNMetropolis, null, onDownloaded);
    }

    public void downloadAtSlhmcTab(Project project, Project refProject, NMDProjectRandomGeometry projectRandomGeometry, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.SLHMC, projectRandomGeometry, onDownloaded);
    }

    public void downloadAtManyQETab(Project project, Project refProject, NMDProjectRandomGeometry projectRandomGeometry, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.ManyQE, projectRandomGeometry, onDownloaded);
    }

    /**
     * Downloads the result files of a random-geometry tab and reports success to onDownloaded.
     * Every early exit reports false, except an unsupported mode, which returns without calling
     * the callback at all.
     */
    private void downloadAtRandomGeometryTab(Project project, Project refProject, ProjectMode projectMode, NMDProjectRandomGeometry projectRandomGeometry, AllFilesDownloaded onDownloaded) {
        if (!(projectMode == ProjectMode.LAMMPS
                || projectMode == ProjectMode.NNMetropolis
                || projectMode == ProjectMode.SLHMC
                || projectMode == ProjectMode.ManyQE)) {
            return;
        }

        // A project with no remote SSH server has nothing to fetch, so false is reported at once.
        if (project == null || project.getRemoteSSHServer() == null) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }

            return;
        }

        if (projectMode == ProjectMode.ManyQE) {
            boolean generated = false;
            boolean postedQEsCalculation = false;
            boolean downloadedAllQEs = false;
            boolean inhibitedDownloadingAllQEs = false;

            if (projectRandomGeometry != null) {
                generated = projectRandomGeometry.isGenerated();
                postedQEsCalculation = projectRandomGeometry.isPostedQEsCalculation();
                downloadedAllQEs = projectRandomGeometry.isDownloadedAllQEs();
                inhibitedDownloadingAllQEs = projectRandomGeometry.isInhibitedDownloadingAllQEs();
            }

            // ManyQE goes on only when geometries are generated, the QE calculations are posted,
            // nothing has been downloaded yet and downloading is not inhibited. With null
            // settings, generated stays false, so false is reported.
            if (downloadedAllQEs || inhibitedDownloadingAllQEs
                    || !generated || !postedQEsCalculation) {
                if (onDownloaded != null) {
                    onDownloaded.onAllFilesDownloaded(false);
                }

                return;
            }

        } else if (projectMode == ProjectMode.SLHMC) {
            boolean postedSlhmcCalculation = false;
            boolean downloadedDoneSlhmc = false;

            if (projectRandomGeometry != null) {
                postedSlhmcCalculation = projectRandomGeometry.isPostedSlhmcCalculation();
                downloadedDoneSlhmc = projectRandomGeometry.isDownloadedDoneSlhmc();
            }

            // SLHMC goes on only when the calculation is posted and its finished results have not
            // yet been downloaded.
            if (downloadedDoneSlhmc || !postedSlhmcCalculation) {
                if (onDownloaded != null) {
                    onDownloaded.onAllFilesDownloaded(false);
                }

                return;
            }
        }

        // The tab is opened with withResult true, so it lands in a result mode when one is
        // reachable.
        Project shownProject = this.openRandomGeometryTab(project, refProject, projectMode, projectRandomGeometry, true);

        NLFXProjectController projectController = shownProject == null ? null : this.mainController.getProjectController(shownProject);
        if (projectController == null) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }

            return;
        }

        // Steps back until the app mode is RESULT_EXPLORER. If it never gets there, the loop stops
        // after one step per AppMode constant and downloads from whatever mode is current.
        int maxAppMode = AppMode.values().length;
        for (int i = 0; i < maxAppMode; i++) {
            AppMode appMode = projectController.getAppMode();
            if (appMode == AppMode.RESULT_EXPLORER) {
                break;
            }

            projectController.goBackAppMode();
        }

        // toOffline is passed to downloadAllFiles and is true for every mode except SLHMC.
        boolean toOffline = projectMode != ProjectMode.SLHMC;

        // The callback pauses, brings the grand project back if one is set, and starts the
        // completion check only after a successful download whose done flag is still unset. It
        // then forwards the result to the caller.
        projectController.downloadAllFiles(toOffline, (downloaded) -> {
            try {
                Thread.sleep(SLEEP_BEFORE_OPENING_TAB);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.nmdProject != null) {
                this.mainController.showGrandProject(this.nmdProject);
            }

            if (projectMode == ProjectMode.ManyQE) {
                if (downloaded && projectRandomGeometry != null && !projectRandomGeometry.isDownloadedAllQEs()) {
                    this.monitorDownloaded(shownProject, projectRandomGeometry, false, 0);
                }

            } else if (projectMode == ProjectMode.SLHMC) {
                if (downloaded && projectRandomGeometry != null && !projectRandomGeometry.isDownloadedDoneSlhmc()) {
                    this.monitorDownloaded(shownProject, projectRandomGeometry, true, 0);
                }
            }

            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(downloaded);
            }
        });

        // For SLHMC, reloadResult is queued on the JavaFX thread right after downloadAllFiles is
        // called, not from its callback.
        if (!toOffline) {
            Platform.runLater(() -> {
                projectController.reloadResult();
            });
        }
    }

    /**
     * Checks after a delay whether the downloaded SLHMC or ManyQE results count as calculated. A
     * new thread sleeps for 1 s for SLHMC or 2 s for QE, then does the check on the JavaFX thread.
     * If calculated, it sets the matching done flag and saves properties only when the flag
     * changed. Otherwise it calls itself again while the next attempt stays below the limit.
     */
    private void monitorDownloaded(Project project, NMDProjectRandomGeometry projectRandomGeometry, boolean slhmcMode, int itry) {
        if (project == null) {
            return;
        }

        if (projectRandomGeometry == null) {
            return;
        }

        // The next attempt number is computed outside the lambdas, because they can capture only
        // effectively final values.
        int jtry = itry + 1;
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(slhmcMode ? SLEEP_BEFORE_COUNTING_SLHMC : SLEEP_BEFORE_COUNTING_QE);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Status reads, flag writes and the property save all run on the JavaFX application
            // thread, not on the sleeping thread.
            Platform.runLater(() -> {
                boolean hasCalculated = slhmcMode
                        ? CalculationsStatus.slhmcHasCalculated(project)
                        : CalculationsStatus.manyqeHasCalculated(project);

                if (hasCalculated) {
                    boolean propertyChanged = false;

                    if (slhmcMode) {
                        if (!projectRandomGeometry.isDownloadedDoneSlhmc()) {
                            projectRandomGeometry.setDownloadedDoneSlhmc(true);
                            propertyChanged = true;
                        }
                    } else {
                        if (!projectRandomGeometry.isDownloadedAllQEs()) {
                            projectRandomGeometry.setDownloadedAllQEs(true);
                            propertyChanged = true;
                        }
                    }

                    // Properties are saved only when a flag actually changed from false to true,
                    // so a repeat check writes nothing.
                    if (propertyChanged && this.nmdProject != null) {
                        this.nmdProject.saveProperty();
                    }

                } else {
                    // With both limits at 1, a first call at attempt 0 gives jtry 1, so no further
                    // check is started.
                    if (jtry < (slhmcMode ? NUM_TRY_COUNTING_SLHMC : NUM_TRY_COUNTING_QE)) {
                        this.monitorDownloaded(project, projectRandomGeometry, slhmcMode, jtry);
                    }
                }
            });
        });
        thread.start();
    }
}
