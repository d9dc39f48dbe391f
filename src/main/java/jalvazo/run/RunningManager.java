/*
 * Keeps one shared queue of nodes and starts them on daemon threads while the summed processes
 * times threads of the running ones fits Environments.getMaxCPUs(). addNode and removeNode change
 * the queue under the manager's lock, then call startNodes and fire the listeners outside it. Each
 * node's thread calls endNode when run returns or throws, which drops the node from both lists and
 * lets waiting nodes start.
 */
package jalvazo.run;

import jalvazo.com.env.Environments;
import jalvazo.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// the calculations on this machine: each runs in its own thread, as long as the CPUs they use are at most
// those of the machine (one always runs); the others wait. A node leaves when it ends or is removed.
public final class RunningManager {

    private static RunningManager instance = null;

    public static synchronized RunningManager getInstance() {
        if (instance == null) {
            instance = new RunningManager();
        }
        return instance;
    }

    /**
     * Every node in the order added, running or waiting; startNodes walks this order, so earlier
     * nodes start first.
     */
    private List<RunningNode> nodes;

    /**
     * The nodes whose threads were started and have not yet reached endNode.
     */
    private List<RunningNode> runningNodes;

    private List<Runnable> onNodesChanged;

    private RunningManager() {
        this.nodes = new ArrayList<>();
        this.runningNodes = new ArrayList<>();
        // Copy-on-write, so fireNodesChanged can iterate without the lock while listeners are
        // added.
        this.onNodesChanged = new CopyOnWriteArrayList<>();
    }

    public void addOnNodesChanged(Runnable onNodesChanged) {
        if (onNodesChanged != null) {
            this.onNodesChanged.add(onNodesChanged);
        }
    }

    // tells the listeners (e.g. the calculating mode of the explorer) that the jobs changed.
    public void fireNodesChanged() {
        for (Runnable onNodesChanged : this.onNodesChanged) {
            onNodesChanged.run();
        }
    }

    public void addNode(RunningNode node) {
        synchronized (this) {
            if (node == null || this.nodes.contains(node)) {
                return;
            }
            this.nodes.add(node);
        }

        this.startNodes();
        this.fireNodesChanged();
    }

    // stops the calculation and forgets it.
    public void removeNode(RunningNode node) {
        synchronized (this) {
            if (!this.nodes.remove(node)) {
                return;
            }
        }

        // A stopped node stays in runningNodes, and its CPUs still count, until its thread reaches
        // endNode.
        node.stop();
        this.startNodes();
        this.fireNodesChanged();
    }

    public synchronized List<RunningNode> getNodes() {
        return new ArrayList<>(this.nodes);
    }

    public synchronized boolean isRunning(RunningNode node) {
        return this.runningNodes.contains(node);
    }

    // the calculation of the project (running or waiting), or null.
    public synchronized RunningNode getNode(Project project) {
        if (project == null) {
            return null;
        }

        for (RunningNode node : this.nodes) {
            Project nodeProject = node.getProject();
            // The first match, by identity or isSameAs, wins.
            if (nodeProject == project || project.isSameAs(nodeProject)) {
                return node;
            }
        }

        return null;
    }

    private static int countCPUs(RunningNode node) {
        return node.getNumProcesses() * node.getNumThreads();
    }

    private void startNodes() {
        List<RunningNode> startedNodes = new ArrayList<>();
        synchronized (this) {
            int numCPUs = 0;
            for (RunningNode node : this.runningNodes) {
                numCPUs += countCPUs(node);
            }

            int maxCPUs = Environments.getMaxCPUs();
            for (RunningNode node : this.nodes) {
                if (this.runningNodes.contains(node)) {
                    continue;
                }
                // With 8 CPUs and a 4-CPU node running, a 2x2 node makes 8 and starts, a following
                // 1-CPU node makes 9 and stops the loop. Later, smaller nodes then wait too. With
                // nothing running, any node starts, even one of 16 CPUs.
                if (!this.runningNodes.isEmpty() && numCPUs + countCPUs(node) > maxCPUs) {
                    break;
                }
                numCPUs += countCPUs(node);
                this.runningNodes.add(node);
                startedNodes.add(node);
            }
        }

        for (RunningNode node : startedNodes) {
            Thread thread = new Thread(() -> {
                try {
                    node.run();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so a node that throws still frees its CPUs and leaves both
                    // lists.
                    this.endNode(node);
                }
            });
            // A daemon thread does not keep the JVM alive when the application exits.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void endNode(RunningNode node) {
        synchronized (this) {
            this.runningNodes.remove(node);
            this.nodes.remove(node);
        }

        this.startNodes();
        this.fireNodesChanged();
    }
}
