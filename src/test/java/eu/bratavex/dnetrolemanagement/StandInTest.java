/*
 * Runs one KeycloakStandIn server, loaded from the sample data, for the whole test JVM and points
 * each subclass's Spring context at its issuer and communities addresses.
 */
package eu.bratavex.dnetrolemanagement;

import java.io.IOException;
import java.io.UncheckedIOException;

import keycloak.KeycloakStandIn;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the stand-in from stubs/ with its sample data once, and points the settings at it.
 */
public abstract class StandInTest {

    protected static final KeycloakStandIn STAND_IN;

    static {
        // Static initializers cannot throw checked exceptions, hence the wrap; port 0 takes a free
        // port, which is read back through port().
        try {
            STAND_IN = KeycloakStandIn.start("stubs/sample-data.json", 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        String base = "http://localhost:" + STAND_IN.port();
        registry.add("app.registry.issuer", () -> base);
        registry.add("communities.api", () -> base + "/openaire/community/communities");
    }
}
