/*
 * An OKAPI-backed cache record that only passes gctype and extension upward.
 */
package geocaching.columbus.http.classes;

public class CacheInfoOCUS extends CacheInfoOKAPI {

    public CacheInfoOCUS(int gctype,String extension)
    {
        super(gctype,extension);
    }
}
