package http;

/**
 * The app's account, sent with each post to the ad server.
 */
public class Credentials {

    private final String account;
    private final String key;

    /**
     * Requester sends these as Basic authorization of "account:key".
     */
    public Credentials(String account, String key) {
        this.account = account;
        this.key = key;
    }

    public String getAccount() {
        return account;
    }

    public String getKey() {
        return key;
    }
}
