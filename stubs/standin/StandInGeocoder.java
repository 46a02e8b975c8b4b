/*
 * Stand-in for the device's reverse geocoding: a Robolectric shadow of Geocoder.getFromLocation,
 * named in robolectric.properties, that answers the nearest street address of its own small table.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {

	private static final Object[][] PLACES = {
			{ "1000 S State St", "Ann Arbor", 42.2780, -83.7382 },
			{ "2 Woodward Ave", "Detroit", 42.3290, -83.0440 },
			{ "100 N Michigan Ave", "Chicago", 41.8837, -87.6247 },
	};

	/**
	 * Returns at most one address whatever maxResults is, and skips Geocoder's
	 * IllegalArgumentException for an out-of-range latitude or longitude.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Object[] nearest = null;
		double best = Double.MAX_VALUE;
		for (Object[] p : PLACES) {
			double d = TaxiFareServer.distanceKm(latitude, longitude, (Double) p[2], (Double) p[3]);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		List<Address> list = new ArrayList<Address>();
		if (maxResults > 0) {
			Address a = new Address(Locale.ENGLISH);
			a.setAddressLine(0, (String) nearest[0]);
			a.setLocality((String) nearest[1]);
			a.setLatitude((Double) nearest[2]);
			a.setLongitude((Double) nearest[3]);
			list.add(a);
		}
		return list;
	}
}
