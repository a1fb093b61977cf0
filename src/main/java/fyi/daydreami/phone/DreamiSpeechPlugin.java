package fyi.daydreami.phone;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native speech: plays an utterance's clips through ClipPipeline, and sets the window backdrop.
 */
@CapacitorPlugin(name = "DreamiSpeech")
public class DreamiSpeechPlugin extends Plugin {

    private static final Object[] STOP = new Object[0];
    // How long the pipeline waits for a job before the run ends.
    private static final long IDLE_MS = 3000;
    // The live run's switch; stop and the next speak turn it off.
    private volatile AtomicBoolean live = new AtomicBoolean(false);

    /** Plays the clips (raw 16-bit mono PCM at "rate") in order, fetching ahead while one plays. */
    @PluginMethod
    public void speak(final PluginCall call) {
        live.set(false);
        final AtomicBoolean on = new AtomicBoolean(true);
        live = on;
        final JSArray clips = call.getArray("clips", new JSArray());
        final int rate = call.getInt("rate", 24000);
        final int ahead = call.getInt("ahead", 1);
        // Runs on its own thread so that stop gets through while it plays.
        new Thread(() -> call.resolve(play(clips, rate, ahead, on)), "DreamiSpeech").start();
    }

    private JSObject play(JSArray clips, final int rate, int ahead, final AtomicBoolean on) {
        LinkedBlockingQueue<Object[]> jobs = new LinkedBlockingQueue<>();
        for (int i = 0; i < clips.length(); i++) jobs.add(new Object[] { clips.optString(i, "") });
        jobs.add(STOP);
        final AudioTrack track = new AudioTrack.Builder()
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(Math.max(rate,
                AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
            .build();
        ClipPipeline.Player player = new ClipPipeline.Player() {
            long frames = 0;

            public void write(byte[] data, int len) throws Exception {
                int n = track.write(data, 0, len);
                if (n < 0) throw new IllegalStateException("AudioTrack.write returned " + n);
                frames += n / 2;
            }

            // The pipeline counts the played clips itself.
            public void clipDone() {}

            public long bufferedMs() {
                return Math.max(0, frames - (track.getPlaybackHeadPosition() & 0xffffffffL)) * 1000 / rate;
            }
        };
        ClipPipeline.Result r;
        try {
            track.play();
            r = ClipPipeline.run(jobs, STOP, ahead, DreamiSpeechPlugin::fetch, player, on::get, IDLE_MS);
        } finally {
            track.release();
        }
        JSObject out = new JSObject();
        out.put("played", r.played);
        out.put("taken", r.taken);
        out.put("failed", r.failed);
        out.put("status", r.status);
        out.put("retry", r.retry);
        JSArray times = new JSArray();
        for (long[] clip : r.clips) {
            JSArray t = new JSArray();
            for (long v : clip) t.put(v);
            times.put(t);
        }
        out.put("clips", times);
        return out;
    }

    /** Streams one clip's 2xx body into chunks; returns {status, Retry-After in seconds or 0}. */
    private static int[] fetch(Object[] job, ClipPipeline.Chunks chunks) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(String.valueOf(job[0])).openConnection();
        try {
            DreamiClient.apply(c, BuildConfig.VERSION_NAME);
            int status = c.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStream in = c.getInputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) chunks.put(buf, n);
            }
            int retry = 0;
            try {
                retry = Integer.parseInt(String.valueOf(c.getHeaderField("Retry-After")).trim());
            } catch (NumberFormatException ignored) {}
            return new int[] { status, retry };
        } finally {
            c.disconnect();
        }
    }

    /** Ends the live run at once; its speak call then answers. */
    @PluginMethod
    public void stop(PluginCall call) {
        live.set(false);
        call.resolve();
    }

    /** Cross-fades the window backdrop to a gradient of "#RRGGBB" colours, or back to the default with none. */
    @PluginMethod
    public void backdrop(final PluginCall call) {
        JSArray list = call.getArray("colors", new JSArray());
        final int[] colors = list.length() == 0 ? null : new int[list.length()];
        for (int i = 0; colors != null && i < colors.length; i++) colors[i] = Color.parseColor(list.optString(i));
        final int dur = call.getInt("dur", 0);
        getActivity().runOnUiThread(() -> {
            MainActivity.applyBackdrop((MainActivity) getActivity(), colors, dur);
            call.resolve();
        });
    }
}
