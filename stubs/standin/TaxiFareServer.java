/*
 * Stand-in for the taxi-fare web service that CabFrag asks (api.taxifarefinder.com), which can't be
 * reached here. It answers /entity (key, location "lat,lng") with the handle of the nearest area
 * within that area's radius, and /businesses (key, entity_handle) with the area's companies, from
 * the data file areas.tsv beside it. stubs/hosts maps the service's host name to 127.0.0.1.
 * Alone: java -cp target/test-classes standin.TaxiFareServer [stubs/standin/areas.tsv [port]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxiFareServer {

	static class Area {
		String handle;
		double lat, lng, radiusKm;
		String[][] companies;
	}

	private final List<Area> areas = new ArrayList<Area>();
	private final HttpServer server;

	public TaxiFareServer(String dataFile, int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t");
			Area a = new Area();
			a.handle = f[0];
			a.lat = Double.parseDouble(f[1]);
			a.lng = Double.parseDouble(f[2]);
			a.radiusKm = Double.parseDouble(f[3]);
			String[] list = f[4].split(";");
			a.companies = new String[list.length][];
			for (int i = 0; i < list.length; i++)
				a.companies[i] = list[i].split("=", 2);
			areas.add(a);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// The key parameter is never read, so any key or none gets the same answer here, unlike
		// the public service, which asks for a valid API key.
		server.createContext("/entity", e -> reply(e, entity(query(e).get("location"))));
		server.createContext("/businesses", e -> reply(e, businesses(query(e).get("entity_handle"))));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	String entity(String location) {
		Area nearest = null;
		double best = Double.MAX_VALUE;
		if (location != null && location.contains(",")) {
			String[] ll = location.split(",");
			double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
			for (Area a : areas) {
				double d = distanceKm(lat, lng, a.lat, a.lng);
				if (d <= a.radiusKm && d < best) {
					best = d;
					nearest = a;
				}
			}
		}
		if (nearest == null)
			return "{\"status\":\"UNKNOWN_LOCATION\"}";
		return "{\"status\":\"OK\",\"handle\":" + quote(nearest.handle) + "}";
	}

	String businesses(String handle) {
		for (Area a : areas) {
			if (!a.handle.equals(handle))
				continue;
			StringBuilder sb = new StringBuilder("{\"status\":\"OK\",\"businesses\":[");
			for (int i = 0; i < a.companies.length; i++) {
				sb.append(i > 0 ? "," : "").append("{\"name\":").append(quote(a.companies[i][0]))
						.append(",\"phone\":").append(quote(a.companies[i][1])).append("}");
			}
			return sb.append("]}").toString();
		}
		return "{\"status\":\"UNKNOWN_HANDLE\"}";
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(HttpExchange e) {
		Map<String, String> params = new HashMap<String, String>();
		String q = e.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void reply(HttpExchange e, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json");
		e.sendResponseHeaders(200, body.length);
		try (OutputStream os = e.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		TaxiFareServer s = new TaxiFareServer(args.length > 0 ? args[0] : "stubs/standin/areas.tsv",
				args.length > 1 ? Integer.parseInt(args[1]) : 80);
		s.start();
		System.out.println("taxi-fare stand-in listening on 127.0.0.1:" + (args.length > 1 ? args[1] : "80"));
	}
}
