/*
 * Functional callback that takes a script text, an executable file and other transportable files,
 * and returns a boolean.
 */
package jalvazo.run.ssh;

import jalvazo.com.ssh.transport.Transportable;

@FunctionalInterface
public interface SSHScriptEditor {

    boolean editScript(String script, Transportable exeFile, Transportable[] otherFiles);
}
