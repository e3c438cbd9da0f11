/*
 * Checks, under Robolectric, what a VpaidRequestInterceptor answers when its WebView asks to
 * intercept a URL: a built-in wrapper script, a creative script read from a file, an iframe page,
 * or null. Each test gets a fresh interceptor from setUp, built around a creative.js path in a
 * per-test temporary folder. The test sends one or more URLs through request and reads response
 * bodies as UTF-8 through body and text. One test also runs the served wrapper script in Rhino
 * against stubbed window and creative objects.
 */
package sg.bigo.ads.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpaidRequestInterceptorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File creative;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // The file is only named here, not created, so a test that writes nothing to it finds it
        // missing.
        creative = new File(folder.getRoot(), "creative.js");
        webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebViewClient(new VpaidRequestInterceptor(creative.getPath()) {
        });
        // Reading the client back from the WebView's shadow sends requests through exactly the
        // object the WebView holds.
        client = shadowOf(webView).getWebViewClient();
    }

    private WebResourceResponse request(String url) {
        return client.shouldInterceptRequest(webView, url);
    }

    private static byte[] body(WebResourceResponse response) throws IOException {
        // try-with-resources closes the response stream once it has been read to the end.
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    private static String text(WebResourceResponse response) throws IOException {
        return new String(body(response), StandardCharsets.UTF_8);
    }

    @Test
    public void wrapperScriptIsServedInAnyCaseAndWithAQuery() throws IOException {
        // An upper-case file name plus a query string, so the match has to ignore both case and
        // the query.
        WebResourceResponse response = request("https://ads.example.com/v/VPAID.JS?v=2");

        assertEquals("text/javascript", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertTrue(text(response).contains("var VPAIDWrapper = function(VPAIDCreative, VPAIDContainer, slot, videoSlot)"));
    }

    @Test
    public void wrapperScriptSendsQueuedCreativeEventsInTheOrderTheyFired() throws IOException {
        String script = text(request("https://ads.example.com/v/vpaid.js"));
        Context context = Context.enter();
        try {
            ScriptableObject scope = context.initStandardObjects();
            context.evaluateString(scope, script, "vpaid.js", 1, null);
            // The stubbed window records each assignment to location, and the stubbed creative
            // stores each subscribed callback by event name, so the script below can fire events
            // by hand.
            Object calls = context.evaluateString(scope, "var calls = [];\n" +
                    "var window = {};\n" +
                    "Object.defineProperty(window, 'location', {set: function(url) { calls.push(url); }});\n" +
                    "var listeners = {};\n" +
                    "var creative = {subscribe: function(callback, name, context) {\n" +
                    "    listeners[name] = function() { callback.call(context); };\n" +
                    "}, unsubscribe: function() {}};\n" +
                    "['handshakeVersion', 'initAd', 'startAd', 'stopAd', 'resizeAd', 'pauseAd', 'expandAd', 'collapseAd']\n" +
                    "    .forEach(function(name) { creative[name] = function() {}; });\n" +
                    "var wrapper = new VPAIDWrapper(creative, {style: {}}, {}, {});\n" +
                    "listeners.AdImpression();\n" +
                    "listeners.AdPaused();\n" +
                    "listeners.AdPlaying();\n" +
                    "wrapper.nativeCallComplete();\n" +
                    "wrapper.nativeCallComplete();\n" +
                    "calls.join(' ');", "test", 1, null);

            // Three fired events plus two nativeCallComplete calls are expected to yield exactly
            // these three URLs, in the order the events fired.
            assertEquals("vpaid://onAdImpression vpaid://onAdPaused vpaid://onAdPlaying", Context.toString(calls));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void creativeScriptIsReadFromTheFileOnEachRequest() throws IOException {
        Files.write(creative.toPath(), "var creative = 1;".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse first = request("http://ads.example.com/v/vpaid_creative.js");

        assertEquals("text/javascript", first.getMimeType());
        assertEquals("UTF-8", first.getEncoding());
        // The body is compared with the bytes read back from disk rather than with the literal, so
        // it must match the file exactly.
        assertArrayEquals(Files.readAllBytes(creative.toPath()), body(first));

        // Rewriting the file between two requests shows that its content is not cached.
        Files.write(creative.toPath(), "var creative = 2;".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(Files.readAllBytes(creative.toPath()), body(request("http://ads.example.com/v/vpaid_creative.js")));
    }

    @Test
    public void missingCreativeFileLeavesTheRequestToTheWebView() {
        // null is WebViewClient's answer for a request it does not intercept, which leaves the
        // WebView to load the URL itself.
        assertNull(request("http://ads.example.com/v/vpaid_creative.js"));
    }

    @Test
    public void iframePageLoadsTheCreativeAndHoldsTheSlot() throws IOException {
        WebResourceResponse response = request("https://ads.example.com/v/vpaid_iframe.html");

        assertEquals("text/html", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        String page = text(response);
        assertTrue(page.contains("<script src=\"vpaid_creative.js\" type=\"text/javascript\"></script>"));
        assertTrue(page.contains("<div id=\"slot\""));
    }

    @Test
    public void otherNetworkUrlGetsTheSuperclassAnswer() {
        assertNull(request("https://ads.example.com/v/other.js"));
    }

    @Test
    public void nonNetworkUrlIsNotServedEvenWhenItEndsInVpaidJs() {
        // Only the file scheme differs from a URL that does get the wrapper script, so the scheme
        // alone decides that nothing is served.
        assertNull(request("file:///android_asset/vpaid.js"));
    }
}
