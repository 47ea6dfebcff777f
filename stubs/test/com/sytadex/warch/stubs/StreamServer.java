package com.sytadex.warch.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the outside radio and file host the app downloads and streams from. A small HTTP
 * server on 127.0.0.1 that serves only what its caller gives it: files with their MIME type and
 * Icecast headers (icy-name, icy-genre, ...), live streams that interleave Shoutcast metadata
 * ("StreamTitle='...';") every icy-metaint bytes when asked with "Icy-MetaData: 1", and .pls
 * playlists pointing at such a stream on this server. Anything else is a 404.
 */
public final class StreamServer {
	private static final class Entry {
		String type;
		byte[] body;
		String[] headers;
		int metaInt;
		String streamTitle;
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** Binds 127.0.0.1 at the port (0 picks a free one) and starts serving. */
	public StreamServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address of a path on this server, such as "/audio/a.wav". */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/** Serves body at path as type, with the given header names and values in pairs (icy-name, ...). */
	public void addFile(String path, String type, byte[] body, String... headers) {
		addStream(path, type, body, 0, null, headers);
	}

	/**
	 * Serves audio at path as a live stream: a client sending "Icy-MetaData: 1" gets icy-metaint
	 * metaInt and the Shoutcast block "StreamTitle='streamTitle';" after each metaInt audio bytes.
	 */
	public void addStream(String path, String type, byte[] audio, int metaInt, String streamTitle,
			String... headers) {
		Entry entry = new Entry();
		entry.type = type;
		entry.body = audio;
		entry.headers = headers;
		entry.metaInt = metaInt;
		entry.streamTitle = streamTitle;
		entries.put(path, entry);
	}

	/** Serves a one-entry .pls playlist at path, pointing at streamPath on this server. */
	public void addPlaylist(String path, String title, String streamPath) {
		String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + url(streamPath) + "\nTitle1=" + title
				+ "\nLength1=-1\nVersion=2\n";
		addFile(path, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Entry entry = entries.get(exchange.getRequestURI().getPath());
			if (entry == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			Headers headers = exchange.getResponseHeaders();
			headers.set("Content-Type", entry.type);
			for (int i = 0; i + 1 < entry.headers.length; i += 2) {
				headers.set(entry.headers[i], entry.headers[i + 1]);
			}
			boolean meta = entry.metaInt > 0 && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			if (meta) {
				headers.set("icy-metaint", String.valueOf(entry.metaInt));
			}
			if (!meta) {
				exchange.sendResponseHeaders(200, entry.body.length);
				exchange.getResponseBody().write(entry.body);
				return;
			}
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (int at = 0; at < entry.body.length; at += entry.metaInt) {
				int count = Math.min(entry.metaInt, entry.body.length - at);
				out.write(entry.body, at, count);
				if (count == entry.metaInt) {
					out.write(metadata(entry.streamTitle));
				}
			}
		}
		finally {
			exchange.close();
		}
	}

	// A length byte (blocks of 16) and the text, padded with zeros.
	private static byte[] metadata(String streamTitle) {
		byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}
}
