/*
 * Builds the explorer entries for the calculating mode: one per local calculation known to the
 * running manager, then one plain entry per Lambda runner. Each local entry takes its label from
 * nameOf and samples the running state once at construction. Its label and its green or gold dot
 * therefore show the state at the moment the list was built, and showing a later state needs a new
 * listJobs call.
 */
package jalvazo.app.icon;

import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;
import jalvazo.run.lambda.LambdaRunner;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

// an entry of the explorer's calculating mode: a calculation running (or waiting) on this machine.
public class NLFXRunningIcon extends NLFXIcon {

	// the entries of the calculations on this machine and of the jobs posted through Lambda.
	public static List<TreeItem<NLFXIcon>> listJobs() {
		List<TreeItem<NLFXIcon>> items = new ArrayList<>();
		for (RunningNode runningNode : RunningManager.getInstance().getNodes()) {
			items.add(new TreeItem<NLFXIcon>(new NLFXRunningIcon(runningNode)));
		}

		// Lambda runners become plain NLFXIcon entries labelled by toString, so they draw the
		// generic file graphic rather than a status dot.
		for (LambdaRunner<?> lambdaRunner : LambdaRunner.getRunners()) {
			items.add(new TreeItem<NLFXIcon>(new NLFXIcon(lambdaRunner.toString())));
		}

		return items;
	}

	private static String nameOf(RunningNode runningNode) {
		if (runningNode == null) {
			return "";
		}

		boolean running = RunningManager.getInstance().isRunning(runningNode);
		// Gives a label such as "localhost [WAITING] <project dir> (<type>, #process: 4, #thread:
		// 2)"; a node without a project leaves the directory part empty.
		return "localhost [" + (running ? "RUNNING" : "WAITING") + "] "
				+ (runningNode.getProject() == null ? "" : runningNode.getProject().getDirectoryPath()) + " ("
				+ runningNode.getType() + ", #process: " + runningNode.getNumProcesses() + ", #thread: "
				+ runningNode.getNumThreads() + ")";
	}

	private RunningNode runningNode;

	private boolean running;

	public NLFXRunningIcon(RunningNode runningNode) {
		// The label must be computed before the null check because super has to come first; nameOf
		// returns "" for null, so construction reaches the check below and throws there.
		super(nameOf(runningNode));
		if (runningNode == null) {
			throw new IllegalArgumentException("runningNode is null.");
		}

		this.runningNode = runningNode;
		this.running = RunningManager.getInstance().isRunning(runningNode);
	}

	public RunningNode getRunningNode() {
		return this.runningNode;
	}

	@Override
	public Node getGraphic() {
		Circle circle = new Circle(6.0);
		circle.setFill(this.running ? Color.LIMEGREEN : Color.GOLD);
		circle.setStroke(Color.DIMGRAY);
		return circle;
	}
}
