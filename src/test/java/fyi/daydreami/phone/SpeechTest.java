/*
 * Sends DreamiSpeech calls through Host to an in-process HTTP server on a loopback port, using
 * clip URLs that name the API host with that port. The server logs each request's clip name and
 * X-Dreami-Client header in asked. Every PCM byte that ShadowAudioTrack receives is appended to
 * played, so the tests can compare the audio with the clip bodies.
 */
package fyi.daydreami.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The DreamiSpeech jobs against a local server reached by the Dreami API host's name. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private HttpServer server;
    /**
     * Filled on the server's handler threads and read by the test, hence a concurrent list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which speak reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /a and /b answer their name as audio, /busy answers 503, /slow answers after 5 s.
        server.createContext("/", x -> {
            // The path without its leading slash is the clip name, such as "aa" for /aa.
            String name = x.getRequestURI().getPath().substring(1);
            asked.add(name + " " + x.getRequestHeaders().getFirst("X-Dreami-Client"));
            // The 5 s delay keeps a run inside its fetch long enough for stop to arrive.
            if (name.equals("slow")) try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
            byte[] body = name.equals("busy") ? new byte[0] : name.getBytes();
            if (name.equals("busy")) x.getResponseHeaders().add("Retry-After", "7");
            // A length of -1 tells HttpServer that no body follows, which is how the busy answer
            // is sent.
            x.sendResponseHeaders(name.equals("busy") ? 503 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    @After
    public void close() {
        server.stop(0);
    }

    private JSONObject speak(Host h, String... clips) throws Exception {
        JSONArray urls = new JSONArray();
        // A rate of 22050 is passed in place of the plugin's 24000 default.
        for (String c : clips) urls.put("http://api.appservice.example:" + server.getAddress().getPort() + "/" + c);
        return h.call("DreamiSpeech", "speak", new JSONObject().put("clips", urls).put("rate", 22050)).getJSONObject("data");
    }

    /**
     * "aabbbb" shows both bodies written in request order with nothing added between them, and
     * each request carried the client header.
     */
    @Test
    public void speakPlaysTheClipsInOrderWithTheClientHeader() throws Exception {
        JSONObject r = speak(new Host(null), "aa", "bbbb");
        assertEquals(2, r.getInt("played"));
        assertEquals(2, r.getJSONArray("clips").length());
        assertEquals("aabbbb", played.toString());
        assertEquals(List.of("aa dreami-android/0.9.5.4", "bbbb dreami-android/0.9.5.4"), asked);
    }

    /**
     * The 503 ends the run before aa is requested, so asked holds one entry. Retry is the 7 from
     * the Retry-After header.
     */
    @Test
    public void aBusyClipEndsTheRunWithItsStatusAndRetryHint() throws Exception {
        JSONObject r = speak(new Host(null), "busy", "aa");
        assertTrue(r.getBoolean("failed"));
        assertEquals(503, r.getInt("status"));
        assertEquals(7, r.getInt("retry"));
        assertEquals(0, r.getInt("played"));
        assertEquals(1, asked.size());
    }

    /**
     * The test waits until the server has logged the slow request, so stop arrives during the
     * fetch. The speak answer must then come within 3 s, although the server holds its reply for 5
     * s.
     */
    @Test
    public void stopEndsARunAtOnce() throws Exception {
        Host h = new Host(null);
        String id = h.send("DreamiSpeech", "speak", new JSONObject().put("clips",
            new JSONArray().put("http://api.appservice.example:" + server.getAddress().getPort() + "/slow")));
        while (asked.isEmpty()) Thread.sleep(10);
        long start = System.currentTimeMillis();
        h.call("DreamiSpeech", "stop", new JSONObject());
        List<JSONObject> got = h.answers(id, 3000);
        assertEquals(0, got.get(got.size() - 1).getJSONObject("data").getInt("played"));
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    /**
     * Colours come back with full alpha (0xff112233) in a top-to-bottom gradient. The gradient
     * survives a resume while the web view goes transparent again, and a call with no colours
     * restores dd_window_bg.
     */
    @Test
    public void backdropPaintsAGradientThatAResumeKeepsBehindTheWebViewUntilNoColoursRestoreTheDefault() throws Exception {
        Host h = new Host(null);
        View decor = h.controller.get().getWindow().getDecorView();
        h.call("DreamiSpeech", "backdrop", new JSONObject().put("colors", new JSONArray().put("#112233").put("#445566")));
        h.controller.get().getBridge().getWebView().setBackgroundColor(Color.WHITE);
        h.controller.pause().resume();
        assertEquals(Color.TRANSPARENT, shadowOf(h.controller.get().getBridge().getWebView()).getBackgroundColor());
        GradientDrawable g = (GradientDrawable) decor.getBackground();
        assertArrayEquals(new int[] { 0xff112233, 0xff445566 }, g.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, g.getOrientation());
        h.call("DreamiSpeech", "backdrop", new JSONObject());
        assertEquals(R.drawable.dd_window_bg, shadowOf(decor.getBackground()).getCreatedFromResId());
    }
}
