/*
 * Saved point of interest with a level, city, date string, title and coordinates. Gson reads and
 * writes it under the short JSON keys given by the SerializedName annotations. Equality depends
 * only on the date, so list removal treats two entries with the same date as the same entry.
 */
package app.geosearch;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Poi {
	@SerializedName("Ep")
	private int level;

	public int getLevel() {
		return level;
	}

	@SerializedName("Ek")
	private String city;

	public String getCity() {
		return city;
	}

	@SerializedName("Eo")
	private String date;

	/**
	 * Parses the stored string as yyyy-MM-dd and formats it back with the same pattern. Text after
	 * a leading valid date is dropped, and an unparseable string yields an empty string.
	 */
	public String getDate() {
		String dateStart = date;
		String dateFormat = "yyyy-MM-dd";
		DateFormat format = new SimpleDateFormat(dateFormat);
		Date formatDate = null;
		String formattedDate = "";
		try {
			formatDate = format.parse(dateStart);
			format = new SimpleDateFormat(dateFormat);
			formattedDate = format.format(formatDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;
	}

	@SerializedName("El")
	private String title;

	public String getTitle() {
		return title;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	@SerializedName("Em")
	private double latitude;
	@SerializedName("En")
	private double longitude;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Poi other = (Poi) obj;
		// Title, city, level and coordinates play no part in equality.
		if (!date.equals(other.date)) {
			return false;
		}
		return true;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

}
