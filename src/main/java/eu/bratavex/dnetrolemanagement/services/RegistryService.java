package eu.bratavex.dnetrolemanagement.services;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.bratavex.dnetrolemanagement.utils.KeycloakAdminClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The registry's COUs and their users, kept in Keycloak: each COU is a top-level group named
 * {@code <type>.<entity id>}, and its managers are the members of its subgroup {@code admins}.
 */
@Service
public class RegistryService {

    private final KeycloakAdminClient keycloak;

    /** Keycloak group ids; a COU's whole-number Id is its index here. */
    private final List<String> groupIds = new ArrayList<>();

    @Autowired
    public RegistryService(KeycloakAdminClient keycloak) {
        this.keycloak = keycloak;
    }

    /**
     * The COUs whose name starts with {@code name}, each as {@code {"Id": n, "Name": "..."}}.
     */
    public JsonArray getCous(String name) {
        JsonArray cous = new JsonArray();
        for (Map<String, Object> group : keycloak.getList("/groups?search=" + name)) {
            String groupName = (String) group.get("name");
            if (groupName.startsWith(name)) {
                JsonObject cou = new JsonObject();
                cou.addProperty("Id", idOf((String) group.get("id")));
                cou.addProperty("Name", groupName);
                cous.add(cou);
            }
        }
        return cous;
    }

    /**
     * The JSON array of a COU's users: its managers (the {@code admins} subgroup) when
     * {@code admin} is true, else the members of the COU group itself.
     */
    public String getUserEmailByCouId(Integer couId, boolean admin) {
        String groupId = groupIds.get(couId);
        if (admin) {
            groupId = keycloak.getList("/groups/" + groupId + "/children").stream()
                    .filter(child -> "admins".equals(child.get("name")))
                    .map(child -> (String) child.get("id"))
                    .findFirst().orElse(null);
            if (groupId == null) {
                return "[]";
            }
        }
        return new Gson().toJson(keycloak.getList("/groups/" + groupId + "/members"));
    }

    private int idOf(String groupId) {
        if (!groupIds.contains(groupId)) {
            groupIds.add(groupId);
        }
        return groupIds.indexOf(groupId);
    }
}
