/*
 * Declares an empty class, with no members and no behaviour.
 */
package geocaching.columbus.http;

public class UtilsXML {
}
