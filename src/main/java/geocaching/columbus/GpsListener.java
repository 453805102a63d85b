/*
 * Callback contract with two parameterless notifications, one for location changes and one for
 * status changes.
 */
package geocaching.columbus;

public interface GpsListener {

	void LocationChanged();

	void StatusChanged();
}
