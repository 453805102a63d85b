/*
 * An OKAPI-backed cache record that only passes gctype and extension upward.
 */
package geocaching.columbus.http.classes;

public class CacheInfoOCPL extends CacheInfoOKAPI {

    public CacheInfoOCPL(int gctype,String extension)
    {
        super(gctype,extension);
    }
}
