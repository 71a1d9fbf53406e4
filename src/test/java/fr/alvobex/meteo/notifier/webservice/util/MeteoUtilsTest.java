/*
 * Calls MeteoUtils.getData directly, without Robolectric, for Besancon's location on the local
 * server. Index 0 holds the current conditions, with the humidity as a percentage and the wind in
 * km/h. Indexes 1 to 5 hold the forecast days as "low° / high°", starting with tomorrow's day
 * name. Index 6 is expected to carry the icon "vide".
 */
package fr.alvobex.meteo.notifier.webservice.util;

import static org.junit.Assert.assertEquals;

import fr.alvobex.meteo.notifier.Data;
import fr.alvobex.meteo.notifier.WeatherServers;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class MeteoUtilsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		WeatherServers.start();
	}

	@Test
	public void getDataReturnsCurrentConditionsAndForecastDays() throws Exception {
		Data[] datas = MeteoUtils.getData("EUR|FR|BESANCON");
		assertEquals("-3", datas[0].getTemperature());
		assertEquals("22", datas[0].getWeatherIcon());
		assertEquals("88%", datas[0].getHumidity());
		assertEquals("12 km/h", datas[0].getWind());
		assertEquals("Neige", datas[0].getJour());
		String tomorrow = LocalDate.now().plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
		assertEquals(tomorrow, datas[1].getJour());
		assertEquals("22", datas[1].getWeatherIcon());
		assertEquals("-6° / 0°", datas[1].getTemperature());
		assertEquals("-7° / 1°", datas[5].getTemperature());
		assertEquals("vide", datas[6].getWeatherIcon());
	}
}
