/*
 * Checks that TypeManagersExport writes <type>-managers.csv in the working directory, with a
 * "<type>,email" header and then one entity-and-email row per manager, and that it fails on an
 * unwritable file or a missing type.
 */
package eu.bratavex.dnetrolemanagement.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.bratavex.dnetrolemanagement.StandInTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(args = "community")
@ActiveProfiles("export-managers")
class TypeManagersExportTest extends StandInTest {

    @Autowired
    TypeManagersExport export;

    /**
     * Runs the export for one type, reads the file back and deletes it so no file is left behind;
     * the failure test needs funder-managers.csv absent before it can create a directory by that
     * name.
     */
    private List<String> export(String type) throws IOException {
        export.run(type);
        Path file = Path.of(type + "-managers.csv");
        List<String> lines = Files.readAllLines(file);
        Files.delete(file);
        return lines;
    }

    @Test
    void communityManagersOfTheListedCommunities() throws IOException {
        assertEquals(List.of("community,email", "egi,alice@example.org", "egi,bob@example.org"), export("community"));
    }

    @Test
    void institutionManagersOfTheKnownOrganizations() throws IOException {
        assertEquals(List.of("institution,email", "ucd,erin@example.org"), export("institution"));
    }

    @Test
    void funderManagersOfTheKnownFunders() throws IOException {
        assertEquals(List.of("funder,email", "teagasc7,carol@example.org"), export("funder"));
    }

    @Test
    void runFailsWithoutTypeOrOutputFile() throws IOException {
        // A directory under the output name makes writing the file fail, which run is expected to
        // report as UncheckedIOException.
        Path blocked = Files.createDirectory(Path.of("funder-managers.csv"));
        try {
            assertThrows(UncheckedIOException.class, () -> export.run("funder"));
        } finally {
            Files.delete(blocked);
        }
        // Clearing the static TYPE leaves a run without arguments with no type.
        ReflectionTestUtils.setField(TypeManagersExport.class, "TYPE", null);
        assertThrows(IllegalArgumentException.class, () -> export.run());
    }
}
