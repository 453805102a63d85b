/*
 * Keeps the cache search filters and persists them as one serialized string under a single
 * database setting. Load rebuilds the object from that setting, or returns a fresh instance with
 * every type and status allowed when nothing is stored or deserializing fails; Save writes the
 * object back under the same key. base is transient, so Load must reattach it before Save can
 * reach the database.
 */
package geocaching.columbus.classes;

import android.util.Log;

import geocaching.columbus.GpsData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class FinderOptions implements Serializable {

    public static final int TYPE_TRADITIONAL = 0;
    public static final int TYPE_MULTI = 1;
    public static final int TYPE_MYSTERY = 2;
    public static final int TYPE_OTHER = 1000;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_TEMP_UNAVAILABLE = 2;
    public static final int STATUS_ARCHIVED = 3;
    public int DiffMin = 1;
    public int DiffMax = 5;
    public int TerrainMin = 1;
    public int TerrainMax = 5;
    public int RatingMin = 1;
    public int RatingMax = 5;
    public int SizeMin = 1;
    public int SizeMax = 5;
    public List<String> sizes = new ArrayList<String>();
    public boolean ShowFoundOKAPI = true;
    public boolean ShowFoundGC = true;
    public List<Integer> Type = new ArrayList<Integer>();
    public List<Integer> Status = new ArrayList<Integer>();
    public transient GpsData base;
    private static final long serialVersionUID = -8851761972374450173L;
    private static final String finderoptions = "finderoptions";

    /**
     * Every type and status code is added, so a new instance excludes none.
     */
    public FinderOptions(GpsData _base) {
        base = _base;
        Type.add(TYPE_TRADITIONAL);
        Type.add(TYPE_MULTI);
        Type.add(TYPE_MYSTERY);
        Type.add(TYPE_OTHER);

        Status.add(STATUS_AVAILABLE);
        Status.add(STATUS_TEMP_UNAVAILABLE);
        Status.add(STATUS_ARCHIVED);

    }

    public static FinderOptions Load(GpsData base) {
        FinderOptions f = null;
        String fos = base.db.getSetting(finderoptions, null);
        if (fos == null) {
            f = new FinderOptions(base);
        } else {
            boolean success = false;
            try {
                // Deserializing skips the constructor, so Type and Status are exactly what was
                // saved, and base comes back null until the next line sets it.
                f = (FinderOptions) Serializer.fromString(fos);
                f.base = base;
                success = true;

                // Serialization leaves sizes null when the stored form lacks it, so an empty list
                // is put in.
                if (f.sizes == null) {
                    f.sizes = new ArrayList<String>();

                }

            } catch (IOException e) {
                Log.e("E", "" + e.getMessage());
            } catch (ClassNotFoundException e) {
                Log.e("E", "" + e.getMessage());

            }
            // After a failed read the stored string stays in place and defaults are returned.
            if (!success) {
                f = new FinderOptions(base);
            }
        }

        return f;

    }

    public void Save() {
        try {
            String fos = Serializer.toString(this);
            base.db.setSetting(finderoptions, fos);
        } catch (Exception e) {
            Log.e("E", "" + e.getMessage());
        }
    }

}
