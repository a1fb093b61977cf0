package fyi.daydreami.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Overlaps clip fetching with playback for the native speech pipeline: while one clip plays,
 * the next fetch is already in flight.
 *
 * The invariants this exists to guarantee:
 *  1. Clips are played in request order, one at a time; a clip's audio is fully written before
 *     the next clip's audio starts.
 *  2. The fetcher holds the next fetch on a semaphore while [maxAhead] clips already wait
 *     unplayed.
 *  3. An unplayable clip (non-2xx status) stops the run.
 */
final class ClipPipeline {
	// sentinel written after each clip's last chunk; byte[0] is never a real chunk
	private static final byte[] EOF = new byte[0];
	/**
	 * Sentinel the fetcher always adds last, even after an interrupt, so the player loop ends
	 * instead of polling until the run goes dead.
	 */
	private static final Object DONE = new Object();

	/** carries one clip from the fetcher to the player; the fetcher fills it */
	static final class Chunks {
		// one audio chunk (byte[]) or EOF per buffer, in order — unbounded so the fetcher
		// never blocks on adding to it
		final LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
		volatile int status = 0;      // HTTP status of this clip
		volatile int retry = 0;       // retry hint returned for this clip
		volatile long ask = 0;        // millis when the request went out
		volatile long first = 0;      // millis the first audio byte arrived
		volatile long end = 0;        // millis the stream ended
		volatile long bytes = 0;      // raw audio bytes received

		/** register one received audio chunk for in-order playback */
		void put(byte[] data, int len) {
			// Zero or negative lengths are dropped, so a real chunk is never empty and can't be
			// mistaken for EOF.
			if (len <= 0) return;
			// Only the first chunk sets this; later chunks leave the first-byte time alone.
			if (first == 0) first = System.currentTimeMillis();
			byte[] copy = new byte[len];
			System.arraycopy(data, 0, copy, 0, len);
			bytes += len;
			q.add(copy);
		}
	}

	/** the background engine's surface the protocol needs */
	interface Player {
		/** write one audio chunk's bytes to the player */
		void write(byte[] data, int len) throws Exception;
		/** account one fully-written clip */
		void clipDone();
		/** ms of audio buffered in the player but not yet heard */
		long bufferedMs();
	}

	/** whether the run is still live */
	interface Live {
		boolean on();
	}

	/** issue one clip and stream its audio into {@code chunks}; returns {status, retry} */
	interface Fetcher {
		int[] fetch(Object[] job, Chunks chunks) throws Exception;
	}

	static final class Result {
		int played = 0;               // clips fully delivered
		int taken = 0;                // clips handed to the player (any outcome)
		int status = 200;             // HTTP status of a failure (0 for errors)
		int retry = 0;                // retry hint of a failure
		boolean failed = false;       // a clip failed
		// one {ask, first, end, firstDelay} per finished clip, in playback order
		final List<long[]> clips = new ArrayList<>();
	}

