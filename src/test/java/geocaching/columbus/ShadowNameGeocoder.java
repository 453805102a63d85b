package geocaching.columbus;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Host part: Robolectric's ShadowGeocoder answers only the listener form of getFromLocationName; this answers the blocking form with the addresses a test gives. */
@Implements(Geocoder.class)
public class ShadowNameGeocoder {
	public static final List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		if (locationName == null)
			throw new IllegalArgumentException("locationName == null");
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
