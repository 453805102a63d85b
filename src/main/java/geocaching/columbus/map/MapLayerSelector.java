/*
 * Maps an integer layer number to an osmdroid tile source and holds named layer numbers and a list
 * of display labels. GetRenderer picks the source in a switch; any number without a case, for
 * example 0, 1 or 16, falls back to the Mapnik source set before the switch.
 */
package geocaching.columbus.map;

import geocaching.columbus.GpsData;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapLayerSelector {
    /**
     * Built-in layers come from TileSourceFactory; the others are new XYTileSource objects built
     * on each call, and base is passed on only for the GC layer.
     */
    public static ITileSource GetRenderer(GpsData base, int map)    {
            OnlineTileSourceBase mapSource = TileSourceFactory.MAPNIK; //default
                switch (map)
                {
                case MAPBASE: mapSource = TileSourceFactory.BASE;
                        break;
                case MAPMAPNIK: mapSource = TileSourceFactory.MAPNIK; 
                        break;
                case 3: mapSource = TileSourceFactory.MAPQUESTOSM; break;
                case 4: mapSource = TileSourceFactory.MAPQUESTAERIAL; break;
                case 5: mapSource = TileSourceFactory.CYCLEMAP; break;
                case 6: mapSource = TileSourceFactory.PUBLIC_TRANSPORT; break;
                case 7:
                        // XYTileSource arguments are name, resource string, minimum and maximum
                        // zoom (here 8 to 17), a tile size of 256 pixels, file ending and the tile
                        // server base addresses.
                        mapSource = new XYTileSource("OutdooractiveGerman", ResourceProxy.string.unknown, 8, 17, 256, ".png", new String[] {
                                        "http://s0.outdooractive.com/portal/map/",
                                        "http://s1.outdooractive.com/portal/map/",
                                        "http://s2.outdooractive.com/portal/map/",
                                        "http://s3.outdooractive.com/portal/map/"});
                        break;
                case 8:
                        // Same form with zoom 9 to 17.
                        mapSource = new XYTileSource("OutdooractiveAustria", ResourceProxy.string.unknown, 9, 17, 256, ".png", new String[] {
                                        "http://s0.outdooractive.com/austria/map/",
                                        "http://s1.outdooractive.com/austria/map/",
                                        "http://s2.outdooractive.com/austria/map/",
                                        "http://s3.outdooractive.com/austria/map/"});
                        break;
                case 9:
                        mapSource = new XYTileSource("OutdooractiveTyrol", ResourceProxy.string.unknown, 9, 17, 256, ".png", new String[] {
                                        "http://s0.outdooractive.com/suedtirol/map/",
                                        "http://s1.outdooractive.com/suedtirol/map/",
                                        "http://s2.outdooractive.com/suedtirol/map/",
                                        "http://s3.outdooractive.com/suedtirol/map/"});
                        break;
                case 10:
                        // Same form with zoom 6 to 16.
                        mapSource = new XYTileSource("FreemapSlovakiaHiking", ResourceProxy.string.unknown, 6, 16, 256, ".png", new String[] {
                                        "http://t1.freemap.sk/data/layers/presets/T/",
                                        "http://t2.freemap.sk/data/layers/presets/T/",
                                        "http://t3.freemap.sk/data/layers/presets/T/",
                                        "http://t4.freemap.sk/data/layers/presets/T/"});
                        break;
                case MAPNLLAYER: mapSource = TileSourceFactory.FIETS_OVERLAY_NL; 
                        break;
                case 13: mapSource = TileSourceFactory.BASE_OVERLAY_NL; 
                        break;
                case 14: mapSource = TileSourceFactory.ROADS_OVERLAY_NL; 
                        break;
                // Also takes the GpsData base, zoom 0 to 18 and 256 pixel tiles, with the four
                // server addresses passed as separate arguments.
                case MAPGCLAYER: mapSource = new GCXYTileSource(base, "GC", ResourceProxy.string.unknown, 0, 18, 256, ".png", 
				"http://tiles01.geocaching.com/",
				"http://tiles02.geocaching.com/",
				"http://tiles03.geocaching.com/",
				"http://tiles04.geocaching.com/");
                        break; 
                }
                return mapSource;
    }
    
    /**
     * Named layer numbers; MAPBASE, MAPMAPNIK, MAPNLLAYER and MAPGCLAYER are case labels in
     * GetRenderer.
     */
    public final static int MAPBASE = 11;
    public final static int MAPMAPNIK = 2;
    public final static int MAPNLLAYER = 12;
    public final static int MAPNWanderLAYER = 11;
    public final static int MAPGCLAYER = 15;

    /**
     * Fifteen display labels for choosing a layer; the first two name Google map types, the rest
     * name tile layers.
     */
    public final static CharSequence[] layers =new CharSequence[]
    {	   			
    	"Google map normal",
    	"Google map satellite",
	"OSM Mapnik",
	"Mapquest",
	"Mapquest Aerial",
	"OSM Cyclemap",
	"OSM Public transport",
	"Outdooractive.com (German only)" ,
	"Outdooractive.com (Austria only)" ,
	"Outdooractive.com (South Tyrol only)" ,
	"Freemap Slovakia Hiking",
	"Wanderreitkarte.de" ,
	"OpenFietsKaart overlay" ,
	"Netherlands base overlay" ,
        "Netherlands roads overlay"
    };
}
