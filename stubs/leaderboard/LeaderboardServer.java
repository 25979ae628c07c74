/*
 * A stand-in for the game's leaderboard server, for runs and tests on this machine only.
 * It answers POST /update as Leaderboard.update reads it: a player without a known id gets a
 * new one, and each update with a score counts a game, adds to the total and may raise the
 * best. It keeps its figures in memory.
 *
 * Start it with: java stubs/leaderboard/LeaderboardServer.java [port]   (port 80 by default)
 * The app reaches it as leaderboard.example when the JVM is given
 * -Djdk.net.hosts.file=stubs/hosts.
 */
package leaderboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LeaderboardServer {
	private final HttpServer server;
	// games, total and best of each player id
	private final Map<String, int[]> players = new HashMap<>();

	public LeaderboardServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update", this::update);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void update(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		String id = form.get("userid");
		if (id == null || !players.containsKey(id)) {
			id = "player" + (players.size() + 1);
			players.put(id, new int[3]);
		}
		int score = Integer.parseInt(form.getOrDefault("score", "0"));
		int[] figures = players.get(id);
		if (score > 0) {
			figures[0]++;
			figures[1] += score;
			figures[2] = Math.max(figures[2], score);
		}
		byte[] reply = ("<player id=\"" + id + "\" games=\"" + figures[0] + "\" score=\"" + figures[1]
				+ "\" best=\"" + figures[2] + "\"/>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public static void main(String[] args) throws IOException {
		new LeaderboardServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
