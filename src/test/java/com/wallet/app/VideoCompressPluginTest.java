/*
 * Tests a video-compress plugin through Host command lines: "video" makes a test clip of a given
 * byte size, at a path or in the media store, and compress calls are answered later, after waits,
 * with progress events before the answer. The tests cover three input forms, rejections, and
 * cancelling a running job.
 */
package com.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressPluginTest {

    private final Host host = new Host();
    /**
     * The clip exists only after a "video" command, so missingInputRejects sees it absent.
     */
    private final String clip = new File(host.app.getFilesDir(), "clip.mp4").getPath();

    /** Runs the line, then lets time pass until the compress call is answered; gives all printed lines. */
    private List<String> compress(String json) throws Exception {
        List<String> out = new ArrayList<>(host.run("VideoCompress.compress " + json));
        // Up to 500 rounds of "wait 20"; stops once a resolve or reject line for compress appears,
        // and returns anyway if none does.
        for (int i = 0; i < 500 && out.stream().noneMatch(l -> l.startsWith("VideoCompress.compress ")); i++) {
            out.addAll(host.run("wait 20"));
        }
        return out;
    }

    @Test
    public void compressesPathFileUriAndContentUri() throws Exception {
        host.run("video " + clip + " 300000");
        // Drops the first six characters of the printed line to keep the content URI.
        String media = host.run("video media 300000").get(0).substring(6);
        for (String input : new String[] { clip, "file://" + clip, media }) {
            List<String> out = compress("{\"input\":\"" + input + "\",\"shortEdge\":480,\"longEdge\":854}");
            assertEquals("event VideoCompress.progress {\"progress\":100}", out.get(out.size() - 2));
            String last = out.get(out.size() - 1);
            assertTrue(last, last.startsWith("VideoCompress.compress resolve "));
            // The prefix "VideoCompress.compress resolve " is 31 characters, so substring(30)
            // keeps its trailing space, which the JSON parser skips.
            JSONObject r = new JSONObject(last.substring(30));
            File mp4 = new File(r.getString("path"));
            // Output goes to a vcomp folder in the cache dir, named like c_<digits>.mp4, and is as
            // large as the 300000-byte input.
            assertEquals(new File(host.app.getCacheDir(), "vcomp"), mp4.getParentFile());
            assertTrue(mp4.getName().matches("c_\\d+\\.mp4"));
            assertEquals(300000, r.getLong("size"));
            assertEquals(300000, mp4.length());
        }
    }

    @Test
    public void missingInputRejects() throws Exception {
        // With no input the reject comes at once, with no wait.
        assertEquals(List.of("VideoCompress.compress reject no-input"), host.run("VideoCompress.compress {}"));
        List<String> out = compress("{\"input\":\"" + clip + "\"}");
        // A missing file gives exactly one line: no progress events, just the reject with the open
        // failure's text.
        assertEquals(List.of("VideoCompress.compress reject failed: " + clip + " (No such file or directory)"), out);
    }

    @Test
    public void cancelEndsTheRunningJob() throws Exception {
        // Cancel with no job running still resolves.
        assertEquals(List.of("VideoCompress.cancel resolve {}"), host.run("VideoCompress.cancel {}"));
        // A 100000000-byte clip keeps the job running when cancel arrives.
        host.run("video " + clip + " 100000000");
        host.run("VideoCompress.compress {\"input\":\"" + clip + "\"}");
        List<String> out = host.run("VideoCompress.cancel {}");
        out.addAll(host.run("wait 100"));
        // The reject may print with cancel's own output or during the wait, so both are collected.
        assertTrue(out.toString(), out.contains("VideoCompress.compress reject canceled"));
        assertTrue(out.toString(), out.stream().noneMatch(l -> l.startsWith("VideoCompress.compress resolve")));
    }
}
