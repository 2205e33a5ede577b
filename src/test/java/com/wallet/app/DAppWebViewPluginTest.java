/*
 * Robolectric tests of the DAppWebView plugin through Host, which reports the web view as lines
 * (shown with margins, URL loaded, script injected, removed) and lets a test navigate it or call
 * the page bridge. They check that open puts one web view over the activity content with a
 * provider script, that a blank URL rejects, and that navigation loads only http and https. They
 * also check that bridge calls become plugin events, and how goBack and close behave.
 */
package com.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAppWebViewPluginTest {

    private final Host host = new Host();
    /**
     * The activity's content view; its child count shows how many web views are attached.
     */
    private final ViewGroup content = host.activity.findViewById(android.R.id.content);

    private String open(String json) throws Exception {
        // Joined into one string so a single startsWith can check the order of several lines.
        return String.join("\n", host.run("DAppWebView.open " + json));
    }

    @Test
    public void openShowsPageWithProviderAndReplacesOldOne() throws Exception {
        String out = open("{\"url\":\"https://dapp.test/\",\"address\":\"0xAbC1\",\"chainId\":\"0x1\",\"top\":56,\"bottom\":48}");
        assertTrue(out, out.startsWith("DAppWebView.open resolve {\"opened\":true}\nwebview shown, margins top 56 bottom 48"
            + "\nwebview loaded https://dapp.test/\nwebview script (function () {"));
        // The address is lower-cased in the script, so 0xAbC1 becomes 0xabc1, while chainId passes
        // through unchanged.
        assertTrue(out.contains("var accounts = [\"0xabc1\"];\n  var chainId = \"0x1\";"));

        out = open("{\"url\":\"https://other.test/\"}");
        // Without address or chainId, the script gets no accounts and chainId 0x38. The old view
        // is removed rather than stacked, leaving one child.
        assertTrue(out, out.contains("webview removed") && out.contains("var accounts = [];\n  var chainId = \"0x38\";"));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void openWithoutUrlRejects() throws Exception {
        // A whitespace-only url counts as missing, and nothing is attached.
        assertEquals("DAppWebView.open reject URL_REQUIRED", open("{\"url\":\" \"}"));
        assertEquals("DAppWebView.open reject URL_REQUIRED", open("{}"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void navigationLoadsOnlyHttpAndHttps() throws Exception {
        open("{\"url\":\"https://dapp.test/\"}");
        // The httpx URL is not loaded and goes out as dappSchemeBlocked with JSON-escaped slashes;
        // the scheme check ignores case, so HTTPS loads.
        assertEquals(List.of("event DAppWebView.dappSchemeBlocked {\"url\":\"httpx:\\/\\/a.test\"}"),
            host.run("navigate httpx://a.test"));
        assertEquals("webview loaded HTTPS://a.test/", host.run("navigate HTTPS://a.test/").get(0));
        assertEquals("webview loaded http://127.0.0.1/", host.run("navigate http://127.0.0.1/").get(0));
    }

    @Test
    public void pageCallsBecomeEvents() throws Exception {
        open("{\"url\":\"https://dapp.test/\"}");
        // report becomes dappProviderReady and request becomes dappRequest, with the payload
        // unchanged.
        assertEquals(List.of("event DAppWebView.dappProviderReady {\"ok\":true,\"addr\":\"0xabc1\"}"),
            host.run("page verWalletNative.report {\"ok\":true,\"addr\":\"0xabc1\"}"));
        assertEquals(List.of("event DAppWebView.dappRequest {\"method\":\"eth_sign\"}"),
            host.run("page verWalletNative.request {\"method\":\"eth_sign\"}"));
    }

    @Test
    public void goBackOnlyAfterSecondPage() throws Exception {
        // goBack answers false with no view and with a single page; only after a second navigation
        // does it go back.
        assertEquals(List.of("DAppWebView.goBack resolve {\"wentBack\":false}"), host.run("DAppWebView.goBack {}"));
        open("{\"url\":\"https://dapp.test/\"}");
        assertEquals(List.of("DAppWebView.goBack resolve {\"wentBack\":false}"), host.run("DAppWebView.goBack {}"));
        host.run("navigate https://dapp.test/two");
        assertEquals(List.of("DAppWebView.goBack resolve {\"wentBack\":true}"), host.run("DAppWebView.goBack {}"));
    }

    @Test
    public void closeRemovesWebViewAndFrame() throws Exception {
        open("{\"url\":\"https://dapp.test/\"}");
        assertEquals(List.of("DAppWebView.close resolve {}", "webview removed"), host.run("DAppWebView.close {}"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void isSupportedAnswersDocumentStart() throws Exception {
        assertEquals(List.of("DAppWebView.isSupported resolve {\"documentStart\":false}"), host.run("DAppWebView.isSupported {}"));
    }
}
