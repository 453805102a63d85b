/*
 * Binds CacheInfo entries to rows of the cachelistitem layout, and can also fill the same widget
 * set inside a Dialog or the hosting Activity. getView returns one shared ad view for entries
 * whose cacheid is "advert". For any other entry it inflates or reuses a row and passes it to
 * FillLayout. FillLayout looks the widgets up into instance fields, and FillDetails then writes
 * text, colours, icons and click listeners into them, so each lookup must be followed by its own
 * FillDetails before the next bind. FillDetails also matches entries that have no local id against
 * the database copy, saving state or found changes and writing the stored id back into the entry.
 */
package geocaching.columbus.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import geocaching.columbus.CacheNote;
import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.components.Ads;
import geocaching.columbus.components.ImageViewArrow;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.util.List;

public class CacheAdapter extends ArrayAdapter<CacheInfo> {

          /**
           * One advert view shared by every advert entry, created the first time one is bound.
           */
          private View adview;
          /**
           * Id of the most recently bound cache, which the note click uses when rows carry no id
           * tag.
           */
          private int id =0;

          /**
           * Set once getView binds a list row and never cleared; from then on the note click reads
           * the id from the tag of the note icon's parent view.
           */
          boolean idfromview=false;


   TextView tvName;

   ImageView ivTB;
   TextView tvSize;
   TextView tvDifTerrain;
   TextView tvAuthor;
   ImageView ivType;
   TextView tvCountry;
   ImageViewArrow ivDistance;
   TextView tvDistance;
   ImageView ivFounded;

   ImageView ivNote;
   ImageView ivMemory;
   TextView tvGCtype;
   CheckBox chbSelect;
   /**
    * When true, every row shows its selection checkbox.
    */
   boolean select = false;


    private Utils utils;

           GpsData base;

    /**
     * Leaves items unset while getView indexes items, so this form suits the FillLayout overloads
     * that take a Dialog or no view.
     */
    public CacheAdapter(GpsData base) {

            super(base.ctx , 0);
         this.base=base;

         this.utils= new Utils(base);
    }



    private List<CacheInfo> items;



    /**
     * items is the list getView indexes by position, and selected decides whether rows show the
     * checkbox.
     */
    public CacheAdapter(GpsData base, int textViewResourceId, List<CacheInfo> items,boolean selected) {

        super(base.ctx , textViewResourceId, items);

        this.items = items;

        this.base=base;

        this.utils= new Utils(base);
        this.select = selected;
    }

                /**
                 * Builds rows without a selection checkbox.
                 */
                public CacheAdapter(GpsData base, int textViewResourceId, List<CacheInfo> items) {

                this(base, textViewResourceId, items,false);

            }

    /**
     * Returns the shared ad view for advert entries and a bound cache row for all others, so the
     * same list can mix both kinds.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        View vv;
        final CacheInfo o = items.get(position);

        // An entry whose cacheid is "advert" marks an ad slot rather than a cache.
        if(o.cacheid!=null && o.cacheid.equals("advert"))
        {

            // the advert view is created once and reused
            if (adview==null)
            {
                Ads ads = new Ads(base.ctx);
                adview =  ads.GetView(false);
            }
            vv=adview;

        }
        else
                {


                idfromview=true;
                vv=v;
                // a recycled advert view cannot be reused for a cache row
                if (vv == null || vv instanceof AdView || vv instanceof TextView) {
                        LayoutInflater vi = (LayoutInflater) base.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        vv = vi.inflate(R.layout.cachelistitem, null);
                }
                        if (o != null) {

                            // The note click later parses this tag back into the cache id.
                            vv.setTag(Integer.valueOf(o.id));

                           FillLayout(o,vv,position);


                }
        }



        return vv;

    }

    /**
     * Looks up the row's widgets into the shared fields, then shows size and D/T only when either
     * rating is nonzero. The VISIBLE branch is needed because a recycled row may have been hidden
     * by an earlier entry.
     */
    public void FillLayout(final CacheInfo o,View v,int position)
    {
        tvName = (TextView) v.findViewById(R.id.tvName);


        tvSize = (TextView) v.findViewById(R.id.tvSize);
        tvDifTerrain = (TextView) v.findViewById(R.id.tvDifTerain);
        tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);

