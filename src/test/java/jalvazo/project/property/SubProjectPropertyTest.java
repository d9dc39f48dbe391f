/*
 * Checks that SubProjectProperty writes and reads dot files as JSON: a status survives a round
 * trip, a null object writes no file, a missing file reads as null, and broken JSON throws
 * IOException.
 */
package jalvazo.project.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jalvazo.project.property.slhmc.HMCProjectStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SubProjectPropertyTest {

    @Test
    void dotFilesAreWrittenAndReadAsJSON() throws Exception {
        File directory = Files.createTempDirectory("prop").toFile();
        // The empty anonymous subclass gives an instance that has only the base behaviour.
        SubProjectProperty property = new SubProjectProperty(directory.getPath()) {
        };

        HMCProjectStatus status = new HMCProjectStatus();
        status.updateCalculationCount();
        property.writeFile(".slhmc.status", status);
        // One updateCalculationCount on a new status gives a count of 1 after the round trip.
        assertEquals(1, property.readFile(".slhmc.status", HMCProjectStatus.class).getCalculationCount());

        property.writeFile(".slhmc.runtime", null); // nothing for a null object
        assertFalse(new File(directory, ".slhmc.runtime").exists());
        assertNull(property.readFile(".slhmc.runtime", HMCProjectStatus.class));

        Files.writeString(new File(directory, ".slhmc.runinfo").toPath(), "{ broken");
        assertThrows(IOException.class, () -> property.readFile(".slhmc.runinfo", HMCProjectStatus.class));
    }
}
