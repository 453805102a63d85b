/*
 * Looks up a free-text address passed in the launching intent, lists the matching places, and
 * opens the cache list at the place the user taps. onCreate reads the extras and starts a worker
 * thread. That thread asks the platform Geocoder for up to 20 matches, stores them in the shared
 * addresses field and posts RunAfterDetail to the UI-thread handler. RunAfterDetail closes the
 * wait dialog and then either shows a toast or binds the results through AddressAdapter, so the
 * list is filled only after the lookup ends.
 */
package geocaching.columbus;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.core.TabActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Addresses  extends TabActivity{
	private String address = "";
	TextView text1;
	ListView lList;
	int gctype;
	/**
	 * Created along with the activity, so it is bound to the UI thread's looper; posting to it is
	 * how the worker thread hands results back to code that touches views.
	 */
	final Handler mHandler = new Handler();
    /**
     * Written by the worker thread and read by RunAfterDetail and the item click listener; stays
     * null if the geocoder throws.
     */
    List<Address> addresses=null;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base.Init(R.layout.addresses_list);
    
        Bundle extras = getIntent().getExtras();  
        if (extras != null)
        	{
	            address = extras.getString("address");
	            gctype = extras.getInt("gctype");
        	}
        if (address == null || address.equals("")) {
            finish();
            }     
        lList = (ListView)findViewById(R.id.lList); 
        
        base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
        base.mProgressDialogThread = new SafeThread() {    		
        	public void run()
        	{
        		 Looper.prepare();
        	     Geocoder geocoder = new Geocoder(base.ctx, Locale.getDefault());
		        
			        	try {
							// A blocking lookup capped at 20 results; on IOException the error is
							// only logged and addresses keeps its previous value.
							addresses = geocoder.getFromLocationName(address, 20);
						} catch (IOException e) {
		    				Log.e("E geocoder", "" + e.getMessage());
						}
			    // Posted whether or not the lookup succeeded, so the wait dialog is closed either
			    // way.
			    mHandler.post(RunAfterDetail);	
          	 };
        };
        base.mProgressDialogThread.start();
    }

    final Runnable RunAfterDetail = new Runnable(){
    	public void run() {
    		base.CloseDialog(); 
    	     
    		// Null covers a failed lookup; size 0 covers a lookup that found nothing.
    		if (addresses==null || addresses.size() == 0)
            {
            base.MakeToast(R.string.no_addresses);
            } else {        
            	
            	AddressAdapter addressAdapter = new AddressAdapter(android.R.layout.simple_list_item_1, addresses);
    			
            	lList.setAdapter(addressAdapter);
            	
            	
            	lList.setTextFilterEnabled(true);
                lList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
                		
                		// The adapter was built on this same list, so the row position indexes the
                		// tapped result directly.
                		Address adresa = addresses.get(position);
						Intent i = new Intent(base.ctx, CacheList.class);  
	                	i.putExtra("lat", adresa.getLatitude());
	    	        	i.putExtra("lon", adresa.getLongitude());
	            	  	// Passes the original search text, not the chosen result's address lines.
	            	  	i.putExtra("adresa", address);
	            	  	i.putExtra("gctype", gctype);
	            	  	base.StartActivity(i);
            	  	
                	  }

                });
            	
            }
    		
    	}
    };
   
   
    public class AddressAdapter extends ArrayAdapter<Address> {
    	public AddressAdapter(int textViewResourceId, List<Address> items) {
    		 super(base.ctx, textViewResourceId, items);
    		 addresses = items;
    		}
    	
    	 List<Address> addresses = null;
    	 
    	
    	  /**
    	   * Reuses convertView when the list recycles a row and inflates address_list_item only
    	   * when it is null.
    	   */
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	    View v = convertView;
    	    if (v == null) {
    	      LayoutInflater vi = (LayoutInflater)base.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	      v = vi.inflate(R.layout.address_list_item, null);
    	      }
    	    
    	    Address adresa = addresses.get(position);
    	    
    	    if (adresa != null) {
    	      String ad = "";
    	      // Joins address lines in index order until getAddressLine returns null, with a line
    	      // break between them; for example, lines "Main St 1" and "Springfield" give those
    	      // two texts on separate lines.
    	      for(int index = 0;
			            adresa.getAddressLine(index) != null;
			            index++) {
			      if (ad.length() > 0) ad += "\n";
			      ad += adresa.getAddressLine(index);
              }
    	      
    	      TextView addressitem = (TextView)v.findViewById(R.id.text1);
    	      addressitem.setText(ad);
    	      }
    	    
    	    return v;
    	  }

    }
    
}
