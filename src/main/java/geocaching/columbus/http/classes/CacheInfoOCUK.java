/*
 * An OKAPI-backed cache record that sets reverseLog to false after construction.
 */
package geocaching.columbus.http.classes;

public class CacheInfoOCUK extends CacheInfoOKAPI {

    public CacheInfoOCUK(int gctype,String extension)
    {
        super(gctype,extension);
        reverseLog=false;
    }
}
