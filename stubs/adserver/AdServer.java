/*
 * A stand-in for the ad server, for the tests and the example only. It answers ad_sync,
 * ad_to_serve and launch from a small campaign data file (campaigns.json beside it), serves the
 * campaign files and the EULA page, and records each launch it receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {

    private final HttpServer server;
    private final JSONObject data;
    private final String baseUrl;
    private final List<JSONObject> launches = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * Serves campaigns.json on localhost at port.
     */
    public AdServer(int port) throws IOException, JSONException {
        this(port, read(AdServer.class.getResourceAsStream("campaigns.json")));
    }

    public AdServer(int port, String data) throws IOException, JSONException {
        this.data = new JSONObject(data);
        baseUrl = "http://localhost:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    reply(exchange, 400, e.getMessage());
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Each launch's payload, with the account it was sent with under "account".
     */
    public List<JSONObject> getLaunches() {
        return new ArrayList<JSONObject>(launches);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        JSONArray campaigns = data.getJSONArray("campaigns");
        if (path.startsWith("/files/")) {
            String[] parts = path.split("/");
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                if (parts.length == 4 && campaign.getString("id").equals(parts[2]) && campaign.getJSONObject("files").has(parts[3])) {
                    reply(exchange, 200, campaign.getJSONObject("files").getString(parts[3]));
                    return;
                }
            }
            reply(exchange, 404, "");
            return;
        }
        if (path.equals("/eula.html") && data.has("eula")) {
            reply(exchange, 200, data.getString("eula"));
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, "");
            return;
        }
        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
        JSONObject content = request.getJSONObject("content");
        JSONObject answer = new JSONObject();
        if (path.equals("/ad_sync")) {
            // The first ads_to_precache campaigns are offered; those the device hasn't cached go
            // under "cache".
            List<String> cached = new ArrayList<String>();
            for (int i = 0; i < content.getJSONArray("cached").length(); i++) {
                cached.add(content.getJSONArray("cached").getString(i));
            }
            JSONArray ads = new JSONArray();
            JSONObject files = new JSONObject();
            JSONArray cache = new JSONArray();
            for (int i = 0; i < Math.min(content.getInt("ads_to_precache"), campaigns.length()); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                String id = campaign.getString("id");
                ads.put(ad(campaign));
                JSONArray urls = new JSONArray();
                for (Iterator<String> names = campaign.getJSONObject("files").keys(); names.hasNext(); ) {
                    urls.put(baseUrl + "files/" + id + "/" + names.next());
                }
                files.put(id, urls);
                if (!cached.contains(id)) {
                    cache.put(id);
                }
            }
            answer.put("ad", ads).put("campaigns", files).put("cache", cache);
        } else if (path.equals("/ad_to_serve")) {
            if (campaigns.length() > 0) {
                answer.put("ad", new JSONArray().put(ad(campaigns.getJSONObject(0))));
            }
        } else if (path.equals("/launch")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String account = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
            launches.add(request.put("account", account.substring(0, account.indexOf(':'))));
            if ("eula".equals(content.optString("type")) && data.has("eula")) {
                answer.put("ad", new JSONArray().put(new JSONObject().put("id", "eula").put("url", baseUrl + "eula.html")));
            }
        } else {
            reply(exchange, 404, "");
            return;
        }
        reply(exchange, 200, answer.toString());
    }

    private JSONObject ad(JSONObject campaign) throws JSONException {
        String id = campaign.getString("id");
        return new JSONObject().put("id", campaign.getString("ad")).put("campaign_id", id)
                .put("url", baseUrl + "files/" + id + "/" + campaign.getString("page"));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
