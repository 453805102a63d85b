/*
 * Lets the user choose the app background type from a spinner and saves the choice, with its
 * colours or image, as database settings. onCreate loads the stored type, colours, angle and image
 * path into the fields. It wires three colour picker dialogs that write hex strings back into the
 * colour boxes and fills the spinner from one of two string arrays depending on API level. Picking
 * a spinner item only toggles which input group is visible. Nothing is stored until OK runs Save,
 * which checks the inputs for the selected type, writes the settings and closes the screen. The
 * image path can also be filled from a file picker through onActivityResult.
 */
package geocaching.columbus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import geocaching.columbus.components.ColorPickerDialog;
import geocaching.columbus.core.TabActivity;

import java.io.File;

public class Background  extends TabActivity {
	
	private Button buttonCancel;
    private Button buttonOK;
    
    private LinearLayout lFile;
    private LinearLayout lGradient;
    private LinearLayout lSolid;
    
    private EditText etColor1;
    private ImageView ivPicker1;
    private EditText etColor2;
    private ImageView ivPicker2;
    private EditText etColor3;
    private ImageView ivPicker3;
    private EditText etImage;
    private EditText etAngle;
    private ImageView ivFilePicker;
    
    /**
     * Request code that ties the picker's reply in onActivityResult to the request made in
     * openFile.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    
    private Spinner sType;
    
    ColorPickerDialog dialog1;
    ColorPickerDialog dialog2;
    ColorPickerDialog dialog3;
      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		base.Init(R.layout.background);
    
		etColor1 = (EditText) findViewById(R.id.etColor1);
		ivPicker1 = (ImageView) findViewById(R.id.ivPicker1);
		
		etColor2 = (EditText) findViewById(R.id.etColor2);
		ivPicker2 = (ImageView) findViewById(R.id.ivPicker2);
		
		etColor3 = (EditText) findViewById(R.id.etColor3);
		ivPicker3 = (ImageView) findViewById(R.id.ivPicker3);
		
		etImage = (EditText) findViewById(R.id.etImage);		
		etAngle = (EditText) findViewById(R.id.etAngle);
		ivFilePicker = (ImageView) findViewById(R.id.ivFilePicker);
		
		lSolid = (LinearLayout) findViewById(R.id.lSolid);		
		lFile = (LinearLayout) findViewById(R.id.lFile);
		lGradient = (LinearLayout) findViewById(R.id.lGradient);
		
		sType = (Spinner) findViewById(R.id.sType);
		
		buttonOK = (Button) findViewById(R.id.buttonOK);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);      
    
        // Stored as the spinner position in text form, defaulting to "0"; it is parsed again
        // further down to restore the selection.
        String bgtype = base.db.getSetting("background_type", "0");
        
        etColor1.setText(base.db.getSetting("bgcolor", ""));
        etColor2.setText(base.db.getSetting("bgcolorStart", ""));
        etColor3.setText(base.db.getSetting("bgcolorEnd", ""));
        etAngle.setText(base.db.getSetting("bgAngle", ""));
        etImage.setText(base.db.getSetting("bgImage", ""));
        
        // Each initial dialog colour falls back to 0 when the stored text is empty or not a colour
        // string, because Color.parseColor throws on those and the exception is ignored.
        int clr1= 0;
        try
        {         
        	clr1 = Color.parseColor(etColor1.getText().toString());
        }
        catch(Exception ex)
        {
        	
        }
        int clr2= 0;
        try
        {
        	clr2 = Color.parseColor(etColor2.getText().toString());
        }
        catch(Exception ex)
        {
        	
        }
        int clr3 = 0;
        try
        {
        	clr3 = Color.parseColor(etColor3.getText().toString());
        }
        catch(Exception ex)
        {
        	
        }
        
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            			finish();          
                    }
            });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            			Save();     
                     }
            });
        
         dialog1 = new 
        	ColorPickerDialog(this,new ColorPickerDialog.OnColorChangedListener() {
				public void colorChanged(int color) {
					// Integer.toHexString writes the ARGB value as hex; for example, opaque red
					// 0xFFFF0000 becomes "#ffff0000", which Color.parseColor reads back.
					etColor1.setText("#" + Integer.toHexString(color));
				}
			},
			clr1);
        
         
        dialog2 = new 
    	ColorPickerDialog(this,new ColorPickerDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				etColor2.setText("#" + Integer.toHexString(color));
			}
		},
		clr2);
        
        dialog3 = new 
    	ColorPickerDialog(this,new ColorPickerDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				etColor3.setText("#" + Integer.toHexString(color));
			}
		},
		clr3);
        
          
        	 
       ivPicker1.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) { 
        	   dialog1.show();   
           }
          });
           
       ivPicker2.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) { 
        	   dialog2.show();   
           }
          });
           
       ivPicker3.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) { 
        	   dialog3.show();   
           }
          });
       
       ivFilePicker.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {
        	   openFile();
           }
          });
       
       // Selection only changes which input group is shown; Save reads the chosen position again.
       sType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            	
            	SetVisibility(Integer.toString(position));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
       
       
       // Build.VERSION.SDK holds the API level as a string. Levels at or above ECLAIR_0_1 load
       // background_type_array, and lower ones load background_type_old_api_array.
       if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_0_1)
	         {
	    	   ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		                this, R.array.background_type_array, android.R.layout.simple_spinner_item);
		    
	    	   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	   sType.setAdapter(adapter);
	         } else
	         {
	        	 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			                this, R.array.background_type_old_api_array, android.R.layout.simple_spinner_item);
			    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    sType.setAdapter(adapter); 	 
	         }
      
       // Runs after the adapter is set so the stored position can be checked against it. A stored
       // value that is not a number throws and is only logged, leaving the default selection.
       try {
    	   
    	   if (sType.getItemAtPosition(Integer.parseInt(bgtype)) != null) sType.setSelection(Integer.parseInt(bgtype));    	   
    	   
       } catch (Exception ex) {
    	   Log.e("ERROR", "" + ex.getMessage());    	   
       }
       
	}

	/**
	 * Hides all three groups first, so at most one is visible: "1" shows the file input, "2" the
	 * gradient inputs and "3" the solid colour input. Any other position, such as 0 or 4, shows
	 * none.
	 */
	private void SetVisibility(String id)
    {
    	lSolid.setVisibility(View.GONE);
    	lFile.setVisibility(View.GONE);
    	lGradient.setVisibility(View.GONE);
    	
    	if (id.equals("1")) lFile.setVisibility(View.VISIBLE);
    	else
    	if(id.equals("2")) lGradient.setVisibility(View.VISIBLE);    	
    	else
    	if(id.equals("3")) lSolid.setVisibility(View.VISIBLE);
    }
	
