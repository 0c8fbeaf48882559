/*
 * Exercises KeycloakAdminClient against the sample server: creating, reading and deleting groups
 * and subgroups, adding and removing a membership, reusing one access token across calls, and
 * rejecting a wrong client secret with an Unauthorized error.
 */
package eu.bratavex.dnetrolemanagement.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.bratavex.dnetrolemanagement.StandInTest;
import eu.bratavex.dnetrolemanagement.configuration.Properties;
import eu.bratavex.dnetrolemanagement.configuration.Registry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.HttpClientErrorException;

@SpringBootTest
class KeycloakAdminClientTest extends StandInTest {

    @Autowired
    KeycloakAdminClient keycloak;

    @Autowired
    Properties properties;

    private List<Object> memberIds(String groupId) {
        return keycloak.getList("/groups/" + groupId + "/members").stream().map(user -> user.get("id")).toList();
    }

    @Test
    void groupsSubgroupsAndMemberships() {
        // Borrows the first member of institution.ucd as a known user id, so the test needs no
        // user of its own.
        Object userId = memberIds(keycloak.getList("/groups?search=institution.ucd").get(0).get("id").toString()).get(0);
        String groupId = keycloak.postGroup("/groups", Map.of("name", "test.client"));
        String adminsId = keycloak.postGroup("/groups/" + groupId + "/children", Map.of("name", "admins"));
        assertEquals("admins", keycloak.getOne("/groups/" + adminsId).get("name"));

        keycloak.putMembership("/users/" + userId + "/groups/" + adminsId);
        assertEquals(List.of(userId), memberIds(adminsId));
        keycloak.delete("/users/" + userId + "/groups/" + adminsId);
        assertTrue(memberIds(adminsId).isEmpty());

        keycloak.delete("/groups/" + groupId);
        // Deleting the parent also removes its admins subgroup, and getOne is expected to give
        // null, not throw, for a group that no longer exists.
        assertNull(keycloak.getOne("/groups/" + groupId));
    }

    @Test
    void callsShareOneToken() {
        int before = STAND_IN.tokensIssued();
        keycloak.getList("/groups");
        keycloak.getOne("/groups/none");
        keycloak.getList("/groups?search=funder.");
        // No new token is issued if one from an earlier test is still valid, and one if the client
        // had to fetch it; more would mean the calls do not share a token.
        assertTrue(STAND_IN.tokensIssued() - before <= 1);
    }

    @Test
    void aWrongClientSecretFails() {
        Registry wrong = new Registry();
        wrong.setIssuer(properties.getRegistry().getIssuer());
        wrong.setRealm(properties.getRegistry().getRealm());
        wrong.setClientId(properties.getRegistry().getClientId());
        wrong.setClientSecret("wrong");
        Properties settings = new Properties();
        settings.setRegistry(wrong);
        // A client built by hand has no cached token, so its first call must ask for one, and the
        // server's 401 must surface as HttpClientErrorException.Unauthorized.
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> new KeycloakAdminClient(settings).getList("/groups"));
    }
}
