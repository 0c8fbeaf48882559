package eu.bratavex.dnetrolemanagement.entities;

/**
 * A registry user as the export reads it; Gson fills the fields it finds.
 */
public class User {

    private String email;

    public String getEmail() {
        return email;
    }
}
