package fr.alvobex.meteo.notifier;

import fr.alvobex.meteo.stub.WeatherServer;

import java.io.IOException;
import java.nio.file.Path;

/** Starts the replacement weather server once on a free port and points MeteoUtils at it. */
public final class WeatherServers {

	private WeatherServers() {
	}

	public static void start() throws IOException {
		if (System.getProperty("meteo.weather.host") != null)
			return;
		WeatherServer server = new WeatherServer(0, Path.of("stubs/server/villes.csv"));
		String host = "http://127.0.0.1:" + server.getPort();
		System.setProperty("meteo.weather.host", host);
		System.setProperty("meteo.geo.host", host);
	}
}
