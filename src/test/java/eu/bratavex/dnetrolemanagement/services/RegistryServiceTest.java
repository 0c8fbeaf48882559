/*
 * Checks RegistryService on the sample groups: which groups count as COUs for a prefix, and which
 * members count as a COU's managers or users.
 */
package eu.bratavex.dnetrolemanagement.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import eu.bratavex.dnetrolemanagement.StandInTest;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RegistryServiceTest extends StandInTest {

    @Autowired
    RegistryService registryService;

    private static List<String> values(JsonArray array, String field) {
        return StreamSupport.stream(array.spliterator(), false)
                .map(element -> element.getAsJsonObject().get(field).getAsString()).toList();
    }

    /**
     * getCous must run first, because it registers the group and hands out the index that
     * getUserEmailByCouId looks up; the first match is taken.
     */
    private int couId(String name) {
        JsonArray cous = registryService.getCous(name);
        return cous.get(0).getAsJsonObject().get("Id").getAsInt();
    }

    private List<String> emails(String cou, boolean admin) {
        String users = registryService.getUserEmailByCouId(couId(cou), admin);
        return values(JsonParser.parseString(users).getAsJsonArray(), "email");
    }

    @Test
    void cousAreOnlyTheGroupsWithThePrefix() {
        // The server's search matches the text anywhere in a name; getCous keeps only the names
        // that start with the prefix, in the server's order.
        assertEquals(List.of("community.egi", "community.enermaps", "community.not-a-community"),
                values(registryService.getCous("community."), "Name"));
    }

    @Test
    void managersAreTheAdminsSubgroupsMembers() {
        assertEquals(List.of("alice@example.org", "bob@example.org"), emails("community.egi", true));
        assertEquals(List.of("carol@example.org"), emails("community.egi", false));
        // An empty list covers both cases: a COU with no admins subgroup, where
        // getUserEmailByCouId returns "[]" itself, and an admins subgroup with no members.
        assertEquals(List.of(), emails("community.enermaps", true));
    }
}
