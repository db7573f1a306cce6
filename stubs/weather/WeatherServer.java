/*
 * Stand-in for the weather service the app asks (WeatherRetriever), for runs and tests on this
 * machine, which cannot reach the real one. A small HTTP server on 127.0.0.1 that answers
 * GET ...?q=LATITUDE,LONGITUDE with the JSON the app reads
 * (data.current_condition[0]: temp_C, temp_F, weatherCode, weatherDesc[0].value), taken from the
 * nearest observation row in observations.csv beside this file; temp_F is computed from temp_C.
 * The answer is gzipped when the request accepts gzip.
 *
 * Run: java stubs/weather/WeatherServer.java PORT   (port 0 picks a free one; the port is printed)
 * Point the app at it: the preference prefs_weather_service_url = http://127.0.0.1:PORT/weather
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class WeatherServer {

	record Observation(double latitude, double longitude, int celsius, int code, String description) {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		List<Observation> observations = read(Path.of(WeatherServer.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath()).resolveSibling("observations.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, observations));
		server.start();
		System.out.println(server.getAddress().getPort());
		System.out.flush();
	}

	static List<Observation> read(Path file) throws IOException {
		List<Observation> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(",");
			rows.add(new Observation(Double.parseDouble(f[1]), Double.parseDouble(f[2]),
					Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5]));
		}
		return rows;
	}

	static void answer(HttpExchange exchange, List<Observation> observations) throws IOException {
		String q = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("q=")) {
				q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		double latitude, longitude;
		try {
			String[] at = q.split(",");
			latitude = Double.parseDouble(at[0]);
			longitude = Double.parseDouble(at[1]);
		} catch (RuntimeException e) {
			send(exchange, 400, "{\"data\":{\"error\":[{\"msg\":\"q must be latitude,longitude\"}]}}");
			return;
		}
		Observation nearest = null;
		for (Observation o : observations) {
			if (nearest == null || distance(o, latitude, longitude) < distance(nearest, latitude, longitude)) {
				nearest = o;
			}
		}
		long fahrenheit = Math.round(nearest.celsius() * 9 / 5.0 + 32);
		send(exchange, 200, "{\"data\":{\"current_condition\":[{\"temp_C\":\"" + nearest.celsius()
				+ "\",\"temp_F\":\"" + fahrenheit + "\",\"weatherCode\":\"" + nearest.code()
				+ "\",\"weatherDesc\":[{\"value\":\"" + nearest.description() + "\"}]}]}}");
	}

	static double distance(Observation o, double latitude, double longitude) {
		return (o.latitude() - latitude) * (o.latitude() - latitude)
				+ (o.longitude() - longitude) * (o.longitude() - longitude);
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (accept != null && accept.contains("gzip")) {
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(status, 0);
			try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
				out.write(body);
			}
		} else {
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
