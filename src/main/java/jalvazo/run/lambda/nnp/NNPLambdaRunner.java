/*
 * Prepares an NNP job for Lambda from the project's input. It writes the Behler file when the
 * input bean gives one, an edited input for each step that should run, and a script that runs
 * those steps in order in one folder. The project status keeps one run-or-skip flag per step and
 * is saved before the script is written. Once the script is on disk, the pre-operations of the
 * running steps mark the job as calculating. onJobDone hands the status back to the NNP type when
 * the results return.
 */
package jalvazo.run.lambda.nnp;

import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.property.nnp.NNPProjectProperty;
import jalvazo.project.property.nnp.NNPProjectStatus;
import jalvazo.run.RunningType;
import jalvazo.run.lambda.LambdaRunner;
import jalvazo.run.nnp.NNPFXInputFactory;
import jalvazo.run.nnp.NNPInputBean;
import jalvazo.run.nnp.NNPInputEditor;
import jalvazo.run.nnp.NNPPreOperation;
import jalvazo.run.nnp.NNPRunningCondition;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// NNP training or testing through Lambda: the inputs of the steps and a script running sannp for each of them
public final class NNPLambdaRunner extends LambdaRunner<NNPProject> {

    /**
     * the job type taken from the running type; the constructor rejects a running type without
     * one, so prepareJob and onJobDone never see null here.
     */
    private NNPRunningType nnpType;

    public NNPLambdaRunner(NNPProject project, RunningType runningType, String queueName) {
        super(project, runningType, queueName);

        // only a RunningType built with an NNPRunningType gives one; e.g. new
        // RunningType(ProjectMode.NNP) holds no job type, so this yields null and the constructor
        // throws.
        this.nnpType = runningType.getNNPType();
        if (this.nnpType == null) {
            throw new IllegalArgumentException("nnpType is null.");
        }
    }

    @Override
    protected boolean prepareJob(File directory) {
        NNPInputBean inputBean = new NNPFXInputFactory(this.nnpType).getInput(this.project);
        NNPInput input = inputBean == null ? null : inputBean.getInput();
        if (input == null) {
            return false;
        }

        NNPBehler behler = inputBean.getBehler();
        if (behler != null && !this.writeFile(new File(directory, this.project.getRealBehlerFileName()), behler.toString())) {
            return false;
        }

        // one process, no GPU, in the Unix form; index i of this and of every list below stands
        // for the same step of the job type.
        List<String[]> commandList = this.nnpType.getUnixCommandList(1, false);
        List<NNPRunningCondition> conditionList = this.nnpType.getConditionList();
        List<NNPInputEditor> inputEditorList = this.nnpType.getInputEditorList(this.project);
        List<String> inpNameList = this.nnpType.getInpNameList(this.project);
        List<String> logNameList = this.nnpType.getLogNameList(this.project);
        List<String> errNameList = this.nnpType.getErrNameList(this.project);

        NNPProjectProperty projectProperty = this.project.getProperty();
        NNPProjectStatus projectStatus = projectProperty.getStatus();
        // the conditions are rebuilt, and one is added for every step, run or skipped, so index i
        // of the status matches index i of the pre-operations later.
        projectStatus.clearRunningConditions();

        List<String> commands = new ArrayList<>();
        List<String> logNames = new ArrayList<>();
        List<String> errNames = new ArrayList<>();
        for (int i = 0; i < commandList.size(); i++) {
            String[] command = commandList.get(i);
            // a step runs only if it has a command and its condition holds; e.g. Training with
            // withClassical 0 skips step 0 but still records false for it.
            boolean runningCond = command != null && command.length > 0 && conditionList.get(i).toRun(input);
            projectStatus.addRunningCondition(runningCond);
            if (!runningCond) {
                continue;
            }

            // a null edited input or a failed write stops the preparation with false, before the
            // status is saved and before any script exists.
            NNPInput editedInput = inputEditorList.get(i).editInput(input);
            String inpName = inpNameList.get(i);
            if (editedInput == null || !this.writeFile(new File(directory, inpName), editedInput.toString())) {
                return false;
            }

            // every step writes its own input name, then copies it over the project's real input
            // file name before its command, since all steps share that one name in the folder.
            commands.add("cp " + inpName + " " + this.project.getRealInpFileName() + " && " + String.join(" ", command));
            logNames.add(logNameList.get(i));
            errNames.add(errNameList.get(i));
            // old log and error files of a running step are removed, so the files found after the
            // job come from this run.
            new File(directory, logNameList.get(i)).delete();
            new File(directory, errNameList.get(i)).delete();
        }
        // saved even when no step runs, so the status then holds only false conditions.
        projectProperty.saveStatus();

        // with nothing to run there is no job, and postJob returns false.
        if (commands.isEmpty()) {
            return false;
        }

        String script = this.getScript(commands.toArray(new String[0]), logNames.toArray(new String[0]), errNames.toArray(new String[0]));
        if (!this.writeFile(new File(directory, SCRIPT_NAME), script)) {
            return false;
        }

        // pre-operations run only once the script is written, and only for steps whose recorded
        // condition is true; the bound on both lengths keeps i inside each list.
        List<NNPPreOperation> preList = this.nnpType.getPreList();
        boolean[] runningConds = projectStatus.getRunningConditions();
        for (int i = 0; i < runningConds.length && i < preList.size(); i++) {
            if (runningConds[i]) {
                preList.get(i).operate(this.project, input);
            }
        }

        return true;
    }

    // the results are back: the job is counted, and the explorer reads the logs again
    @Override
    protected void onJobDone() {
        // runs on the thread that followed the job; the type clears its calculating flag, updates
        // its count and saves the status.
        this.nnpType.setProjectStatus(this.project);
    }
}
