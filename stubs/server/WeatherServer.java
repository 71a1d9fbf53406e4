/*
 * Stand-in for the weather web services that MeteoUtils calls and that are down for good: the town
 * search (city-find.asp), a location's weather (weather-data.asp) and the reverse geocoding
 * query (yql, geo.placefinder). It serves them on 127.0.0.1 from its own small data file,
 * villes.csv beside it. Start: java stubs/server/WeatherServer.java PORT [villes.csv]
 */
package fr.alvobex.meteo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {

	private static final Pattern POINT = Pattern.compile("text=\"(-?[0-9.]+), (-?[0-9.]+)\"");

	private final List<String[]> towns = new ArrayList<String[]>();

	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		WeatherServer stub = new WeatherServer(Integer.parseInt(args[0]),
				Path.of(args.length > 1 ? args[1] : "stubs/server/villes.csv"));
		System.out.println("Weather services on http://127.0.0.1:" + stub.getPort());
	}

	public WeatherServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.isBlank())
				towns.add(line.split(";"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/widget/samsu/city-find.asp", ex -> reply(ex, cityFind(query(ex).get("location"))));
		server.createContext("/widget/samsu/weather-data.asp", ex -> {
			Map<String, String> q = query(ex);
			reply(ex, weatherData(q.get("location"), q.getOrDefault("lang", "fr")));
		});
		server.createContext("/v1/public/yql", ex -> reply(ex, placeFinder(query(ex).get("q"))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Towns whose name starts with the name asked, accents, case and hyphens aside. */
	String cityFind(String name) {
		StringBuilder xml = new StringBuilder("<adc_database><citylist>");
		String wanted = plain(name == null ? "" : name);
		for (String[] t : towns)
			if (!wanted.isEmpty() && plain(t[0]).startsWith(wanted))
				xml.append("<location city=\"").append(escape(t[0])).append("\" state=\"").append(escape(t[1]))
						.append("\" location=\"").append(escape(t[2])).append("\"/>");
		return xml.append("</citylist></adc_database>").toString();
	}

	/** Current conditions and five days from today, day names in the language asked; null: no such location. */
	String weatherData(String location, String lang) {
		for (String[] t : towns) {
			if (!t[2].equals(location))
				continue;
			StringBuilder xml = new StringBuilder("<adc_database><currentconditions>");
			// Conditions and forecast come straight from the town's row in the data file, so every
			// request returns the same values, unlike a live weather service whose readings
			// change.
			xml.append("<temperature>").append(t[5]).append("</temperature><weathericon>").append(t[6])
					.append("</weathericon><humidity>").append(t[7]).append("</humidity><windspeed>").append(t[8])
					.append("</windspeed><weathertext>").append(escape(t[9])).append("</weathertext></currentconditions><forecast>");
			String[] days = t[10].split(",");
			for (int i = 0; i < days.length; i++) {
				String[] day = days[i].split(" ");
				String name = LocalDate.now().plusDays(i + 1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.forLanguageTag(lang));
				xml.append("<day number=\"").append(i + 1).append("\"><daycode>").append(escape(name))
						.append("</daycode><daytime><weathericon>").append(day[0]).append("</weathericon><hightemperature>")
						.append(day[2]).append("</hightemperature><lowtemperature>").append(day[1])
						.append("</lowtemperature></daytime></day>");
			}
			return xml.append("</forecast></adc_database>").toString();
		}
		return null;
	}

	/** The town nearest to the point named in the query's text="LAT, LON"; null: no point in it. */
	String placeFinder(String q) {
		Matcher m = POINT.matcher(q == null ? "" : q);
		if (!m.find())
			return null;
		double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		// Gives the listed town with the smallest squared flat distance, with longitude scaled by
		// cos(lat) (at lat 60 a degree of longitude counts half a degree of latitude). A real
		// reverse geocoder names the place at the point itself, but here a point far from every
		// town still gets the nearest listed one.
		for (String[] t : towns) {
			double dLat = Double.parseDouble(t[3]) - lat;
			double dLon = (Double.parseDouble(t[4]) - lon) * Math.cos(Math.toRadians(lat));
			if (dLat * dLat + dLon * dLon < best) {
				best = dLat * dLat + dLon * dLon;
				nearest = t;
			}
		}
		return "<query><results><Result><city>" + escape(nearest[0]) + "</city><state>" + escape(nearest[1])
				+ "</state></Result></results></query>";
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	private static void reply(HttpExchange ex, String xml) throws IOException {
		byte[] body = xml == null ? new byte[0]
				: ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(xml == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
				.replaceAll("[-'\\s]+", " ").trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
