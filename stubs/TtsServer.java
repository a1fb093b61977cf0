/*
 * Stand-in for the speech endpoint of the Dreami API host (api.appservice.example), which can't be
 * had here. GET /tts?text=... answers raw 16-bit mono PCM at 22050 Hz that Debian's espeak-ng
 * synthesises from the text; a missing or empty text answers 400. Listens on 127.0.0.1.
 * Run: java stubs/TtsServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TtsServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/tts", x -> {
			String text = "", query = x.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&"))
				if (p.startsWith("text=")) text = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
			byte[] body = text.isBlank() ? "text is missing\n".getBytes() : pcm(text);
			x.getResponseHeaders().add("Content-Type", text.isBlank() ? "text/plain" : "application/octet-stream");
			x.sendResponseHeaders(text.isBlank() ? 400 : 200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("speech endpoint on http://127.0.0.1:" + args[0] + "/tts");
	}

	/** espeak-ng's WAV for the text, from its "data" chunk on. */
	static byte[] pcm(String text) throws IOException {
		Process p = new ProcessBuilder("espeak-ng", "--stdout").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(text.getBytes(StandardCharsets.UTF_8));
		}
		byte[] wav = p.getInputStream().readAllBytes();
		// RIFF header (12 bytes), then chunks of id, little-endian size and payload.
		for (int i = 12; i + 8 <= wav.length; i += 8 + ByteBuffer.wrap(wav, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt())
			if (new String(wav, i, 4, StandardCharsets.US_ASCII).equals("data")) return Arrays.copyOfRange(wav, i + 8, wav.length);
		throw new IOException("espeak-ng gave no audio");
	}
}
