package fr.alvobex.meteo.notifier;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One town found by MeteoUtils.getVilles: its name, its state and the location code under which
 * the weather service knows it. The location is what the "ville" preference saves.
 */
public class Ville implements Parcelable {
	private String city;

	private String state;

	String location;

	public Ville() {
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	/** The text of the town's row in ListVilleActivity. */
	@Override
	public String toString() {
		return city + " (" + state + ")";
	}

	private Ville(Parcel in) {
		readFromParcel(in);
	}

	/** Fields are read in the order writeToParcel writes them: city, state, location. */
	public void readFromParcel(Parcel in) {
		city = in.readString();
		state = in.readString();
		location = in.readString();
	}

	public static final Parcelable.Creator<Ville> CREATOR = new Parcelable.Creator<Ville>() {
		public Ville createFromParcel(Parcel in) {
			return new Ville(in);
		}

		public Ville[] newArray(int size) {
			return new Ville[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(city);
		parcel.writeString(state);
		parcel.writeString(location);
	}
}