        ivType = (ImageView) v.findViewById(R.id.ivType);
        tvCountry = (TextView) v.findViewById(R.id.tvCountry);
        ivDistance = (ImageViewArrow) v.findViewById(R.id.ivDistance);
        tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        ivMemory = (ImageView) v.findViewById(R.id.ivMemory);
        ivFounded = (ImageView) v.findViewById(R.id.ivFounded);

        ivTB = (ImageView) v.findViewById(R.id.ivTB);
        ivNote=(ImageView) v.findViewById(R.id.ivNote);
        tvGCtype=(TextView) v.findViewById(R.id.tvGCtype);
        chbSelect=(CheckBox) v.findViewById(R.id.chbSelect);

        if (o.terain ==  0 && o.difficulty == 0) {
            tvSize.setVisibility(View.GONE);
            tvDifTerrain.setVisibility(View.GONE);
        } else {
            tvSize.setVisibility(View.VISIBLE);
            tvDifTerrain.setVisibility(View.VISIBLE);
        }

        FillDetails(o,v,position);
    }

    /**
     * Same lookup inside a dialog, but it only hides size and D/T and never shows them again;
     * FillDetails runs with a null view and position -1.
     */
    public void FillLayout(CacheInfo o,Dialog v)
    {
        tvName = (TextView) v.findViewById(R.id.tvName);
        tvSize = (TextView) v.findViewById(R.id.tvSize);
        tvDifTerrain = (TextView) v.findViewById(R.id.tvDifTerain);
        tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
        ivType = (ImageView) v.findViewById(R.id.ivType);
        tvCountry = (TextView) v.findViewById(R.id.tvCountry);
        ivDistance = (ImageViewArrow) v.findViewById(R.id.ivDistance);
        tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        ivMemory = (ImageView) v.findViewById(R.id.ivMemory);
        ivFounded = (ImageView) v.findViewById(R.id.ivFounded);
        ivTB = (ImageView) v.findViewById(R.id.ivTB);
        ivNote=(ImageView) v.findViewById(R.id.ivNote);
        tvGCtype=(TextView) v.findViewById(R.id.tvGCtype);
        chbSelect=(CheckBox) v.findViewById(R.id.chbSelect);

        if (o.terain ==  0 && o.difficulty == 0) {
            tvSize.setVisibility(View.GONE);
            tvDifTerrain.setVisibility(View.GONE);
        }


        FillDetails(o, null);
    }

    /**
     * Looks the widgets up in the hosting screen, so base.ctx must be an Activity whose layout
     * holds these ids, or the cast and the later calls fail.
     */
    public void FillLayout(CacheInfo o)
    {
        tvName = (TextView) ((Activity)base.ctx).findViewById(R.id.tvName);
        tvSize = (TextView) ((Activity)base.ctx).findViewById(R.id.tvSize);
        tvDifTerrain = (TextView) ((Activity)base.ctx).findViewById(R.id.tvDifTerain);
        tvAuthor = (TextView) ((Activity)base.ctx).findViewById(R.id.tvAuthor);
        ivType = (ImageView) ((Activity)base.ctx).findViewById(R.id.ivType);
        tvCountry = (TextView) ((Activity)base.ctx).findViewById(R.id.tvCountry);
        ivDistance = (ImageViewArrow) ((Activity)base.ctx).findViewById(R.id.ivDistance);
        tvDistance = (TextView) ((Activity)base.ctx).findViewById(R.id.tvDistance);
        ivMemory = (ImageView) ((Activity)base.ctx).findViewById(R.id.ivMemory);
        ivFounded = (ImageView) ((Activity)base.ctx).findViewById(R.id.ivFounded);
        ivTB = (ImageView) ((Activity)base.ctx).findViewById(R.id.ivTB);
        ivNote=(ImageView) ((Activity)base.ctx).findViewById(R.id.ivNote);
        tvGCtype=(TextView) ((Activity)base.ctx).findViewById(R.id.tvGCtype);
        chbSelect=(CheckBox) ((Activity)base.ctx).findViewById(R.id.chbSelect);

        if (o.terain ==  0 && o.difficulty == 0) {
            tvSize.setVisibility(View.GONE);
            tvDifTerrain.setVisibility(View.GONE);
        }

        FillDetails(o, null);
    }


    /**
     * Binds without a list position by passing -1.
     */
    private void FillDetails(CacheInfo o,View v)
    {
        FillDetails(o, v,-1);
    }

    /**
     * Writes one entry into the widgets last found by FillLayout. Country, size and author are
     * cleared first so that a recycled row never keeps another cache's text when this entry leaves
     * them out.
     */
    private void FillDetails(final CacheInfo o, View v,int position)
    {

        id=o.id;

        tvCountry.setText("");
        tvSize.setText("");
        tvDifTerrain.setText("");



        tvAuthor.setText("");



        ivTB.setVisibility(o.TravelBugs>0?View.VISIBLE:View.INVISIBLE );

       chbSelect.setChecked(o.selected);
       chbSelect.setVisibility(select?View.VISIBLE:View.GONE);

        // The listener captures o, so ticking the box writes into the entry itself; each bind
        // replaces the listener for the entry now shown.
        chbSelect.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {
                  o.selected= ((CheckBox) v).isChecked();
            }
        });

        // caches that are not enabled are struck through
        if (o.State!=CacheInfo.EnumCacheState.Enabled)
        {
                    tvName.setPaintFlags(tvName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

           // Archived caches turn red; any other state that is not Enabled turns light grey.
           if (o.State == CacheInfo.EnumCacheState.Archived) {
               tvName.setTextColor(Color.RED);
           } else {

               tvName.setTextColor(Color.rgb(200, 200, 200));
           }

        }
        else
        {
            // The flag is cleared because a recycled row may still be struck through from an
            // earlier entry.
            tvName.setPaintFlags(tvName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            tvName.setTextColor(Color.WHITE);
        }

        // With coordinates and a known device location, distance and bearing are computed live,
        // and a zero latitude or longitude counts as missing. Otherwise a preformatted Distance
        // string is shown with the arrow's direction left as it was, and with neither both are
        // hidden.
        if (o.Latitude!=0 && o.Longitude!=0 && base.currentLocation()!=null)
        {

            Location l=new Location("my");
            l.setLatitude(o.Latitude);
            l.setLongitude(o.Longitude);

            ivDistance.setVisibility(View.VISIBLE);
            tvDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(utils.Distance(base.currentLocation(),l));
            // bearingTo gives degrees east of true north in the range -180 to 180, and the cast
            // truncates toward zero, so 45.9 becomes 45 and -10.7 becomes -10.
            ivDistance.setDirection((int)base.currentLocation().bearingTo(l));
        }
        else
            if (o.Distance!=null && !o.Distance.equals(""))
            {
                ivDistance.setVisibility(View.VISIBLE);
                tvDistance.setVisibility(View.VISIBLE);
                tvDistance.setText(o.Distance);
            }
            else
            {
                ivDistance.setVisibility(View.INVISIBLE);
                tvDistance.setVisibility( View.INVISIBLE);
            }




        // The note icon appears only for a non-empty note, and a click opens CacheNote for this
        // cache with no history entry.
        if (o.Note!=null && !o.Note.equals(""))
        {
            ivNote.setVisibility(View.VISIBLE);

            ivNote.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {


                    Intent i = new Intent(base.ctx, CacheNote.class);

                    // in a list the row tag holds the cache id
                    i.putExtra("id",idfromview?Integer.parseInt(((View)v.getParent()).getTag().toString()):id);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    base.ctx.startActivity(i);

                }
            });
        }
        else ivNote.setVisibility(View.GONE);

        // A nonzero gctype is shown as its text from CacheInfoFactory; zero hides the label.
        if (o.gctype!=0)
        {
               tvGCtype.setVisibility(View.VISIBLE);
               tvGCtype.setText(CacheInfoFactory.GetGCTypeString(o.gctype));

        }
        else tvGCtype.setVisibility(View.GONE);

        tvAuthor.setText(o.author);


        ivType.setImageResource(o.ResourceType());
        // For a waypoint or child entry (waypointid set, or parentid 0 or more), the country is
        // prefixed with the cache string resource and a colon.
        if (!o.Country.equals(""))
            {
                if (o.waypointid != null || o.parentid > -1)
                    tvCountry.setText(base.ctx.getResources().getString(R.string.cache) +  ": " + o.Country);
                else tvCountry.setText(o.Country);
            }


        // The GC code is put in front of whatever country text is already set, so code GC12 and
        // country text "Spain" give "GC12 Spain".
        if (!o.GCcode.equals(""))

            tvCountry.setText(o.GCcode + " "+ tvCountry.getText());


                                // A positive id means the entry is stored locally. An id of 0 with
                                // a cacheid and an open database triggers a lookup, and negative
                                // ids leave the icon hidden.
                                ivMemory.setVisibility(View.INVISIBLE);

                                if (o.id>0)
                                {
                                    ivMemory.setVisibility(View.VISIBLE);
                                }
                                else
                                    if (o.id==0 && o.cacheid!=null && !o.cacheid.equals("") && base.db!=null)
                                    {
                                        // sync state and found flag with the stored copy
                                        CacheInfo ciStored = CacheInfo.GetByCacheID(base.db, o.cacheid);


                                        if (ciStored != null) {

                                            // Writing the stored id back means later binds of this
                                            // entry take the id>0 branch and skip the query.
                                            o.id = ciStored.id;

                                            boolean change= false;


                                            // The stored copy takes the listed state. A found
                                            // value of 1 or 2 is copied only while the stored copy
                                            // still has 0, so a found mark already stored is never
                                            // overwritten. The copy is saved only when something
                                            // changed.
                                            if (ciStored.State != o.State) {change=true; ciStored.State = o.State;}

                                            if (ciStored.Founded==0 && (o.Founded==1 || o.Founded==2))
                                            {change=true;ciStored.Founded = o.Founded;}

                                            if (change)
                                                ciStored.Save(base.db);

                                            ivMemory.setVisibility(View.VISIBLE);
                                        }
                                   }

                        // Founded 1 shows the smile icon, 2 shows the star, and any other value
                        // hides the icon.
                        if (o.Founded == 1) {
                            ivFounded.setImageResource(R.drawable.icon_smile);
                            ivFounded.setVisibility(View.VISIBLE);
                        }
                        else
                            if (o.Founded == 2 )
                            {
                                ivFounded.setVisibility(View.VISIBLE);
                                ivFounded.setImageResource(R.drawable.icon_star);

                            }
                                else ivFounded.setVisibility(View.INVISIBLE);




                    tvName.setText(o.Name);

                   // Ratings are joined as "D" + difficulty + "/T" + terain in Java's string form;
                   // when both are zero the fields are emptied.
                   if (o.difficulty > 0 || o.terain > 0 )
                     {

                        tvSize.setText(o.GetSize());
                        tvDifTerrain.setText("D" + o.difficulty + "/T" + o.terain);
                     }
                    else
                     {

                         tvSize.setText("");
                         tvDifTerrain.setText("");
                     }


    }






}
