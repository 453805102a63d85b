/*
 * Holds the cache list's filter and sort choices, stores them as string settings through base.db,
 * and turns them into an SQL fragment with matching bind arguments. Load and Save mirror each
 * other key by key, and the two Init methods change the sort from the UI. GetQuery and
 * GetQueryParams must be called on the same state, because the "?" placeholders of the first are
 * filled by position from the array of the second. The fragment always begins with " where" or "
 * order by", and any count and offset arguments come last.
 */
package geocaching.columbus;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ListFilter {
	//Filtrovanie
	public boolean DisplayWaypoints = true;
	/**
	 * Like DisplayWaypoints, each Display flag defaults to true, and only a false one adds a
	 * condition in GetQuery.
	 */
	public boolean DisplayCaches = true;
	public boolean DisplayFoundCaches = true;
	public boolean DisplayNotFoundCaches = true;
	public boolean DisplayMyCaches = true;
	/**
	 * Acts only when CacheID is non-empty or id is above -1; it then keeps the cache row and rows
	 * whose parentid or id equals id.
	 */
	public boolean DisplayOnlyCachePoints = false;
	public String CacheID = "";
	public int id = -1;
	/**
	 * -1 means no group filter, 0 selects rows with a null or non-positive groupid, and any other
	 * value binds one groupid parameter.
	 */
	public int GroupID = -1;
	public EnumSortBy SortBy = EnumSortBy.LastFound;
	/**
	 * False means descending.
	 */
	public boolean DirectionAsc = false;
	public String name = ""; // pre filter menu na kesky
	/**
	 * Latitude and Longitude are the reference point for Distance and the lower box corner for
	 * DistanceInterval; the "To" pair is the upper corner.
	 */
	public double Latitude = 0, Longitude = 0, LatitudeTo = 0, LongitudeTo = 0; // koord pre vzdialenos
	/**
	 * An empty list means no type filter.
	 */
	public List<Integer> cacheTypes = new ArrayList<Integer>();
	
	public void Load(GpsData base){
		this.DisplayWaypoints=base.db.getSetting("filterDisplayWaypoints","1").equals("1");
		this.DisplayCaches=base.db.getSetting("filterDisplayCaches","1").equals("1");
		this.DisplayFoundCaches=base.db.getSetting("filterDisplayFoundCaches","1").equals("1");
		this.DisplayNotFoundCaches=base.db.getSetting("filterDisplayNotFoundCaches","1").equals("1");
		this.DisplayMyCaches=base.db.getSetting("filterDisplayMyCaches","1").equals("1");
		this.GroupID = Integer.parseInt(base.db.getSetting("filterGroupID","-1"));

		// Stored codes 0, 1 and 2 map to Name, LastFound and Distance; any other code falls back
		// to LastFound, so DistanceInterval is never restored.
		int sortType = Integer.parseInt(base.db.getSetting("filtersortType","1"));
		switch (sortType) {
		case 0: this.SortBy = EnumSortBy.Name; break;
		case 1: this.SortBy = EnumSortBy.LastFound; break;
		case 2: this.SortBy = EnumSortBy.Distance;
			// The Distance reference point is the location at load time; a null location keeps the
			// previous coordinates.
			Location loc = base.currentLocation();
			if (loc != null){
				this.Latitude = loc.getLatitude();
				this.Longitude = loc.getLongitude();
			}
			break;
		default:this.SortBy = EnumSortBy.LastFound;	break;
		}

		// Stored "0" means ascending, so the default "1" gives descending.
		this.DirectionAsc = base.db.getSetting("filterSortDirection","1").equals("0");
		
		// An empty setting splits to one empty string, which the check below skips; "1,,1000"
		// yields [1, 1000], and a non-numeric entry is logged and dropped.
		String[] types = base.db.getSetting("filterCacheTypes","").split(",");
		
		cacheTypes.clear();
		for (String type: types)
			try{
				if (!type.equals("")){
					int t = Integer.parseInt(type);
					cacheTypes.add(t);
				}
			}
			catch(Exception e){
				Log.e("ELoad",e.getMessage());
			}
	}
	
	public void Save(GpsData base){
		base.db.setSetting("filterDisplayWaypoints",(this.DisplayWaypoints)?"1":"0");
		base.db.setSetting("filterDisplayFoundCaches",(this.DisplayFoundCaches)?"1":"0");
		base.db.setSetting("filterDisplayNotFoundCaches",(this.DisplayNotFoundCaches)?"1":"0");
		base.db.setSetting("filterDisplayCaches",(this.DisplayCaches)?"1":"0");
		base.db.setSetting("filterDisplayMyCaches",(this.DisplayMyCaches)?"1":"0");
		base.db.setSetting("filterGroupID",Integer.toString(this.GroupID));

		// DistanceInterval writes no code, so the previously stored sort stays.
		if (this.SortBy == EnumSortBy.Name) base.db.setSetting("filtersortType","0");
		else if (this.SortBy == EnumSortBy.LastFound) base.db.setSetting("filtersortType","1");
		else if (this.SortBy == EnumSortBy.Distance) base.db.setSetting("filtersortType","2");

		base.db.setSetting("filterSortDirection",(this.DirectionAsc)?"0":"1");
		
		// Joins with commas: [0, 1000] becomes "0,1000", and an empty list becomes "", which Load
		// reads back as empty.
		String cachetypes = "";
		for (int type: this.cacheTypes){
			if (cachetypes.length() > 0)
				cachetypes += ",";
			
			cachetypes += Integer.toString(type); 
		}		
		base.db.setSetting("filterCacheTypes", cachetypes);
	}
	
	public enum EnumSortBy{
		Name,
		LastFound,
		Distance,
		DistanceInterval
	}
	
	
	public void Init(EnumSortBy sortby,boolean directionasc){
		if (sortby != this.SortBy) this.SortBy = sortby;
		this.DirectionAsc = directionasc;
	}
	
	/**
	 * Picking the current sort again flips the direction; switching to LastFound or Distance
	 * starts descending, any other sort ascending.
	 */
	public void Init(EnumSortBy sortby){
		if (sortby != this.SortBy){
			this.SortBy = sortby;
			if (sortby == EnumSortBy.LastFound || sortby == EnumSortBy.Distance) this.DirectionAsc=false;
			else this.DirectionAsc=true;
		}else
			this.DirectionAsc = !this.DirectionAsc; 
	}

	
	public String GetQuery(){
		String query = "";
		
		// The name placeholder comes first, matching the first element of GetQueryParams.
		if (!name.equals("")) // vyhladavame
		{
			if (query.equals("")) query += " where";
			query += " name like ? ";
		}
		// Hiding waypoints keeps rows without a waypointid, and if caches are shown, only those
		// that also have a cacheid.
		if (!this.DisplayWaypoints){
			String and = "";
			query += (query.equals("")) ? " where" : " and";
			if (this.DisplayCaches) and+=" waypointid is null and cacheid not null";
			else and+=" waypointid is null";
			query += and;
		}
		// With waypoints shown, only waypoint rows remain; otherwise only rows with neither id.
		if(!DisplayCaches){
			query += (query.equals("")) ? " where" : " and";
			if(DisplayWaypoints) query += " waypointid is not null ";
			else  query += " cacheid is null and waypointid is null";
		}
		
		if (!this.DisplayFoundCaches){
			query += (query.equals("")) ? " where" : " and";
			query += " founded = 0";
		}
		// Hiding both found and not-found adds "founded = 0 and founded = 1", which no row
		// satisfies.
		if (!this.DisplayNotFoundCaches){
			query += (query.equals("")) ? " where" : " and";
			query += " founded = 1";
		}
		
		if (!this.DisplayMyCaches){
			query += (query.equals("")) ? " where" : " and";
			query += " founded <> 2";
		}
		
		// Adds 3, 1 or 2 placeholders depending on which of CacheID and id are set; GetQueryParams
		// counts the same way.
		if (this.DisplayOnlyCachePoints && ((this.CacheID != null && !this.CacheID.equals("")) || this.id > -1)){
			query += (query.equals("")) ? " where" : " and";
			if (this.CacheID != null && !this.CacheID.equals("") && this.id > -1) {		
				query += " (cacheid=? OR parentid = ? OR id = ?)";
			}
			else if (this.CacheID != null && !this.CacheID.equals(""))
				query += " cacheid=?";
			else if (this.id > -1)
				query += " (parentid = ? OR id = ?)";
		}
		
		// Each missing type among 0, 1 and 2 is excluded, and a missing 1000 restricts to those
		// three; for example [1, 1000] yields "type <> 0 and type <> 2".
		if (cacheTypes.size() > 0){
			if (!cacheTypes.contains(0)){
				query += (query.equals("")) ? " where" : " and";
				query += " type <> 0";
			}
			if (!cacheTypes.contains(1)){
				query += (query.equals("")) ? " where" : " and";
				query += " type <> 1";
			}
			if (!cacheTypes.contains(2)){
				query += (query.equals("")) ? " where" : " and";
				query += " type <> 2";
			}
			if (!cacheTypes.contains(1000)){
				query += (query.equals("")) ? " where" : " and";
				query += " type IN(0,1,2)";
			}

		}
		
		// Bounding-box order is min lat, max lat, min lon, max lon, the same order as the
		// parameters.
		if (SortBy == EnumSortBy.DistanceInterval){
			// osetrime interval vzialenosti
			query += (query.equals("")) ? " where" : " and";
			query += " latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ?";  
		}
		
		if (GroupID != -1) // vyhladavame v adresari groupid
		{
			if (GroupID == 0)
			{
				query += (query.equals("")) ? " where" : " and";
				query += " (groupid is null OR groupid<=0)";
			}
			else // != 0 : // vyhladavame v adresari groupid
			{
				query += (query.equals("")) ? " where" : " and";
				query += " groupid = ?";
			}
		}
		
		if (SortBy == EnumSortBy.Name){
			query += " order by name ";
		}			
		else if (SortBy == EnumSortBy.LastFound){
			query += " order by strftime('%s',ifnull(lastfound,'1-1-000')) "; // when lastfound is null
		}
		else if (SortBy == EnumSortBy.Distance){
			// This is the spherical law of cosines: with the parameters below and columns holding
			// the row's sines and cosines, it equals the cosine of the angular distance, so
			// descending lists the nearest first.
			query += " order by (?*sin_lat + ?*cos_lat * (?*cos_lon-?*sin_lon)) ";
		}
		
		// DistanceInterval adds no order by, so no direction is appended.
		if (SortBy != EnumSortBy.DistanceInterval)
			query += (DirectionAsc)?"asc":"desc";
		
		return query;
	}
	
	
	/**
	 * First sizes the array with the same conditions GetQuery uses, then fills it in placeholder
	 * order; e.g. name "abc", sort Name, count 20, from 40 gives ["%abc%", "20", "40"].
	 */
	public String[] GetQueryParams(int count,int from){
		
		int length = (count > 0) ? 2 : 0; // count+offset
		int index = 0;
		
		if (!name.equals("")) length++;
		
		if (DisplayOnlyCachePoints){
			if(CacheID != null && !CacheID.equals("") && id > -1)
				length+=3;
			else if(CacheID != null && !CacheID.equals(""))
				length+=1;
			else if(id > -1)
				length+=2;
		}
		
		if (SortBy == EnumSortBy.DistanceInterval) {
			length = length+4; // LA1,LA2,LO1,LO2
		}
		
		if (SortBy == EnumSortBy.Distance) {
			length = length+4; // Lat, T, W, W1
		}
		
		// Only a GroupID other than -1 and 0 has a placeholder.
		if (GroupID != -1 && GroupID != 0  ) length++;
		
		String[] param = new String[length];
		if (!name.equals("")) param[index++] = "%"+this.name+"%";
		if (DisplayOnlyCachePoints){
			if(CacheID != null && !CacheID.equals("") && id > -1){
				param[index++] = this.CacheID;
				param[index++] = Integer.toString(this.id);
				param[index++] = Integer.toString(this.id);
			}
			else if(CacheID != null && !CacheID.equals(""))
				param[index++] = this.CacheID;
			else if(id > -1){
				param[index++] = Integer.toString(this.id);
				param[index++] = Integer.toString(this.id);
			}
		}
		
		if (SortBy == EnumSortBy.DistanceInterval){
			param[index++] = Double.toString(this.Latitude); // LA1
			param[index++] = Double.toString(this.LatitudeTo); //LA2
			param[index++] = Double.toString(this.Longitude); //LO1
			param[index++] = Double.toString(this.LongitudeTo); //LO2
		}
		
		if (GroupID != -1 && GroupID != 0){
			param[index++] = Double.toString(GroupID);
		}
		
		// These come after the group argument because the order by expression follows the where
		// clause.
		if (SortBy == EnumSortBy.Distance){
			// Degrees become radians; negating the longitude keeps its cosine and flips its sine,
			// which turns the bracket into cos(row lon − reference lon); Latitude 0 gives "0.0"
			// and "1.0" here.
			param[index++] = Double.toString(Math.sin(Latitude / 180.0 * Math.PI));
			param[index++] = Double.toString(Math.cos(Latitude / 180.0 * Math.PI));
			param[index++] = Double.toString(Math.cos(-Longitude / 180.0 * Math.PI));
			param[index++] = Double.toString(Math.sin(-Longitude / 180.0 * Math.PI));
		}			

		// Count and offset go last, after every fragment placeholder.
		if (count>0){
			param[index++] = Integer.toString(count); //count
			param[index++] = Integer.toString(from);//offset
		}
		
		return param;
	}
}
