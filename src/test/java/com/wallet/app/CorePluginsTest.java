/*
 * Robolectric tests through Host of three small plugins. AppIntegrity hashes the signing
 * certificate set by the sign driver line. KeepAlive runs KeepAliveService with its fallbacks.
 * MediaSaver.savePng decodes base64, raw or as a data URL, to a content URI and rejects missing or
 * bad data.
 */
package com.wallet.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CorePluginsTest {

    /**
     * Base64 payload; each saved file must hold exactly its decoded bytes.
     */
    private static final String PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    private final Host host = new Host();

    /**
     * Checks only the final line, where the call's resolve or reject appears.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    public void getSignatureHashesTheFirstCertificate() throws Exception {
        // With no certificate set yet, the call rejects.
        assertEquals("AppIntegrity.getSignature reject no signature", last(host.run("AppIntegrity.getSignature {}")));
        host.run("sign 0a1b");
        // SHA-256 of the bytes 0a 1b, two upper-case hex digits a byte
        assertEquals("AppIntegrity.getSignature resolve {\"sha256\":\"97AE777C54464FB76B4A9F1F850E7A8E66191B1F323C802C53CB1E4B50F8817A\"}",
            last(host.run("AppIntegrity.getSignature {}")));
    }

    @Test
    public void keepAliveRunsInTheForegroundWithDefaultsAndStops() throws Exception {
        List<String> out = host.run("KeepAlive.start {\"text\":\"Syncing\"}");
        // Only text was given, so title VER and channel Background are KeepAliveService's
        // fallbacks.
        assertEquals("service KeepAliveService started: VER | Syncing (channel Background)", out.get(0));
        assertEquals("KeepAlive.start resolve {}", out.get(1));
        assertEquals("service KeepAliveService stopped", host.run("KeepAlive.stop {}").get(0));
    }

    @Test
    public void savePngWritesTheDecodedBytesFromRawOrDataUrl() throws Exception {
        for (String data : new String[] { PNG, "data:image/png;base64," + PNG }) {
            String line = last(host.run("MediaSaver.savePng {\"data\":\"" + data + "\",\"fileName\":\"shot\"}"));
            assertTrue(line, line.startsWith("MediaSaver.savePng resolve "));
            // 27 is the length of "MediaSaver.savePng resolve ", so the rest is the JSON result
            // holding the uri.
            Uri uri = Uri.parse(new JSONObject(line.substring(27)).getString("uri"));
            try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                // Reading back through the content resolver shows that both input forms save the
                // same bytes.
                assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), in.readAllBytes());
            }
        }
    }

    @Test
    public void savePngRejectsMissingAndBadData() throws Exception {
        // NO_DATA when data is absent, BAD_DATA when it does not decode.
        assertEquals("MediaSaver.savePng reject NO_DATA", last(host.run("MediaSaver.savePng {}")));
        assertEquals("MediaSaver.savePng reject BAD_DATA", last(host.run("MediaSaver.savePng {\"data\":\"!!not base64\"}")));
        // a data URL with nothing after the comma decodes to zero bytes
        assertEquals("MediaSaver.savePng reject BAD_DATA", last(host.run("MediaSaver.savePng {\"data\":\"data:image/png;base64,\"}")));
    }
}
