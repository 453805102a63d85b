/*
 * An OKAPI-backed cache record that only passes gctype and extension upward.
 */
package geocaching.columbus.http.classes;

public class CacheInfoOCNL extends CacheInfoOKAPI {

    public CacheInfoOCNL(int gctype,String extension)
    {
        super(gctype,extension);
    }
}
