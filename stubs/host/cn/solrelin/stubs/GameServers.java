// Stand-in for the game's servers (rank, reward, login award, task reward and version servers),
// which can't be had here: one small HTTP server on 127.0.0.1 that the JVM's http.proxyHost and
// http.proxyPort point at, so the code's own URLs reach it. It answers from each request's values,
// keeps what it is told, and logs each request under the tag "server".
package cn.solrelin.stubs;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameServers {
	/** Items of each reward code and task, "type_count|..."; task 3 gives a reply longer than 1 KB. */
	private static final Map<String, String> OFFERS = Map.of("1001", "1_5|2_10", "1002", "3_1", "1003", "1_20");
	private static final Map<String, String> TASKS = Map.of("1", "1_5|2_10", "2", "3_1",
			"3", String.join("|", Collections.nCopies(128, "1_10")));
	private static final String LOGIN_AWARD = "2_5";

	private final HttpServer server;
	private final int latestVersion;
	private final Map<String, Integer> best = new HashMap<>();
	private final Set<String> claimed = new HashSet<>();

	/** Starts the servers on a free port and points the JVM's HTTP proxy at them. */
	public static GameServers start(int latestVersion) throws IOException {
		return new GameServers(latestVersion);
	}

	private GameServers(int latestVersion) throws IOException {
		this.latestVersion = latestVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String[] seg = path.split("/");
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? p[1] : "");
			}
		}
		int code = 200;
		String body;
		synchronized (this) {
			if (path.equals("/service/setusernews.php")) {
				String key = q.get("id") + "|" + q.get("game") + "|" + q.get("difficulty");
				best.merge(key, Integer.parseInt(q.get("top")), Math::max);
				body = "best=" + best.get(key);
			} else if (path.startsWith("/reward/") && seg.length >= 5) {
				body = reward(OFFERS.get(seg[4]), seg[2] + "|reward|" + seg[4]);
			} else if (path.startsWith("/outstatus/") && seg.length >= 7) {
				body = "ok";
			} else if (path.endsWith("getLoginAward.php")) {
				body = reward(LOGIN_AWARD, q.get("id") + "|login|" + q.get("game") + "|" + LocalDate.now());
			} else if ("Activity.getreward".equals(q.get("action"))) {
				body = task(TASKS.get(q.get("task")), q.get("id") + "|task|" + q.get("task"));
			} else if (path.equals("/checkversion/check.php")) {
				body = "{\"version\":" + latestVersion + ",\"url\":\"http://help.solrelin.cn/download/" + q.get("game") + ".apk\"}";
			} else {
				code = 404;
				body = "not found";
			}
		}
		Log.i("server", host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " -> " + code + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Reward XML: status 1 with the items on the first claim of key, status 0 after or for no offer. */
	private String reward(String items, String key) {
		StringBuilder xml = new StringBuilder("<reward>");
		if (items == null) {
			xml.append("<status>0</status><title>没有这个奖励</title>");
		} else if (!claimed.add(key)) {
			xml.append("<status>0</status><title>奖励已经领取过了</title>");
		} else {
			xml.append("<status>1</status><title>获得奖励 ").append(items).append("</title>");
			for (String item : items.split("\\|")) {
				String[] tc = item.split("_");
				xml.append("<item><type>").append(tc[0]).append("</type><count>").append(tc[1]).append("</count></item>");
			}
		}
		return xml.append("</reward>").toString();
	}

	/** Task reward JSON: status 200 on the first claim of key, 409 after it, 404 for no such task. */
	private String task(String items, String key) {
		int status = items == null ? 404 : claimed.add(key) ? 200 : 409;
		String info = status == 200 ? "获得奖励 " + items : status == 409 ? "任务奖励已经领取过了" : "没有这个任务";
		return "{\"status\":" + status + ",\"info\":\"" + info + "\",\"data\":{\"rewards\":\""
				+ (items == null ? "0_0" : items) + "\"}}";
	}
}
