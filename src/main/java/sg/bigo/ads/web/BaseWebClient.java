package sg.bigo.ads.web;

import android.webkit.WebViewClient;

// The base of the SDK's WebView clients; a request that a subclass does not serve gets
// WebViewClient's answer.
public class BaseWebClient extends WebViewClient {
}
