/*
 * An OKAPI-backed cache record that only passes gctype and extension upward.
 */
package geocaching.columbus.http.classes;

public class CacheInfoOCDE extends CacheInfoOKAPI {

    public CacheInfoOCDE(int gctype, String extension) {
        super(gctype, extension);
    }

}
