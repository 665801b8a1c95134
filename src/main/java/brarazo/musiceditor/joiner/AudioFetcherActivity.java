/*
 * Shows the audio files found on device storage in a searchable list, loading them off the main
 * thread. onCreate builds an adapter over a fresh list. onResume checks the storage read and write
 * permissions and then either starts a refresh or asks for them; a granted result starts the
 * refresh too. Each refresh runs LoadTasks, which shows a loading panel, gets the audio list from
 * Utility.getAllStoredAudio in the background, swaps it into the adapter and then picks between
 * the list and the empty message. Toolbar search text goes to the adapter on every change and on
 * submit.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import brarazo.musiceditor.R;

public class AudioFetcherActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
  private int columnWidth = -1;
  ListView lv_audio;
  TextView tv_no_audio;
  RelativeLayout loading_container;
  /**
   * Last refresh task; its status lets only one load run at a time, and onDestroy cancels it if it
   * is still running.
   */
  private AsyncTask loadTask;
  private SearchView mFilter;
  public static ArrayList<MusicItem> musicItems;
  public static String action;
  public static AudioAdapter adapter;
  public static String GET_CONTENT_ACTION = "Get_Content";

  private PermissionsManager pm;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audiofetcheractivity);
    // Loads the font asset into the shared typeface slot on every create, before any view that
    // reads it is bound.
    brarazo.musiceditor.convertor.Helper.txtface = Typeface.createFromAsset(getApplicationContext().getAssets(),
      brarazo.musiceditor.convertor.Helper.FontStyle);

    loading_container = (RelativeLayout) findViewById(R.id.loading_container);
    lv_audio = (ListView) findViewById(R.id.lv_audio);
    tv_no_audio = (TextView) findViewById(R.id.tv_no_audio);

    setCustomActionBar();

    pm = new PermissionsManager(this);
    pm.setFinishOnDeny(true);
    initializeList();
    // Kept in a static field, so it outlives this instance and is replaced on the next create.
    action = getIntent().getAction();
  }




  /**
   * True only when an active network exists and is connected or connecting; a null network info
   * gives false without the second call.
   */
  public boolean isOnline() {
    ConnectivityManager cm =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }




  @Override
  public void onResume() {
    super.onResume();
    // The permission list is set on every resume, so a permission withdrawn while paused is caught
    // when the user returns.
    pm.setPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE",
                                     "android.permission.WRITE_EXTERNAL_STORAGE"});
    if(pm.checkPermission()) {
      // Collapsing the search view empties its query, so the refreshed list is not shown under an
      // old filter.
      if (mFilter != null) mFilter.onActionViewCollapsed();
      onRefresh();
    } else
      pm.askPermission(getString(R.string.msg_you_need_access_media), 1);
  }

  private void initializeList() {
    // The static list and adapter are rebuilt for each new instance, and the ListView shows this
    // adapter's data.
    musicItems = new ArrayList<>();
    adapter = new AudioAdapter(this, musicItems, AudioFetcherActivity.this);
    lv_audio.setAdapter(adapter);
  }

  @SuppressLint("WrongConstant")
  private void toggleViews(boolean hasFiles) {
    // Does nothing while the loading panel is visible; onPostExecute hides the panel before
    // calling this, so the choice is applied there.
    if(loading_container.getVisibility()==View.VISIBLE) return;
    if(hasFiles) {
      lv_audio.setVisibility(View.VISIBLE);
      tv_no_audio.setVisibility(View.INVISIBLE);
    } else {
      lv_audio.setVisibility(View.INVISIBLE);
      tv_no_audio.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(loadTask!=null && loadTask.getStatus()== AsyncTask.Status.RUNNING)
      loadTask.cancel(true);
  }
  public void onRefresh() {
    // An AsyncTask can run only once, so a new instance is made whenever no earlier task exists or
    // the last one has stopped running.
    if(loadTask==null
      || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
      loadTask = new LoadTasks(this).execute();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_search, menu);
    mFilter = (SearchView) menu.findItem(R.id.action_search).getActionView();
    mFilter.setOnQueryTextListener(this);
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    Utility.hideSoftKey(this);
    performSearch(query);
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    performSearch(newText);
    return true;
  }

  private void performSearch(String query) {
    adapter.search(query);
  }

  @SuppressLint("ResourceType")
  private void setCustomActionBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    TextView tv_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
    tv_title.setText("MP3 Joiner");

    toolbar.setSoundEffectsEnabled(false);
    // Tapping the toolbar scrolls to the top, but only when the list has items and no load is in
    // progress.
    toolbar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(lv_audio!=null && adapter.getList().size()>0 &&
          loadTask!=null && !loadTask.getStatus().equals(
          AsyncTask.Status.RUNNING)) {
          lv_audio.setSelection(0);
        }
      }
    });
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions,
      grantResults);
    // Only the first result is checked; permissions are requested in the order set in onResume, so
    // that is the read permission. The request code is not checked.
    if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
      onRefresh();
  }



  private class LoadTasks extends AsyncTask<Void, Void,
    ArrayList<MusicItem>> {
    /**
     * Passed to Utility.getAllStoredAudio when the storage query runs in the background.
     */
    private final Activity activity;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Both content views are hidden while loading, so neither a stale list nor the empty message
      // shows under the loading panel.
      lv_audio.setVisibility(View.INVISIBLE);
      tv_no_audio.setVisibility(View.INVISIBLE);
      loading_container.setVisibility(View.VISIBLE);
    }
    LoadTasks(Activity activity) {
      this.activity = activity;
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onPostExecute(ArrayList<MusicItem> result) {
      super.onPostExecute(result);
      loading_container.setVisibility(View.INVISIBLE);

      String firstFile = "";
      boolean toSelectFirstElement = false;

      // A null or empty result keeps the previous list, and the list-or-empty choice below is made
      // from whatever the adapter already holds.
      if(result!=null && result.size()>0){
        if(adapter.getList().size()>0) {
          // Example: the old top path is "a.mp3" and the new top path begins with
          // Utils.SAVED_DIR_NAME; they differ, so the list jumps to row 0. An empty old list
          // leaves firstFile as "", which never equals a real path.
          firstFile = adapter.getItem(0).getPath();
        }
        adapter.setList(result);
        // jump to the top when a newly saved file now heads the list
        toSelectFirstElement = !firstFile.equals(result.get(0).getPath())
          && result.get(0).getPath().startsWith(
          Utils.SAVED_DIR_NAME);
      }
      if(toSelectFirstElement) {
        lv_audio.setSelection(0);
      }
      boolean hasFile = false;
      if(adapter.getList().size() > 0) hasFile = true;
      toggleViews(hasFile);
    }

    @Override
    protected ArrayList<MusicItem> doInBackground(Void... params) {
      return Utility.getAllStoredAudio(activity);
    }
  }
}
