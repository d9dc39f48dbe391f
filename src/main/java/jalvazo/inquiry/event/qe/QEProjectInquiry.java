/*
 * Resolves a project from a file path and runs a subclass's Quantum ESPRESSO work on it through
 * FXThread, returning that work's text or, when there is none, the path itself. Read-only
 * inquiries prefer a project the controller already shows and only resolve its inputs. Modifying
 * inquiries have the controller show the project and switch it to Quantum ESPRESSO mode first.
 * Subclasses implement execute(QEProject), which runs inside the FXThread task with the resolved
 * QE project.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.com.fx.FXThread;
import jalvazo.inquiry.event.Inquiry;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.qe.QEProject;

import java.util.List;

public abstract class QEProjectInquiry extends Inquiry {

    private String path;
    private boolean toModifyProject;

    /**
     * The path must be non-empty; toModifyProject decides both how the project is found and
     * whether it is shown and switched.
     */
    protected QEProjectInquiry(String path, boolean toModifyProject) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path is empty.");
        }
        this.path = path;
        this.toModifyProject = toModifyProject;
    }

    @Override
    public final String execute(NLFXMainController controller) {
        if (controller == null) {
            return null;
        }

        if (!Project.isProjectFile(this.path)) {
            return null;
        }

        // read-only inquiries reuse an already shown project related to the path
        Project project = null;
        // The body runs at most once because every route through it ends in break, so the while
        // serves as a block that is skipped for modifying inquiries.
        while (!this.toModifyProject) {
            List<Project> projects = controller.getShownProjects();
            if (projects == null || projects.isEmpty()) {
                break;
            }

            // The first shown project related to the path wins; null entries are skipped.
            for (Project shownProject : projects) {
                if (shownProject == null) {
                    continue;
                }

                if (shownProject.isRelatedFile(this.path)) {
                    project = shownProject;
                    break;
                }
            }
            break;
        }

        if (project == null) {
            // Falls back to loading the project from the path when no shown project matches or
            // when the inquiry modifies.
            project = Project.getInstance(this.path);
        }

        if (project == null) {
            return null;
        }

        // Copied to an effectively final local so the lambda can capture it.
        Project targetProject = project;

        FXThread<String> thread = new FXThread<>(() -> {
            Project qeTargetProject = targetProject;

            if (!this.toModifyProject) {
                qeTargetProject.resolveInputs();

            } else {
                // From here on, the project used is whatever showProject returns, which may differ
                // from targetProject or be null.
                qeTargetProject = controller.showProject(targetProject);
                if (qeTargetProject != null &&
                        qeTargetProject.getMode() != ProjectMode.QuantumESPRESSO) {

                    // The design is read before setMode and set again afterwards so it carries
                    // over the mode switch; the cell is recentred either way.
                    NLFXProjectController projectController = controller.getProjectController(qeTargetProject);

                    Design design = null;
                    if (projectController != null) {
                        AtomsViewerInterface atomsViewerIf = projectController.getAtomsViewer();
                        if (atomsViewerIf != null && atomsViewerIf instanceof AtomsViewer) {
                            AtomsViewer atomsViewer = (AtomsViewer) atomsViewerIf;
                            design = atomsViewer.getDesign();
                        }
                    }

                    qeTargetProject.setMode(ProjectMode.QuantumESPRESSO);

                    if (projectController != null) {
                        AtomsViewerInterface atomsViewerIf = projectController.getAtomsViewer();
                        if (atomsViewerIf != null && atomsViewerIf instanceof AtomsViewer) {
                            AtomsViewer atomsViewer = (AtomsViewer) atomsViewerIf;
                            atomsViewer.setCellToCenter();
                            if (design != null) {
                                atomsViewer.setDesign(design);
                            }
                        }
                    }

                    // The explorer is refreshed only when the mode was actually changed.
                    controller.refreshProjectOnExplorer(qeTargetProject);
                }
            }

            QEProject qeProject = qeTargetProject == null ? null : qeTargetProject.getQEProject();
            if (qeProject == null) {
                return null;
            }

            return this.execute(qeProject);
        });

        String result = thread.getResult();
        // A null or empty result becomes the path; for example, a setter that returns null answers
        // with the path it was given.
        return (result == null || result.isEmpty()) ? this.path : result;
    }

    protected abstract String execute(QEProject qeProject);
}
