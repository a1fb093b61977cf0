/*
 * Runs ClipPipeline.run directly, with a player whose writes take 150 ms and a fetcher that
 * answers each clip's name as its audio. Both log every step, so the tests can check the order of
 * fetching and playing. Each run ends at the STOP marker queued after the clips, with the switch
 * always on and a 2000 ms idle limit.
 */
package fyi.daydreami.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ClipPipelineTest {

    private static final Object[] STOP = new Object[0];
    /**
     * Written from both the fetching and the playing side while the test thread reads it, so a
     * concurrent list is used.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Logs each write's start and end; each takes 150 ms, as if the clip played. */
    private final ClipPipeline.Player player = new ClipPipeline.Player() {
        public void write(byte[] data, int len) throws Exception {
            log.add("play " + new String(data, 0, len));
            // The sleep leaves a window in which a fetch running ahead is logged before this
            // write's "played" entry.
            Thread.sleep(150);
            log.add("played " + new String(data, 0, len));
        }

        public void clipDone() {}

        public long bufferedMs() {
            return 0;
        }
    };

    /** Logs the fetch and answers the clip's name as its audio. */
    private int[] fetch(Object[] job, ClipPipeline.Chunks chunks) {
        log.add("fetch " + job[0]);
        // The names are ASCII, so the character count equals the byte count.
        chunks.put(String.valueOf(job[0]).getBytes(), String.valueOf(job[0]).length());
        return new int[] { 200, 0 };
    }

    private ClipPipeline.Result run(int ahead, ClipPipeline.Fetcher fetcher, String... clips) {
        LinkedBlockingQueue<Object[]> jobs = new LinkedBlockingQueue<>();
        for (String c : clips) jobs.add(new Object[] { c });
        jobs.add(STOP);
        return ClipPipeline.run(jobs, STOP, ahead, fetcher, player, () -> true, 2000);
    }

    /**
     * With ahead 1, b is fetched while a plays, but c is fetched only after a has finished.
     */
    @Test
    public void clipsPlayInRequestOrderWithTheNextFetchedWhileOnePlaysAndNoMore() {
        ClipPipeline.Result r = run(1, this::fetch, "a", "b", "c");
        assertEquals(3, r.played);
        assertEquals(List.of("play a", "play b", "play c"), log.stream().filter(e -> e.startsWith("play ")).toList());
        assertTrue(log.indexOf("fetch b") < log.indexOf("played a"));
        assertTrue(log.indexOf("fetch c") > log.indexOf("played a"));
    }

    @Test
    public void aThrowingFetcherFailsTheRunWithStatusZero() {
        // The failure is reported in the result rather than thrown, with status 0 because no HTTP
        // status exists.
        ClipPipeline.Result r = run(1, (job, chunks) -> { throw new java.io.IOException("down"); }, "a", "b");
        assertTrue(r.failed);
        assertEquals(0, r.status);
        assertEquals(0, r.played);
    }

    /**
     * An empty clip counts as played without reaching the fetcher or the player.
     */
    @Test
    public void aSilenceJobFetchesNothingAndCountsAsPlayed() {
        ClipPipeline.Result r = run(1, this::fetch, "", "a");
        assertEquals(2, r.played);
        assertEquals(List.of("fetch a", "play a", "played a"), log);
    }
}
