/*
 * Imports caches from an XML file chosen by the user. The file picker fills the path field and
 * reveals the start button. Start parses the file with SAX on a worker thread and tags every
 * imported cache with the group chosen in the spinner. The source spinner picks the handler: type
 * 1 uses SaxHandler, and any other type uses SaxHandlerDetailOC with a cache object from
 * CacheInfoFactory. Its position is stored as "importsite" and restored on the next launch. The
 * worker writes the result into count and posts endImport, which runs on the UI thread and reports
 * the count or the no-file message.
 */
package geocaching.columbus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.saximport.SaxHandler;
import geocaching.columbus.saximport.SaxHandlerDetailOC;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Import extends TabActivity {

	/**
	 * The two request codes belong to the two picker intents in openFile, and onActivityResult
	 * treats them the same.
	 */
	private static final int PICKFILE_RESULT_CODE = 1;
	protected static final int REQUEST_CODE_PICK_FILE_OR_DIRECTORY = 2;
	protected EditText mEditText;
	Context mContext;
	Button btnStart;
	Spinner sGCType;
	Spinner sGroup;
	TextView tvMessage;
	List<Group> grouplist;

	/**
	 * Created when the activity is built on the UI thread, so runnables posted from the worker run
	 * there.
	 */
	final Handler mHandler = new Handler();
	String sprava = "";
	/**
	 * Written by the worker and read by endImport; -1 signals that no parse completed.
	 */
	int count;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.importcache);
		mContext = this;
		mEditText = (EditText) findViewById(R.id.file_path);
		tvMessage = (TextView) findViewById(R.id.tvMessage);

	    ImageButton buttonFileManager = (ImageButton) findViewById(R.id.file_manager);
	    buttonFileManager.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	                openFile();
	        }
	    });

	    sGroup = (Spinner)findViewById(R.id.sGroup);
	    grouplist = Group.GetAll(base.db);
    	Group g = new Group();
    	g.Name = getString(R.string.no_group);
    	// The "no group" entry at index 0 hands -1 to the import handlers as its group.
    	g.ID = -1;
    	grouplist.add(0,g);
		String groups[]= new String[grouplist.size()];
		for(int ii=0;ii<grouplist.size();ii++) {
			groups[ii] = grouplist.get(ii).Name;
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
		        android.R.layout.simple_spinner_item, groups);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sGroup.setAdapter(adapter);

	    tvMessage.setText("");
		btnStart = (Button) findViewById(R.id.btnStart);
		// Stays hidden until onActivityResult receives a picked file.
		btnStart.setVisibility(View.INVISIBLE);
		btnStart.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				tvMessage.setText("");
				SafeThread t = new SafeThread(){
					@Override
					public void run() {
					    // Gives the worker thread a Looper, which Android requires before code on
					    // that thread creates a Handler.
					    Looper.prepare();
			    		StartImport();
			    		mHandler.post(endImport);
					}
				};
			    base.mProgressDialogThread = t;
			    t.start();
			}
		});

		sGCType = (Spinner) findViewById(R.id.sGCType);
	    sGCType.setAdapter(CacheInfoFactory.GetAdapter(base.ctx, CacheInfoFactory.EnumAdapterType.Name));
	    sGCType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// The position is stored on every selection, so the next launch starts from the
	        	// last source used.
	        	base.SetParam("importsite", sGCType.getSelectedItemPosition());
	        }
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }
	    });

		int pos = base.GetParam("importsite", -1);
	    if (pos != -1) {
	    	// A failed restore is only logged, and the spinner keeps its default selection.
	    	try {
	    		sGCType.setSelection(pos);
	    	} catch (Exception e) {
	    		Log.e("E", "" + e.getMessage());
	    	}
		}
	}

	final Runnable endImport = new Runnable() {
		public void run() {
			
			base.CloseDialog();

			if (count != -1) {
				tvMessage.setText(mContext.getResources().getString(R.string.imported) + " " + Integer.toString(count));
				// Hiding start after a successful import means the next import needs a new file
				// pick.
				btnStart.setVisibility(View.INVISIBLE);
				base.SetRefreshList();
			} else {
				tvMessage.setText(R.string.nofile);
			}
		}
	};

	private void StartImport() {

	    sGCType = (Spinner)findViewById(R.id.sGCType);
		// Stays -1 (the no-file message) unless a parse below completes.
		count = -1;
		// The source type number is looked up from the name shown in the spinner.
		int gctype = CacheInfoFactory.GetGCType(sGCType.getSelectedItem().toString());

		if (gctype == 1) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				InputStream xmlInput = new FileInputStream(mEditText.getText().toString());

				SAXParser saxParser = factory.newSAXParser();
				
				// The group spinner was built in grouplist order, so its index selects the group;
				// index 0 gives -1.
				int group = grouplist.get(sGroup.getSelectedItemPosition()).ID;
				
	            SaxHandler handler = new SaxHandler(base, group, gctype);
				saxParser.parse(xmlInput, handler);
	            // The handler's index after parsing is reported as the number imported.
	            count = handler.index;
			} catch (Exception e) {
				Log.e("ERROR", "" + e.getMessage());
			}
		} else {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				InputStream xmlInput = new FileInputStream(mEditText.getText().toString());

				SAXParser saxParser = factory.newSAXParser();

				int group = grouplist.get(sGroup.getSelectedItemPosition()).ID;

				// Any type other than 1 parses with a detail handler built around the cache object
				// for that type.
				SaxHandlerDetailOC handler = new SaxHandlerDetailOC(base, CacheInfoFactory.GetCache(gctype), true, group);
				saxParser.parse(xmlInput, handler);
	            count = handler.index;
			} catch (Exception e) {
				Log.e("ERROR", "" + e.getMessage());
			}
		}
	}

	/**
	 * Tries the generic GET_CONTENT picker first, then falls back to the OpenIntents picker preset
	 * with the current path and labels, and shows a toast if neither can be started.
	 */
	private void openFile() {

	    String fileName = mEditText.getText().toString();
	    Intent intent = new Intent("org.openintents.action.PICK_FILE");
	    intent.setData(Uri.parse("file://"+fileName));
	    intent.putExtra("org.openintents.extra.TITLE",getString(R.string.open_title));
	    intent.putExtra("org.openintents.extra.BUTTON_TEXT",getString(R.string.open_button));
		try {
		    Intent content = new Intent("android.intent.action.GET_CONTENT");
		    content.setType("file/*");
	        startActivityForResult(content, PICKFILE_RESULT_CODE);
	    } catch (ActivityNotFoundException e) {
	        try {
	            startActivityForResult(intent, REQUEST_CODE_PICK_FILE_OR_DIRECTORY);
	        } catch (ActivityNotFoundException e2) {
	            Toast.makeText(this, R.string.no_filemanager_installed, Toast.LENGTH_SHORT).show();
	        }
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  switch (requestCode) {
	  case REQUEST_CODE_PICK_FILE_OR_DIRECTORY:
	  case PICKFILE_RESULT_CODE:
	    if (resultCode == RESULT_OK) {
	        // Only the URI path is kept.
	        String filename = data.getData().getPath();
	        if (filename != null) {
	            // Get rid of URI prefix:
	            if (filename.startsWith("file://")) {
	                filename = filename.substring(7);
	            }
	            // Get rid of mimetype path:
	            if (filename.startsWith("/mimetype//.")) {
	                filename = filename.substring("/mimetype//.".length());
	            }
	            // Escaped spaces are turned back into real spaces so the path can be opened as a
	            // file.
	            mEditText.setText(filename.replace("%20", " "));

				btnStart.setVisibility(View.VISIBLE);
	        }
	    }
	    break;
	  }
	}
}
