package com.lanrodex.ngtstory;

import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Requests to the game server named by the string resource game_server_url. The WebView gives the
 * user agent, so the server sees the same browser as the game page.
 */
public class GameApiClient {

    private final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Read once from resources; every request path below is appended to it.
     */
    private final String baseUrl;

    public GameApiClient(WebView webView) {
        baseUrl = webView.getContext().getString(R.string.game_server_url);
        // Copied once at construction, so a user agent changed on the WebView later is not sent.
        client.setUserAgent(webView.getSettings().getUserAgentString());
    }

    public void login(String platformId, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("platform_id", platformId);
        client.post(baseUrl + "/api/login", params, handler);
    }

    /**
     * Takes the handler first, unlike login.
     */
    public void register(JsonHttpResponseHandler handler, String platformId) {
        RequestParams params = new RequestParams();
        params.put("platform_id", platformId);
        client.post(baseUrl + "/api/register", params, handler);
    }

    public void getAssetList(JsonHttpResponseHandler handler, String version) {
        RequestParams params = new RequestParams();
        params.put("version", version);
        // GET, so the version travels as a query parameter.
        client.get(baseUrl + "/api/assets", params, handler);
    }
}
