// Stand-in for the platform geocoder, whose map service cannot be had here: a Robolectric shadow of
// android.location.Geocoder that looks names up in stubs/geocoder/places.txt.
package stubgeocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class StubGeocoder {

	/** The places whose address lines contain the name, ignoring case, at most maxResults. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		String name = locationName.toLowerCase(Locale.ROOT);
		List<Address> found = new ArrayList<Address>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubserver.dir", "stubs"), "geocoder", "places.txt"),
				StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 3 || found.size() >= maxResults)
				continue;
			Address a = new Address(Locale.getDefault());
			a.setLatitude(Double.parseDouble(f[0]));
			a.setLongitude(Double.parseDouble(f[1]));
			boolean match = false;
			for (int i = 2; i < f.length; i++) {
				a.setAddressLine(i - 2, f[i]);
				match |= f[i].toLowerCase(Locale.ROOT).contains(name);
			}
			if (match)
				found.add(a);
		}
		return found;
	}
}