	/**
	 * Run one speech utterance. Blocks the caller until the queue is stopped, the run is no
	 * longer live, or a clip fails. Interruption ends the run as if stopped. Fetcher throws and
	 * non-2xx responses go through the same failure path.
	 *
	 * @param jobs queue of fetch jobs
	 * @param stopJob the job that stops the run
	 * @param maxAhead how many fetched clips may wait unplayed
	 * @param fetcher issues one clip; called serially, in request order
	 * @param player writes/accounts/measures one clip
	 * @param live the run's liveness
	 * @param idleMs how long the fetcher may wait without a job before the run ends
	 */
	static Result run(final BlockingQueue<Object[]> jobs, final Object[] stopJob,
					  final int maxAhead, final Fetcher fetcher, final Player player,
					  final Live live, final long idleMs) {
		final Result result = new Result();
		// Holds one Chunks per job in request order, then DONE; the player takes them strictly in
		// this order.
		final LinkedBlockingQueue<Object> fetched = new LinkedBlockingQueue<>();
		// a clip holds one permit from its fetch start until the player has written it, so at
		// most maxAhead clips wait unplayed while the next is fetching
		final Semaphore permits = new Semaphore(Math.max(0, maxAhead) + 1);
		final Thread fetchThread = new Thread(new Runnable() {
			public void run() {
				long idleStart = System.currentTimeMillis();
				try {
					while (live.on()) {
						Object[] job = jobs.poll(200, TimeUnit.MILLISECONDS);
						if (job == null) {
							// The idle time counts from the start or from the last finished clip,
							// so a slow clip doesn't use up the idle budget.
							if (System.currentTimeMillis() - idleStart > idleMs) break;
							continue;
						}
						if (job == stopJob) break;
						// a dead run must never hold the fetcher on the semaphore; each
						// acquire waits 200ms, polling liveness in between
						boolean acquired = false;
						while (live.on() &&
								!(acquired = permits.tryAcquire(200, TimeUnit.MILLISECONDS)));
						// The loop only exits without a permit when the run went dead.
						if (!acquired) break; // !live()
						Chunks chunks = new Chunks();
						chunks.ask = System.currentTimeMillis();
						// Queued before fetching so the player can start writing this clip while
						// it is still streaming.
						fetched.add(chunks); // queued in request order
						int[] r;
						// an empty first field is a silence job: nothing to fetch
						if (!(job.length > 0 ? String.valueOf(job[0]) : "").isEmpty()) {
							try {
								r = fetcher.fetch(job, chunks);
							} catch (Exception e) {
								// A throwing fetcher maps to status 0, which is outside 2xx and so
								// ends the run.
								r = new int[]{0, 0};
							}
						} else r = new int[]{200, 0};
						// The fetcher must return at least one element, since r[0] is read outside
						// the try.
						chunks.retry = r.length > 1 ? r[1] : 0;
						chunks.status = r[0];
						chunks.end = System.currentTimeMillis();
						// Status and end are set before EOF is queued, so the player reads final
						// values once it sees EOF.
						chunks.q.add(EOF);
						idleStart = System.currentTimeMillis();
						// Stops issuing jobs; the player still drains this clip and reports the
						// failure from its status.
						if (r[0] < 200 || r[0] >= 300) break; // stop after a failed clip
					}
				} catch (InterruptedException e) { /* run ended */ }
				fetched.add(DONE);
			}
		});
		fetchThread.start();
		try {
			outer:
			while (live.on()) {
				Object next = fetched.poll(200, TimeUnit.MILLISECONDS);
				if (next == null) continue;
				if (next == DONE) break;
				Chunks clip = (Chunks) next;
				result.taken++;
				long ask = System.currentTimeMillis();
				long bufBefore = player.bufferedMs();
				long firstHeard = 0;
				boolean firstPkt = true;
				// drain until the stream ends or the run is no longer live
				while (true) {
					if (!live.on()) break outer;
					byte[] data = clip.q.poll(200, TimeUnit.MILLISECONDS);
					if (data == null) continue;
					if (data == EOF) {
						result.clips.add(new long[]{clip.ask, clip.first, clip.end, firstHeard});
						// Frees this clip's slot so the fetcher can start the next job.
						permits.release();
						if (clip.status < 200 || clip.status >= 300) {
							result.failed = true;
							result.status = clip.status;
							result.retry = clip.retry;
							break outer;
						}
						result.played++;
						player.clipDone();
						break;
					}
					if (firstPkt) {
						// audio-out minus buffered: positive means the player was waiting
						firstHeard = Math.max(0, System.currentTimeMillis() - ask - bufBefore);
						firstPkt = false;
					}
					try { player.write(data, data.length); }
					catch (Exception e) {
						// A write that fails after the run went dead is not counted as a failure.
						if (live.on()) {
							result.failed = true;
							result.status = 0;
						}
						permits.release();
						break outer;
					}
				}
			}
		} catch (InterruptedException e) { /* run ended */ }
		// Interrupt wakes the fetcher from its poll or acquire. The join waits at most 1s, so a
		// fetch blocked in I/O can outlive this call.
		fetchThread.interrupt();
		try {
			fetchThread.join(1000);
		} catch (InterruptedException ignored) {
		}
		return result;
	}
}
