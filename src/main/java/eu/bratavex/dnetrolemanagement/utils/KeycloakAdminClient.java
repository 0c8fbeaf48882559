/*
 * Wraps calls to the Keycloak admin REST API in a Spring component that gets and caches a
 * client-credentials access token. Each public helper builds its URL from base() plus a path from
 * the caller, and sends headers from authHeaders(). authHeaders() calls token(), so the first
 * request fetches a token and later requests refresh it only when it is near expiry. The cached
 * token and its expiry are the only mutable state, and the synchronized token() method guards
 * them. getOne turns any failure into null, while the other helpers let RestTemplate exceptions
 * reach the caller.
 */
package eu.bratavex.dnetrolemanagement.utils;

import eu.bratavex.dnetrolemanagement.configuration.Properties;
import eu.bratavex.dnetrolemanagement.configuration.Registry;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Thin HTTP client for the Keycloak Admin REST API.
 *
 * <p>All paths are appended to {@code {issuer}/admin/realms/{realm}}.</p>
 *
 * <p>Authenticates with the configured client (client credentials grant).</p>
 */
@Component
public class KeycloakAdminClient {

    private static final Logger logger = LogManager.getLogger(KeycloakAdminClient.class);

    /**
     * Supplies the issuer URL, realm, client id and client secret used to build every URL and the
     * token request.
     */
    private final Registry config;
    private final RestTemplate restTemplate = new RestTemplate();
    private String cachedToken;
    /**
     * Stays at Instant.MIN until the first token arrives; only the null check in token() keeps
     * this value from being used in date arithmetic.
     */
    private Instant tokenExpiry = Instant.MIN;

    @Autowired
    public KeycloakAdminClient(Properties properties) {
        this.config = properties.getRegistry();
    }

    // -------------------------------------------------------------------------
    // Token management
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized String token() {
        // Refreshes the token when none is cached or when it is within 30 seconds of expiry, so a
        // token with expires_in 300 is reused for about 270 seconds. The null check must come
        // first, because Instant.MIN.minusSeconds(30) would throw DateTimeException.
        if (cachedToken == null || Instant.now().isAfter(tokenExpiry.minusSeconds(30))) {
            // The token endpoint sits under /realms/{realm}, not under the admin path from base().
            String url = config.getIssuer() + "/realms/" + config.getRealm() + "/protocol/openid-connect/token";
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("grant_type", "client_credentials");
            form.add("client_id", config.getClientId());
            form.add("client_secret", config.getClientSecret());
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            ResponseEntity<Map> resp = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class);
            Map<String, Object> body = resp.getBody();
            cachedToken = (String) body.get("access_token");
            int expiresIn = (Integer) body.get("expires_in");
            // Expiry is measured from when the response is handled, which makes the cached
            // lifetime slightly shorter than the one the server reports.
            tokenExpiry = Instant.now().plusSeconds(expiresIn);
            logger.debug("KC admin token refreshed, expires in {}s", expiresIn);
        }
        return cachedToken;
    }

    private HttpHeaders authHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token());
        // The JSON content type is set for every request, including GET, PUT and DELETE calls that
        // have no body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    private String base() {
        return config.getIssuer() + "/admin/realms/" + config.getRealm();
    }

    // -------------------------------------------------------------------------
    // Generic CRUD helpers
    // -------------------------------------------------------------------------

    /** GET {@code path} → list of maps. Returns empty list if the response has no body. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getList(String path) {
        logger.debug("KC GET LIST {}", path);
        ResponseEntity<List> resp = restTemplate.exchange(
                base() + path, HttpMethod.GET, new HttpEntity<>(authHeaders()), List.class);
        // A response without a body becomes an immutable empty list instead of null.
        return resp.getBody() != null ? (List<Map<String, Object>>) resp.getBody() : List.of();
    }

    /** GET {@code path} → single map, or {@code null} if the request fails. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getOne(String path) {
        logger.debug("KC GET {}", path);
        try {
            ResponseEntity<Map> resp = restTemplate.exchange(
                    base() + path, HttpMethod.GET, new HttpEntity<>(authHeaders()), Map.class);
            return resp.getBody();
        } catch (Exception e) {
            // Any failure, such as a 404 or a network error, becomes null, so callers cannot tell
            // a missing resource from an error.
            return null;
        }
    }

    /** POST {@code path} with a JSON body; returns the created resource ID from {@code Location}. */
    public String postGroup(String path, Map<String, Object> body) {
        logger.debug("KC POST group {}", path);
        ResponseEntity<Void> resp = restTemplate.exchange(
                base() + path, HttpMethod.POST, new HttpEntity<>(body, authHeaders()), Void.class);
        if (resp.getStatusCode().is2xxSuccessful()) {
            String location = resp.getHeaders().getFirst(HttpHeaders.LOCATION);
            // Takes the text after the last slash of the Location header, so a header ending in
            // "/groups/abc" gives "abc"; without the header the id is null.
            String id = location != null ? location.substring(location.lastIndexOf('/') + 1) : null;
            logger.debug("KC POST group {} → id={}", path, id);
            return id;
        }
        // A response that is not 2xx gives null instead of an id.
        return null;
    }

    /** PUT {@code path} with no body (membership operations). */
    public void putMembership(String path) {
        logger.debug("KC PUT {}", path);
        // Errors raised by the exchange reach the caller, so the second log line runs only on
        // success.
        restTemplate.exchange(
                base() + path, HttpMethod.PUT, new HttpEntity<>(authHeaders()), Void.class);
        logger.debug("KC PUT {} → OK", path);
    }

    /** DELETE {@code path}. */
    public void delete(String path) {
        logger.debug("KC DELETE {}", path);
        // As with PUT, a failed DELETE throws and skips the OK log line.
        restTemplate.exchange(
                base() + path, HttpMethod.DELETE, new HttpEntity<>(authHeaders()), Void.class);
        logger.debug("KC DELETE {} → OK", path);
    }
}
