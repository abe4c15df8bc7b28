package io.presage.sdk;

public interface ResponseCallback {

    /**
     * statusCode is 0 when no answer came back; response is then null.
     */
    void onFailure(int statusCode, String response);

    /**
     * The body of a 2xx answer; it may be empty, but never null.
     */
    void onResponseReceived(String response);
}
