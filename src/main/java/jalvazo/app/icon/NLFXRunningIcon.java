package jalvazo.app.icon;

import jalvazo.run.RunningNode;

// an entry of the explorer's calculating mode: a calculation running on this machine.
public class NLFXRunningIcon extends NLFXIcon {

	private RunningNode runningNode;

	public NLFXRunningIcon(RunningNode runningNode) {
		super(runningNode == null || runningNode.getProject() == null ? "" : runningNode.getProject().getDirectory().getName());
		if (runningNode == null) {
			throw new IllegalArgumentException("runningNode is null.");
		}

		this.runningNode = runningNode;
	}

	public RunningNode getRunningNode() {
		return this.runningNode;
	}
}
