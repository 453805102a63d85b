/*
 * Lists travel bugs from the local database as tblistitem rows. Refresh reloads list through
 * TravelBug.GetTravelBugs using the public search text and the my flag. It must run before the
 * adapter is shown, because getCount and getView read list. getView reuses rows through a
 * ViewHolder kept in each row's tag, and decodes type images from database bytes. Each decoded
 * Bitmap is kept in a map by image key for the life of the adapter.
 */
package geocaching.columbus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

public class TravelBugListAdapter extends BaseAdapter {
	   public List<TravelBug> list;
	public Context mContext;
	GpsData base;
	/**
	 * Filter text passed to GetTravelBugs; changing it has no effect until the next Refresh.
	 */
	public String search="";
	/**
	 * When true, the next Refresh asks GetTravelBugs for the user's own bugs.
	 */
	public boolean my=false;
	public String action = "";
	int called=0;
	private LayoutInflater inflater;
	/**
	 * Decoded bitmaps by image key; entries are never removed, so the map grows with each distinct
	 * key shown.
	 */
	private HashMap<String,Bitmap> CacheBitmap;
	public TravelBugListAdapter(GpsData base)
	{
		this.base=base;
		inflater=(LayoutInflater)base.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CacheBitmap = new HashMap<String,Bitmap>();
	}
	
		/**
		 * Replaces list with a fresh query, and the caller must then notify the list view so it
		 * rebinds.
		 */
		public void Refresh()
		{
		 list= TravelBug.GetTravelBugs(base.db, search, my);
		
		}
		
		public int getCount() {
			 
	     return list.size();
	    }
	    public Object getItem(int position) {
	        
	    	return list.get(position);
	    }
	    public long getItemId(int position) {
	        
	    	// The position doubles as the id, so ids change whenever Refresh reorders the list.
	    	return position;
	    }
	    
    	public View getView(int position, View convertView, ViewGroup parent) {
	         
		
    		 ViewHolder holder;
	         
	         // A new row has its widgets looked up once and stored in the tag, and a recycled row
	         // takes them back from that tag.
	         if (convertView == null)
	         {
	        	 

	        		convertView = inflater.inflate(R.layout.tblistitem, null); 	
	        		
	        		         		 
	        		 holder = new ViewHolder();
	                 holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
	                
	                 holder.ivType=(ImageView) convertView.findViewById(R.id.ivType);
                     holder.ivMy = (ImageView) convertView.findViewById(R.id.ivMy);

	                holder.tvCode = (TextView) convertView.findViewById(R.id.tvCode);

                    holder.tvSpotted = (TextView) convertView.findViewById(R.id.tvSpotted);

	                  convertView.setTag(holder);
	         
	         }
	         else {
	              
	        	  holder =(ViewHolder)convertView.getTag();
	                                              
	         }
	         
	         
	         
	         TravelBug tb = (TravelBug)getItem(position);
	         		// decoded type images are cached by key
	         		if (tb.TypeImage!=null)
                    {
                        if (CacheBitmap.containsKey(tb.TypeImage)) holder.ivType.setImageBitmap(CacheBitmap.get(tb.TypeImage));
	         			else
                        {
                            byte[] data = TravelBug.GetImage(tb.TypeImage,base.db);
                            if (data!=null)
                            {
                                ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
                                Bitmap theImage = BitmapFactory.decodeStream(imageStream);

                                holder.ivType.setImageBitmap(theImage);
                                CacheBitmap.put(tb.TypeImage, theImage);
                            }
                            else
                                holder.ivType.setImageBitmap(null);
                        }
                 }
                 else
                    if(tb.TypeImageSmall!=null)
                        {
                                    if (CacheBitmap.containsKey(tb.TypeImageSmall) ) holder.ivType.setImageBitmap(CacheBitmap.get(tb.TypeImageSmall));
                                    else
                                            {
                                                byte[] data = TravelBug.GetImage(tb.TypeImageSmall, base.db);
                                                if (data!=null)
                                                {
                                                    ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
                                                    Bitmap theImage = BitmapFactory.decodeStream(imageStream);

                                                    holder.ivType.setImageBitmap(theImage);
                                                    CacheBitmap.put(tb.TypeImageSmall,theImage);
                                                }
                                                else
                                                    holder.ivType.setImageBitmap(null);
                                            }
                                }
                    else
                    {
                            holder.ivType.setImageBitmap(null);
                    }







                  holder.tvName.setText(tb.Name);

                 // An empty Spotted or GCcode hides its line with GONE so the row closes the gap;
                 // comparing from the literal means a null value does not throw here.
                 if (!"".equals(tb.Spotted))
                 {
                     holder.tvSpotted.setVisibility(View.VISIBLE);
                     holder.tvSpotted.setText(tb.Spotted);
                 }
                 else
                     holder.tvSpotted.setVisibility(View.GONE);


                 if (!"".equals(tb.GCcode))
                 {
                     holder.tvCode.setVisibility(View.VISIBLE);
                     holder.tvCode.setText(tb.GCcode);
                 }
                 else
                     holder.tvCode.setVisibility(View.GONE);


                 // The my flag of each bug shows or removes the owner icon.
                 holder.ivMy.setVisibility(tb.My?View.VISIBLE:View.GONE);


	    return convertView;
	    }
	    
 /**
  * Widget references for one row, stored as the row's tag so findViewById runs only when a row is
  * inflated.
  */
 class ViewHolder
 {
	    TextView tvName;

	    ImageView ivType;

        TextView tvCode;
        ImageView ivMy;

        TextView tvSpotted;

	    }

	 
	}
