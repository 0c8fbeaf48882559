package eu.bratavex.dnetrolemanagement.configuration;

/**
 * Where the registry's Keycloak realm is and the client that signs in to it.
 */
public class Registry {

    /** Keycloak's base address, without {@code /realms/...}. */
    private String issuer;
    private String realm;
    private String clientId;
    private String clientSecret;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
