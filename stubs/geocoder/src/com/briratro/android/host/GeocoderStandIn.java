// Stand-in for the platform's geocoding service, which Robolectric, the host here, does not
// answer (registered in src/test/resources/robolectric.properties); not part of the app.
package com.briratro.android.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An address search finds the places below whose first line holds the words searched for; no
 * address is known for a point.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

	private static final Object[][] PLACES = {
			{ "Wembley Stadium", "London HA9 0WS", 51.5560, -0.2796 },
			{ "Wembley Park", "London HA9 8NP", 51.5635, -0.2795 },
			{ "Kew Gardens", "Richmond TW9 3AE", 51.4787, -0.2956 },
	};

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Object[] place : PLACES) {
			if (found.size() < maxResults && ((String) place[0]).toLowerCase(Locale.UK).contains(locationName.toLowerCase(Locale.UK))) {
				Address address = new Address(Locale.UK);
				address.setAddressLine(0, (String) place[0]);
				address.setAddressLine(1, (String) place[1]);
				address.setAddressLine(2, "United Kingdom");
				address.setCountryCode("GB");
				address.setLatitude((Double) place[2]);
				address.setLongitude((Double) place[3]);
				found.add(address);
			}
		}
		return found;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>();
	}
}