	 private void Save()
	 {
		 // Positions 0 and 4 need no inputs and store only the type. For 1 to 3, a failed check
		 // shows a toast and keeps the screen open, so the previously stored values stay.
		 int btype = sType.getSelectedItemPosition();
		 if (btype == 0 || btype ==4)
		 {
			 base.db.setSetting("background_type", Integer.toString(btype));
			 finish();
		 } else	
		 if (btype == 1)
		 {
			 File f = new File(etImage.getText().toString());
			 if (!f.exists()){
				 base.MakeToast(R.string.file_not_exists);
			 } else
			 if (!(f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".jpg")))
			 {
				 base.MakeToast(R.string.file_type);  
			 } else
			 {
				 Utils u = new Utils(base);
				 // The image is resized and stored before the settings are written; bgImage keeps
				 // the path as typed in the field.
				 u.ResizeAndStoreImageBackground(etImage.getText().toString());
				 base.db.setSetting("background_type", Integer.toString(btype));
				 base.db.setSetting("bgImage", etImage.getText().toString());
				 finish();
			 }
			  
		 } else	
		 if (btype == 2)
		 {
			 int clr2=0;
			 int clr3=0;
			 int angle=0;
			 
			 // All three values are parsed inside one try, so one bad colour or a non-integer
			 // angle rejects the whole gradient and nothing is saved.
			 try
		        {
		        	clr2 = Color.parseColor(etColor2.getText().toString());
		        	clr3 = Color.parseColor(etColor3.getText().toString());
		        	angle = Integer.parseInt(etAngle.getText().toString());
		        	
		        	View v = new View(this);
		        	v.setBackgroundColor(clr2); 
		        	v.setBackgroundColor(clr3); 
		        }
		        catch(Exception ex)
		        {
		        	base.MakeToast(R.string.invalid_colors);
		        	return;
		        }
			 
			 base.db.setSetting("background_type", Integer.toString(btype)); 
			 base.db.setSetting("bgcolorStart", etColor2.getText().toString());
			 base.db.setSetting("bgcolorEnd", etColor3.getText().toString());
			 // The angle is saved from the parsed int, not from the raw text, so "045" is stored
			 // as "45".
			 base.db.setSetting("bgAngle", Integer.toString(angle));
			 finish();
		 } else	
		 if (btype == 3)
		 {
			 
			 int clr1=0;
			 
			 try
		        {
		        	// Unlike the gradient branch, only the solid colour is checked here, so an
		        	// invalid gradient colour does not block saving a solid background.
		        	clr1 = Color.parseColor(etColor1.getText().toString());
		        	View v = new View(this);
		        	v.setBackgroundColor(clr1);
		        }
		        catch(Exception ex)
		        {
		        	base.MakeToast(R.string.invalid_color);
		        	return;
		        } 
			 
			 base.db.setSetting("background_type", Integer.toString(btype)); 
        	 base.db.setSetting("bgcolor", etColor1.getText().toString());
        	 
			
			finish();
		 }
	 }
	      
  	/**
  	 * Tries the generic GET_CONTENT chooser first. It falls back to the pick-file intent built
  	 * above, which carries the current path, title and button text, and shows a toast only when
  	 * neither action has a handler.
  	 */
  	private void openFile()
  	{
  	String fileName = etImage.getText().toString();
  	Intent intent = new Intent("org.openintents.action.PICK_FILE");
  	intent.setData(Uri.parse("file://" + fileName));
  	intent.putExtra("org.openintents.extra.TITLE", getString(R.string.open_title));
  	intent.putExtra("org.openintents.extra.BUTTON_TEXT",  getString(R.string.open_button));
  	try {
  		Intent content = new Intent("android.intent.action.GET_CONTENT");
  		content.setType("file/*");
  		startActivityForResult(content, PICKFILE_RESULT_CODE);
  	} catch (ActivityNotFoundException e) {
  		try {   
  				startActivityForResult(intent, PICKFILE_RESULT_CODE);

  		} catch (ActivityNotFoundException e1) {
  			Toast.makeText(this, R.string.no_filemanager_installed,
  				Toast.LENGTH_SHORT).show();
  		}
  	}
  	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case (PICKFILE_RESULT_CODE):
			if (resultCode==RESULT_OK) {
				String newFileName = data.getData().getPath();
				if (newFileName != null) {
					if (newFileName.startsWith("file://"))
						newFileName = newFileName.substring(7);
					if (newFileName.startsWith("/mimetype//.")) newFileName = newFileName.substring("/mimetype//.".length());
					etImage.setText(newFileName);
				}
			}
			break;
		}
	}

}
