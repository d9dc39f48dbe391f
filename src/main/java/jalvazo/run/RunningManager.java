package jalvazo.run;

import java.util.ArrayList;
import java.util.List;

// the calculations running on this machine.
public final class RunningManager {

    private static RunningManager instance = null;

    public static synchronized RunningManager getInstance() {
        if (instance == null) {
            instance = new RunningManager();
        }
        return instance;
    }

    private List<RunningNode> nodes;

    private RunningManager() {
        this.nodes = new ArrayList<>();
    }

    public synchronized void addNode(RunningNode node) {
        if (node != null && !this.nodes.contains(node)) {
            this.nodes.add(node);
        }
    }

    // stops the calculation and forgets it.
    public void removeNode(RunningNode node) {
        synchronized (this) {
            if (!this.nodes.remove(node)) {
                return;
            }
        }
        node.stop();
    }
}
