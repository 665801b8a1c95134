/*
 * Lists audio files from the device's external and internal media collections in a grid and sends
 * the tapped file to the converter screen. onCreate checks the storage state and shows an alert
 * that closes the screen unless storage is mounted read-write. When it is mounted, queryMusic
 * merges both MediaStore cursors, and a SimpleCursorAdapter binds artist, title, size and duration
 * to each cell. On a tap, startRingdroidEditor reads the row's _data path into the static
 * Helper.mainaudiopath before PassIntent starts AudioConverterActivity and finishes this activity,
 * so the path is set before the launch.
 */
package brarazo.musiceditor.convertor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import brarazo.musiceditor.CategoryActivity;
import brarazo.musiceditor.R;

public class ListMusicActivity extends AppCompatActivity {
	GridView musicGrid ;
	/**
	 * Last duration parsed by the view binder, in milliseconds; static, so it is shared by every
	 * instance and every row.
	 */
	public static int mills;
    /**
     * Column order matters: DURATION sits at index 6, which the view binder in onCreate switches
     * on, and _data is read by name on a tap. The last entry is the external collection URI in
     * double quotes, added to the projection as an extra column.
     */
    private static final String[] EXTERNAL_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\""+MediaStore.Audio.Media.EXTERNAL_CONTENT_URI+"\""};
    /**
     * Same order as EXTERNAL_COLUMNS, so the two cursors line up inside one MergeCursor; only the
     * quoted URI differs.
     */
    private static final String[] INTERNAL_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\""+MediaStore.Audio.Media.INTERNAL_CONTENT_URI+"\""};
    /**
     * True when assertions are not enabled for this class; onCreate builds the grid only when it
     * is true.
     */
    static final boolean assertionsDisabled = (!ListMusicActivity.class.desiredAssertionStatus());
    private SimpleCursorAdapter mAdapter;
    /**
     * Set to false in onCreate, so queryMusic skips its show-all branch.
     */
    private boolean mShowAll;
    ArrayList<String> supportedExtensions =  new ArrayList<String>();

	@SuppressLint("WrongConstant")
	private void PassIntent()
    {
        Intent intent = new Intent( getApplicationContext(), AudioConverterActivity.class );
        // If an AudioConverterActivity is already in the task, CLEAR_TOP closes the activities
        // above it rather than stacking another copy; finish then drops this list from the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity( intent );
        finish();
    }
	/**
	 * Formats milliseconds as minutes:seconds without wrapping minutes into hours. For 125000 ms,
	 * toMinutes gives 2 and 125 seconds minus 120 leaves 5, so "02:05"; 3700000 ms gives "61:40".
	 */
	public static String formatTimeUnit(long millis) {
		return String.format("%02d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis) -                  
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
				);
	}
    private Cursor getExternalAudioCursor(String where, String[] whereArgs){
        // managedQuery ties the cursor to this activity's lifecycle; rows come back sorted by
        // TITLE_KEY.
        Cursor cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, where, whereArgs, MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }
    private Cursor getInternalAudioCursor(String where, String[] whereArgs){
        Cursor cursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, where, whereArgs, MediaStore.Audio.Media.TITLE_KEY);
        return cursor;
    }
    
    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes the activity.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(ListMusicActivity.this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }
	/**
	 * id is not used. The path is read from the tapped row, at position.
	 */
	private AdapterView.OnItemClickListener Audiogridlistener = new AdapterView.OnItemClickListener() {
		// Any failure while starting the editor is printed and swallowed, leaving the grid on
		// screen.
		public void onItemClick(AdapterView parent, View v, int position, long id) {

				try {
					startRingdroidEditor(position);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
	};
    private void startRingdroidEditor(int position) {
        // On a cursor adapter, getItem returns the shared cursor moved to this position, so the
        // column read below belongs to the tapped row.
        Cursor c = (Cursor) mAdapter.getItem(position);
        try {
            // If _data is missing, the exception is swallowed and nothing launches.
            String audiopath = c.getString(c.getColumnIndexOrThrow("_data"));
            Helper.mainaudiopath = audiopath;
            PassIntent();
        }catch (Exception e ){
        }
    }

    // The selection and its arguments are built, but both cursors list all audio without a filter.
    Cursor queryMusic(String str) throws Exception
    {
    	String selection = null;
        ArrayList<String> selectionArgs = new ArrayList<>();
        // With mShowAll false this branch is skipped; its fallback cursors are returned only if
        // adding to the list throws.
        if(this.mShowAll){
        	 try {
        		 selectionArgs.add("%");
        		
			} catch (Exception e) {
				try {
	            	e.printStackTrace();
	            	 try {
	     				selectionArgs.add("%" + str + "%");
	                     selectionArgs.add("%" + str + "%");
	                     selectionArgs.add("%" + str + "%");
	     				
	     			} catch (Exception e2) {
	     				e2.printStackTrace();
	     			}
	             Cursor cursor = new MergeCursor(new Cursor[]{getExternalAudioCursor(null, null), getInternalAudioCursor(null, null)});
	            
	             startManagingCursor(cursor);
	             return cursor;
				} catch (Exception e2) {
					e2.printStackTrace();
	            	 try {
	     				selectionArgs.add("%" + str + "%");
	                     selectionArgs.add("%" + str + "%");
	                     selectionArgs.add("%" + str + "%");
	     				
	     			} catch (Exception e3) {
	     				e3.printStackTrace();
	     			}
	             Cursor cursor = new MergeCursor(new Cursor[]{getExternalAudioCursor(null, null), getInternalAudioCursor(null, null)});
	            
	             startManagingCursor(cursor);
	             return cursor;
				}
			}
        }
        try {
			try {
	            String likes = "(";
	            // For mp3 and m4a this adds the arguments "%.mp3" and "%.m4a", one LIKE
	            // placeholder each, then one argument for the espeak scratch folder's NOT LIKE.
	            for (String extension : getSupportedExtensions()) {
	                selectionArgs.add("%." + extension);
	                likes = (likes.length() > 1 ? likes + " OR " : null) + "(_DATA LIKE ?)";
	            }
	            selection = "(" + likes + ")" + ") AND (_DATA NOT LIKE ?)";
		        selectionArgs.add("%espeak-data/scratch%");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					selectionArgs.add("%" + str + "%");
	                selectionArgs.add("%" + str + "%");
	                selectionArgs.add("%" + str + "%");
					
				} catch (Exception e2) {
					e2.printStackTrace();
				}
	            Cursor cursor = new MergeCursor(new Cursor[]{getExternalAudioCursor(null, null), getInternalAudioCursor(null, null)});
	           
	            startManagingCursor(cursor);
	            return cursor;
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				selectionArgs.add("%" + str + "%");
                selectionArgs.add("%" + str + "%");
                selectionArgs.add("%" + str + "%");
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
            Cursor cursor = new MergeCursor(new Cursor[]{getExternalAudioCursor(null, null), getInternalAudioCursor(null, null)});
           
            startManagingCursor(cursor);
            return cursor;
			}
        
        // A non-empty search term adds three "%term%" arguments; with the empty string passed from
        // onCreate none are added.
        if(str != null && str.length() > 0){
            selectionArgs.add("%" + str + "%");
            selectionArgs.add("%" + str + "%");
            selectionArgs.add("%" + str + "%");
        }
        // Both collections share one column order, so MergeCursor reads as a single list, external
        // rows first; startManagingCursor ties it to the activity lifecycle.
        Cursor cursor = new MergeCursor(new Cursor[]{getExternalAudioCursor(null, null), getInternalAudioCursor(null, null)});
       
        startManagingCursor(cursor);
        return cursor;
    }
    
    public String[] getSupportedExtensions()
    {
      // The list is rebuilt on every call, so repeated calls do not grow it; the result is always
      // {"mp3", "m4a"}.
      this.supportedExtensions = new ArrayList<String>();
      this.supportedExtensions.add("mp3");
      this.supportedExtensions.add("m4a");
      return this.supportedExtensions.toArray(new String[this.supportedExtensions.size()]);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1:
                // The result data is passed back to this activity's caller before it closes. Other
                // request codes and results are ignored.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ){
    
    	super.onCreate(savedInstanceState);
        // Cleared before the query so queryMusic takes the extension path.
        mShowAll = false;
        // Read-only, shared and any other unmounted state end in the closing alert; only
        // MEDIA_MOUNTED builds the grid.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            try {
                showFinalAlert(getResources().getText(R.string.sdcard_readonly));
                return;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return;
            }
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            try {
                showFinalAlert(getResources().getText(R.string.sdcard_shared));
                return;
            } catch (Resources.NotFoundException e2) {
                e2.printStackTrace();
                return;
            }
        } else if (status.equals(Environment.MEDIA_MOUNTED)) {
            try {
                setContentView(R.layout.listmusicactivity);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (assertionsDisabled) {
        			musicGrid = (GridView) findViewById(R.id.listmusic);
        		        try {
        		            // queryMusic("") supplies the merged cursor; each from-column maps by
        		            // position to a view id, so "artist" fills row_artist and "duration"
        		            // fills row_Duration.
        		            this.mAdapter = new SimpleCursorAdapter(this, R.layout.row_music_select, queryMusic(""), new String[]{"artist", "title", "_size", "duration"}, new int[]{R.id.row_artist, R.id.row_title, R.id.row_Size, R.id.row_Duration});
        		            this.mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        		                public boolean setViewValue(View aView, Cursor cursor, int columnIndex) {
        		                    switch (columnIndex) {
        		                        // 6 is DURATION's index in both column arrays; returning
        		                        // false for other columns lets the adapter bind them as
        		                        // plain text.
        		                        case 6:
        		                            String seconds = cursor.getString(columnIndex);
        		                            // mills is static and shared across rows, so it is
        		                            // cleared first: a null or non-integer duration shows
        		                            // 00:00, not the previous row's length.
        		                            ListMusicActivity.mills = 0;
        		                            if (seconds != null) {
        		                                try {
        		                                	ListMusicActivity.mills = Integer.parseInt(cursor.getString(columnIndex));
        		                                } catch (NumberFormatException e) {
        		                                    e.printStackTrace();
        		                                }
        		                            }
        		                            TextView tv = (TextView)aView;
        		                            tv.setText("Length : " + formatTimeUnit(mills));
        		                            return true;
        		                        default:
        		                            return false;
        		                    }
        		                }
        		            });
        		            musicGrid.setAdapter(this.mAdapter);
        		            musicGrid.setOnItemClickListener(Audiogridlistener);
        		        } catch (SecurityException e4) {
        		            // A denied or rejected query leaves the layout shown with no adapter
        		            // attached.
        		            return;
        		        } catch (IllegalArgumentException e5) {
        		            return;
        		        }
        			}
        		else {
        			// AssertionError is an Error, not an Exception, so the catch below does not
        			// stop it.
        			throw new AssertionError();
        		}
            } catch (Exception e5) {
                 e5.printStackTrace();
            }
        }else{
            try {
                showFinalAlert(getResources().getText(R.string.no_sdcard));
                return;
            } catch (Resources.NotFoundException e3) {
                e3.printStackTrace();
                return;
            }
        }
}
    @Override
    public void onBackPressed() {
    	// Starts CategoryActivity without calling super, so this activity is not finished and
    	// stays in the back stack.
    	startActivity( new Intent( ListMusicActivity.this , CategoryActivity.class ) );
    }
    @Override
    protected void onDestroy()
    {
        // Turns off keep-screen-on for this window before teardown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    @Override
    public void onStart()
    {
      super.onStart();
    }
    @Override
    public void onStop()
    {
      super.onStop();
    }
}
