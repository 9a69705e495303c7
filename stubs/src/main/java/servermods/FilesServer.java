// Stand-in for the plug-in files API, which can't be reached from here: on 127.0.0.1 it serves
// GET /servermods/files?projectIds=<id> as a JSON array of the files in <folder>/<id>/, sorted
// by name, and serves those files.
package servermods;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FilesServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0]);
	}

	@SuppressWarnings("unchecked")
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servermods/files", exchange -> {
			String id = exchange.getRequestURI().getQuery().replace("projectIds=", "");
			File[] files = new File(folder, id).listFiles();
			JSONArray list = new JSONArray();
			if(files != null) {
				Arrays.sort(files);
				for(File file : files) {
					JSONObject entry = new JSONObject();
					// Each entry holds only a name and a downloadUrl. Entries from the public API
					// also carry fields such as fileName and releaseType.
					entry.put("name", file.getName().replaceFirst("\\.[^.]*$", ""));
					entry.put("downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + id + "/" + file.getName().replace(" ", "%20"));
					list.add(entry);
				}
			}
			send(exchange, list.toJSONString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> send(exchange, Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath().substring(7)).toPath())));
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
