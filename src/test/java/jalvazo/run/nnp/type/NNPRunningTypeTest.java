/*
 * Checks which steps of each NNPRunningType run and what each step sets in the input, through the
 * short code built by steps; it also checks that malformed NNP inputs are refused.
 */
package jalvazo.run.nnp.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jalvazo.TestEnv;
import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.nnp.NNPProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// which steps of sannp run, and the input of each step
public class NNPRunningTypeTest {

    /**
     * Gives one word per step: + if its condition runs on the given input, else -, followed by the
     * edited trainCharge and insituTest; for example "+10" is a step that runs and trains charge
     * with no in-situ test.
     */
    private static String steps(NNPRunningType type, NNPInput input, NNPProject project, boolean withTest) {
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < type.getConditionList().size(); i++) {
            NNPInput input2 = type.getInputEditorList(project, withTest).get(i).editInput(input);
            steps.append(type.getConditionList().get(i).toRun(input) ? "+" : "-")
                    .append(input2.getNamelist().getValue("trainCharge").getIntegerValue())
                    .append(input2.getNamelist().getValue("insituTest").getIntegerValue()).append(" ");
        }
        return steps.toString().trim();
    }

    @Test
    public void stepsFollowTheInput() throws Exception {
        File xyz = new File(TestEnv.home(), "nnp-steps.xyz");
        Files.writeString(xyz.toPath(), "1\nLattice=\"3 0 0 0 3 0 0 0 3\"\nAr 0 0 0\n");
        NNPProject project = Project.getInstance(xyz).getNNPProject();
        NNPInput input = new NNPInput("&NNP\n insituTest = 1, withCharge = .true.\n withClassical = 0 /\n");

        // Without a test file insituTest is 0 in every step although the input asks for 1; only
        // the third step trains charge, since withCharge is true.
        assertEquals("-00 +00 +10", steps(NNPRunningType.Training, input, project, true));
        Files.writeString(new File(project.getDirectory(), project.getTestFileName()).toPath(), "1 -1.0\n");
        // Once the test file exists, every Training step carries insituTest 1 when withTest is
        // true.
        assertEquals("-01 +01 +11", steps(NNPRunningType.Training, input, project, true));
        assertEquals("-00 +00 +10", steps(NNPRunningType.Training, input, project, false));
        assertEquals("+01", steps(NNPRunningType.Testing, input, project, true));
        // The given input still holds insituTest 1, so editing left it untouched.
        assertEquals(1, input.getNamelist().getValue("insituTest").getIntegerValue());

        input.getNamelist().setValue(QEValueBase.getInstance("withCharge", 0));
        // With withCharge 0 the third step no longer runs.
        assertEquals("-01 +01 -11", steps(NNPRunningType.Training, input, project, true));
        // A missing equals sign and a namelist other than NNP both throw IOException.
        assertThrows(IOException.class, () -> new NNPInput("&NNP\n numEpoch 10\n/\n"));
        assertThrows(IOException.class, () -> new NNPInput("&CONTROL\n/\n"));
    }
}
