package eu.bratavex.dnetrolemanagement;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the program; the runners of the active profile do their work at start-up.
 */
@SpringBootApplication
public class DnetRoleManagementApplication {

    public static void main(String[] args) {
        SpringApplication.run(DnetRoleManagementApplication.class, args);
    }
}
