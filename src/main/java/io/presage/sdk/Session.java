package io.presage.sdk;

import http.Credentials;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One run of the app: every request carries its id and is sent with its account.
 */
public class Session {

    /**
     * One random id for the life of this Session; Configuration builds one, so every request
     * shares it.
     */
    private final String id = UUID.randomUUID().toString();
    private final Credentials credentials;

    public Session(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * A new object on each call, so that callers can add their own content.
     */
    public JSONObject getPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("session_id", id);
        } catch (JSONException e) {
            // A string key with a string value doesn't fail here; wrapping spares callers the
            // checked exception.
            throw new IllegalStateException(e);
        }
        return payload;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
