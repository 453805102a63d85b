/*
 * Fetches the vote average and vote count for one cache from the GCVote service and stores them on
 * the given CacheInfo. The cache's GC code and id are sent as form fields, the reply is parsed
 * with HtmlCleaner, and GetNode picks the first vote element by XPath. A reply that cannot be
 * parsed, or has no vote element, is logged and leaves the fields unchanged.
 */
package geocaching.columbus.classes;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.classes.CacheInfo;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class GCVote {
    public static void GetVoteForCache(CacheInfo ci, GpsData base) {


        HttpData data = new HttpData(false, base);
        data.Cookie = "";

        String[] names = {"version", "userName", "password", "waypoint", "cacheIds"};
        String[] values = {"2.4e", "uglyDUMMYusernamesolution", "", ci.GCcode, ci.cacheid};

        String gcvotedata = data.doHttpPost("http://gcvote.com//getVotes.php", names, values, null, false, false, false);
        HtmlCleaner cleaner = new HtmlCleaner();

        TagNode node = null;
        try {
            node = cleaner.clean(gcvotedata);
        } catch (Exception ex) {
            Log.e("ERROR", "E " + ex.getMessage());
        }

        if (node != null) {
            TagNode nod = GetNode(node, "//vote");

            if (nod != null) {
                try {
                    // voteAvg is assigned before voteCnt is parsed, so a bad count leaves the new
                    // average beside the old count.
                    ci.gcvote = Float.parseFloat(nod.getAttributeByName("voteAvg"));
                    ci.gcvotes = Integer.parseInt(nod.getAttributeByName("voteCnt"));
                } catch (Exception e) {
                    Log.e("E", e.toString());
                }
            }
        }
    }

    private static TagNode GetNode(TagNode node, String xpath) {

        TagNode value = null;
        try {
            Object[] nodes = node.evaluateXPath(xpath);
            // Returns null when the XPath matches nothing, which the caller treats as no vote
            // data.
            if (nodes.length > 0) {
                value = (TagNode) nodes[0];
            }
        } catch (XPatherException e) {
            Log.e("E", "" + e.getMessage());
        }

        return value;

    }

}
