/*
 * Keeps the parsed pair potential of one CSV file, reading it on demand and dropping it on reload.
 * getPotentialData parses only when nothing is cached. reload clears the cache first, so a missing
 * or unreadable file leaves null, and the next getPotentialData tries again.
 */
package jalvazo.project.property.nnp.classical;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractData;

import java.io.IOException;

// the classical potential of the project, read again from its CSV file on reload
public final class NNPProjectPotential extends ProjectAbstractData {

    private String fileName;

    private NNPPotentialData potentialData;

    protected NNPProjectPotential(String localPathBase, String remotePathBase, SSHServer sshServer, String fileName) {
        super(localPathBase, remotePathBase, sshServer);

        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null.");
        }

        this.fileName = fileName;
        this.potentialData = null;
    }

    public synchronized void reload() {
        // Clearing before the lookup means a vanished file clears old data instead of keeping it.
        this.potentialData = null;

        Filoide filoide = this.getFiloide(this.fileName);
        if (filoide == null || !filoide.isFile()) {
            return;
        }

        try {
            this.potentialData = new NNPPotentialData(filoide);
        } catch (IOException e) {
            e.printStackTrace();
            this.potentialData = null;
        }
    }

    public synchronized NNPPotentialData getPotentialData() {
        // While the file is absent the cache stays null, so every call repeats the lookup.
        if (this.potentialData == null) {
            this.reload();
        }

        return this.potentialData;
    }
}
