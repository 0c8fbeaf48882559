/*
 * Holds the settings bound from the app prefix; its registry part, which tests also build by hand,
 * stays null when no app.registry key is set.
 */
package eu.bratavex.dnetrolemanagement.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The program's settings, bound from the {@code app} prefix.
 */
@Configuration
@ConfigurationProperties("app")
public class Properties {

    private Registry registry;

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }
}
