/*
 * Holds one page of cache results along with the total count and page size, from which MaxPage
 * works out how many pages the total spans.
 */
package geocaching.columbus.classes;

import geocaching.columbus.http.classes.CacheInfo;

import java.util.ArrayList;
import java.util.List;

public class CacheListRecords {

    public List<CacheInfo> List;
    public int TotalRecords;
    public int RecordsPerPage;
    public boolean morerecords;

    public CacheListRecords() {
        List = new ArrayList();
        TotalRecords = 0;
        RecordsPerPage = 0;
        morerecords = false;
        RecordsPerPage = 20;
    }

    public CacheListRecords(int perpage) {
        List = new ArrayList();
        TotalRecords = 0;
        RecordsPerPage = 0;
        morerecords = false;
        RecordsPerPage = perpage;
    }

    public int MaxPage() {
        // Rounds up, so 45 records at 20 per page gives ceil(2.25) = 3 pages, and zero records
        // gives 0.
        return (int) Math.ceil((double) TotalRecords / RecordsPerPage);
    }


}
