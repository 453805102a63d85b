package geocaching.columbus.http.factory;

import android.content.Context;
import android.widget.ArrayAdapter;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoCustom;
import geocaching.columbus.http.classes.CacheInfoGC;
import geocaching.columbus.http.classes.CacheInfoOC;
import geocaching.columbus.http.classes.CacheInfoOCCZ;
import geocaching.columbus.http.classes.CacheInfoOCDE;
import geocaching.columbus.http.classes.CacheInfoOCG;
import geocaching.columbus.http.classes.CacheInfoOCNL;
import geocaching.columbus.http.classes.CacheInfoOCPL;
import geocaching.columbus.http.classes.CacheInfoOCUK;
import geocaching.columbus.http.classes.CacheInfoOCUS;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.classes.CacheSearcherGC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache sites by gctype: the cache class and searcher of each, and the site lists of the
 * spinners and of the multi-site search (DB setting "gctypes", type numbers joined by "|").
 */
public class CacheInfoFactory {

	public enum EnumAdapterType {
		Code, Name
	}

	public static class AdapterInfo {
		public int gctype;
		public String code;
		public String name;

		public AdapterInfo(int gctype, String code, String name) {
			this.gctype = gctype;
			this.code = code;
			this.name = name;
		}
	}

	// The searchable sites, in spinner order. A spinner position is stored ("searchsite",
	// "importsite"), so entries are only ever appended.
	private static final List<AdapterInfo> sites = Arrays.asList(
			new AdapterInfo(1, "GC", "geocaching.com"),
			new AdapterInfo(2, "OU", "opencaching.us"),
			new AdapterInfo(3, "OC", "opencaching.de"),
			new AdapterInfo(4, "OZ", "opencaching.cz"),
			new AdapterInfo(5, "OK", "opencaching.org.uk"),
			new AdapterInfo(6, "OP", "opencaching.pl"),
			new AdapterInfo(8, "OX", "opencaching.com"),
			new AdapterInfo(9, "OB", "opencaching.nl"));

	public static CacheInfo GetCache(int gctype) {
		CacheInfo ci;
		switch (gctype) {
		case 1: ci = new CacheInfoGC(); break;
		case 2: ci = new CacheInfoOCUS(2, "us"); break;
		case 3: ci = new CacheInfoOCDE(3, "de"); break;
		case 4: ci = new CacheInfoOCCZ(4, "cz"); break;
		case 5: ci = new CacheInfoOCUK(5, "org.uk"); break;
		case 6: ci = new CacheInfoOCPL(6, "pl"); break;
		// "OS" has no class or searcher of its own: a plain OC cache with the classic searcher.
		case 7: ci = new CacheInfoOC(7, "se"); break;
		case 8: ci = new CacheInfoOCG(); break;
		case 9: ci = new CacheInfoOCNL(9, "nl"); break;
		default: ci = new CacheInfoCustom(); break;
		}
		ci.gctype = gctype;
		return ci;
	}

	/**
	 * geocaching.com has its own searcher; the OC sites get the one CacheInfoOC.GetSearcher
	 * picks. A user point (0) has none.
	 */
	public static CacheSearcher GetCacheSearcher(int gctype, GpsData base) {
		if (gctype == 1)
			return new CacheSearcherGC(base);
		CacheInfo ci = GetCache(gctype);
		if (ci instanceof CacheInfoOC)
			return ((CacheInfoOC) ci).GetSearcher(base);
		return null;
	}

	public static boolean ISOKAPI(int gctype) {
		return gctype == 2 || gctype == 3 || gctype == 5 || gctype == 6 || gctype == 9;
	}

	/** The gctype of a spinner item, given by its code or its name. */
	public static int GetGCType(String label) {
		for (AdapterInfo a : sites)
			if (a.code.equals(label) || a.name.equals(label))
				return a.gctype;
		return 0;
	}

	/** The gctype at a position of the Code adapter; a stale position gives the first site. */
	public static int GetGCType(int position) {
		if (position < 0 || position >= sites.size())
			position = 0;
		return sites.get(position).gctype;
	}

	public static String GetGCTypeString(int gctype) {
		for (AdapterInfo a : sites)
			if (a.gctype == gctype)
				return a.code;
		return gctype == 7 ? "OS" : "";
	}

	public static ArrayAdapter<CharSequence> GetAdapter(Context ctx, EnumAdapterType type) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ctx,
				android.R.layout.simple_spinner_item, GetCharSequence(ctx, type));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static List<AdapterInfo> GetItems(EnumAdapterType type) {
		return sites;
	}

	/** The site labels in spinner order: codes for Code, names otherwise (also for null). */
	public static CharSequence[] GetCharSequence(Context ctx, EnumAdapterType type) {
		CharSequence[] labels = new CharSequence[sites.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = (type == EnumAdapterType.Code) ? sites.get(i).code : sites.get(i).name;
		return labels;
	}

	/** One flag per site of GetCharSequence, from "gctypes" (default as in Finder.ToggleOptions). */
	public static boolean[] GetSelected(GpsData base) {
		List<Integer> types = GetStoredTypes(base);
		boolean[] selected = new boolean[sites.size()];
		for (int i = 0; i < selected.length; i++)
			selected[i] = types.contains(sites.get(i).gctype);
		return selected;
	}

	public static void SetSelected(GpsData base, boolean[] selected) {
		String types = "";
		for (int i = 0; i < selected.length && i < sites.size(); i++)
			if (selected[i])
				types += (types.length() > 0 ? "|" : "") + Integer.toString(sites.get(i).gctype);
		base.db.setSetting("gctypes", types);
	}

	public static String GetSelectedString(GpsData base) {
		String text = "";
		for (int gctype : GetSelectedTypes(base))
			for (AdapterInfo a : sites)
				if (a.gctype == gctype)
					text += (text.length() > 0 ? ", " : "") + a.name;
		return text;
	}

	/** The selected gctypes that have a searcher. */
	public static List<Integer> GetSelectedTypes(GpsData base) {
		List<Integer> types = new ArrayList<Integer>();
		for (int gctype : GetStoredTypes(base))
			for (AdapterInfo a : sites)
				if (a.gctype == gctype && !types.contains(gctype))
					types.add(gctype);
		return types;
	}

	private static List<Integer> GetStoredTypes(GpsData base) {
		String def = Integer.toString(GetGCType(base.GetParam("searchsite", 0)));
		List<Integer> types = new ArrayList<Integer>();
		for (String t : base.db.getSetting("gctypes", def).split("\\|"))
			try {
				types.add(Integer.parseInt(t));
			} catch (NumberFormatException e) {
				// an empty setting means no site
			}
		return types;
	}
}
