/*
 * Holds an HTTP status and its body text. statusCode is read only within its package, and a null
 * text stays null in Body.
 */
package io.presage.sdk;

public class Response {

    final int statusCode;
    private final Body body;

    Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = new Body(body);
    }

    public Body getBody() {
        return body;
    }

    public static class Body {

        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String asString() {
            return text;
        }
    }
}
