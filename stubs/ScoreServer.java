// A stand-in for the game's score server, for local runs and tests: it answers the score upload
// (GET /gamepoints/ups?mobile=...|idPlayer=...&gameCode=...&channelCode=...&points=...) on
// 127.0.0.1 at the port given, with the points in letters (g=0 a=1 m=2 e=3 p=4 o=5 i=6 n=7 t=8
// s=9). A new mobile number gets a player id, the points are added to that player's total, and
// the answer is {idPlayer:ID,total:TOTAL,linkscore:TOTAL}. State lives in memory.
// Start: java stubs/ScoreServer.java 8765
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
	public static void main(String[] args) throws Exception {
		final Map<String, Long> ids = new HashMap<>();
		final Map<Long, Long> totals = new HashMap<>();
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gamepoints/ups", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			Long id;
			if (query.containsKey("idPlayer")) {
				id = Long.valueOf(query.get("idPlayer"));
			} else {
				id = ids.get(query.get("mobile"));
				if (id == null) {
					id = Long.valueOf(ids.size() + 1);
					ids.put(query.get("mobile"), id);
				}
			}
			long points = 0;
			for (char c : query.get("points").toCharArray()) {
				points = points * 10 + "gamepoints".indexOf(c);
			}
			long total = totals.getOrDefault(id, 0L) + points;
			totals.put(id, total);
			byte[] body = ("{idPlayer:" + id + ",total:" + total + ",linkscore:" + total + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("score server stand-in on 127.0.0.1:" + port);
	}
}
