package fr.alvobex.meteo.notifier;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one day: the jour label, the temperature as text, the weather icon code used in icon
 * names, wind and humidity. The service reads the temperature's leading "-" to build the icon name.
 */
public class Data implements Parcelable {
	private String jour;

	private String temperature;

	private String weatherIcon;

	private String wind;

	private String humidity;

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public void setJour(String jour) {
		this.jour = jour;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getWind() {
		return wind;
	}

	public Data(String jour, String temperature, String weatherIcon) {
		this.jour = jour;
		this.temperature = temperature;
		this.weatherIcon = weatherIcon;
		// Empty rather than null, so the service's "label : value" text never shows "null".
		this.humidity = "";
		this.wind = "";
	}

	public String getJour() {
		return jour;
	}

	public String getTemperature() {
		return temperature;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	private Data(Parcel in) {
		readFromParcel(in);
	}

	public Data(String jour, String temperature, String weatherIcon, String humidity,
			String wind) {
		this.jour = jour;
		this.temperature = temperature;
		this.weatherIcon = weatherIcon;
		this.humidity = humidity;
		this.wind = wind;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: jour, temperature, weatherIcon,
	 * humidity, wind. Changing one order without the other shifts every field.
	 */
	public void readFromParcel(Parcel in) {
		jour = in.readString();
		temperature = in.readString();
		weatherIcon = in.readString();
		humidity = in.readString();
		wind = in.readString();
	}

	public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
		public Data createFromParcel(Parcel in) {
			return new Data(in);
		}

		public Data[] newArray(int size) {
			return new Data[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(jour);
		parcel.writeString(temperature);
		parcel.writeString(weatherIcon);
		parcel.writeString(humidity);
		parcel.writeString(wind);
	}
}
