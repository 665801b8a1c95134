/*
 * Backs a list of audio files with rows showing name, duration and size, and routes taps either to
 * returning the chosen item to a caller or to opening an editor screen. A row tap serializes the
 * item with Gson. A tap on the row's button stores the file's uri, path and position in fields,
 * then shows a popup whose Delete and Share entries read them back. The shown list, its unfiltered
 * copy, the context and the popup are static, so every instance and the static delete method share
 * them.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import brarazo.musiceditor.R;

@SuppressLint("WrongConstant")
public class AudioAdapter extends BaseAdapter {

    /**
     * Static so that DeleteIntent can reach the content resolver; the most recently constructed
     * adapter's context is the one used.
     */
    static Context dcontext;

    public Activity mActivity;
    LayoutInflater inflater;
    /**
     * The constructor stores the caller's list object itself, so search and setList also change
     * the caller's list.
     */
    static ArrayList<MusicItem> musicItems;
    /**
     * Unfiltered copy that search reads from; each constructor call appends the given items to it
     * rather than replacing them.
     */
    static ArrayList<MusicItem> origin_items= new ArrayList<>();
    static QuickAction quickAction;

    public AudioAdapter(Context dcontext, ArrayList<MusicItem> musicItems, Activity activity) {
        this.dcontext = dcontext;
        mActivity = activity;
        this.inflater = (LayoutInflater) dcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ActionItem delete = new ActionItem(1, "Delete", dcontext.getResources().getDrawable(R.drawable.ic_delete2));
        final ActionItem share = new ActionItem(2, "Share", dcontext.getResources().getDrawable(R.drawable.ic_share2));

        // The action ids 1 and 2 given to the items above are what the click listener below tests.
        quickAction = new QuickAction(dcontext, QuickAction.VERTICAL);
        quickAction.addActionItem(delete);
        quickAction.addActionItem(share);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                quickAction.getActionItem(pos);

                // The target comes from musicpath, musicposition and musicuri, which
                // showQuickAction sets before showing the popup.
                if (actionId == 1) {

                    DeleteIntent(musicpath, musicposition);

                } else if (actionId == 2) {
                    shareIntent(musicuri);
                }
            }
        });

        this.musicItems = musicItems;
        origin_items.addAll(musicItems);
        inflater = (LayoutInflater) dcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return musicItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MusicItem getItem(int position) {
        return musicItems.get(position);
    }

    class ViewHolder {
        LinearLayout ll_background;
        ImageView photo;
        TextView tv_audio_title, fileduration, filesize;
        ImageButton chkbox;
    }

    MusicItem item;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Kept in a field; only the row text set below reads it.
        item = getItem(position);

        // Views are inflated and looked up only for a new row; a recycled row reuses the holder
        // stored as its tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(dcontext).inflate(R.layout.audio_grid_item, parent, false);
            holder = new ViewHolder();

            holder.photo = (ImageView) convertView.findViewById(R.id.photo);

            holder.tv_audio_title = (TextView) convertView.findViewById(R.id.tv_audio_title);
            holder.fileduration = (TextView) convertView.findViewById(R.id.fileduration);
            holder.filesize = convertView.findViewById(R.id.filesize);
            holder.ll_background = convertView.findViewById(R.id.ll_background);
            holder.chkbox = (ImageButton) convertView.findViewById(R.id.chkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_audio_title.setText(item.getName());
        holder.fileduration.setText("Time : " + item.getDuration1());
        holder.filesize.setText("Size : " + item.getSize());
        holder.ll_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into the shared field because PassIntent reads pos rather than taking a
                // parameter.
                pos = position;
                // Every other click goes through selectsong(); the rest open the item directly
                if (Helper.AdsClick % 2 == 0) {
                    selectsong();
                } else {
                    // Either branch bumps AdsClick once and sends the same JSON: starting from 0,
                    // the first click takes selectsong and leaves 1, and the second takes this
                    // branch and leaves 2.
                    Helper.AdsClick++;

                    Gson gson = new Gson();
                    String myJson = gson.toJson(musicItems.get(pos));

                    // When the activity was started to pick content, the item goes back as the
                    // result and the screen closes; otherwise the editor screen opens with it.
                    if (AudioFetcherActivity.action != null && AudioFetcherActivity.action.equals(AudioFetcherActivity.GET_CONTENT_ACTION)) {
                        Intent intent = new Intent();
                        intent.putExtra("item", myJson);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    } else {
                        Intent i = new Intent(dcontext, SelectAudioActivity.class);
                        i.putExtra("item", myJson);
                        dcontext.startActivity(i);
                    }
                }
            }
        });
        holder.chkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a file uri from the row's path; the path and position are also passed so
                // a later delete can use them.
                showQuickAction(v, Uri.parse("file://" + new File(musicItems.get(position).getPath())), musicItems.get(position).getPath(), position);
            }
        });
        return convertView;
    }

    int pos;

    private void selectsong() {
        PassIntent();
    }

    /**
     * Relies on the row click having set pos first.
     */
    private void PassIntent() {
        Helper.AdsClick++;

        Gson gson = new Gson();
        String myJson = gson.toJson(musicItems.get(pos));

        if (AudioFetcherActivity.action != null && AudioFetcherActivity.action.equals(AudioFetcherActivity.GET_CONTENT_ACTION)) {
            Intent intent = new Intent();
            intent.putExtra("item", myJson);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        } else {
            Intent i = new Intent(dcontext, SelectAudioActivity.class);
            i.putExtra("item", myJson);
            dcontext.startActivity(i);
        }
    }

    public ArrayList<MusicItem> getList() {

        return musicItems;
    }

    /**
     * Replaces the contents of both lists with list, which also drops any active filter.
     */
    public void setList(ArrayList<MusicItem> list) {
        musicItems.clear();
        origin_items.clear();

        musicItems.addAll(list);
        origin_items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on names; for example "ro" keeps "Rock Song". An empty
     * query keeps every item, and nothing changes while the copy is empty.
     */
    public void search(String charText) {

        if (origin_items.size() > 0) {
            musicItems.clear();

            for (MusicItem songs : origin_items) {
                if (songs.getName().toLowerCase().contains(charText.toLowerCase())) {
                    musicItems.add(songs);

                }
            }
            notifyDataSetChanged();
        }
    }

    Uri musicuri;
    String musicpath;
    int musicposition;

    /**
     * Stores the target for the popup listener, which runs after this returns; any exception from
     * showing the popup is ignored.
     */
    public void showQuickAction(View source, Uri uri, String path, int position) {

        try {
            musicuri = uri;
            musicpath = path;
            musicposition = position;
            quickAction.show(source);
        } catch (Exception e2) {
        }
    }

    /**
     * Static, so it uses only the static fields; nothing happens unless the file still exists, and
     * exceptions after the file delete are ignored.
     */
    public static void DeleteIntent(String path, int position) {
        File myfile = new File(path);
        if (myfile.exists()) {
            myfile.delete();

            try {
                // position indexes the shown (possibly filtered) list
                MusicItem removed = musicItems.remove(position);
                // Removes the same item from the unfiltered copy so that a later search does not
                // bring it back.
                origin_items.remove(removed);

                // Refreshes through the activity's static adapter rather than through this
                // instance.
                AudioFetcherActivity.adapter.notifyDataSetChanged();

                // Last, so a media store that refuses the delete leaves the lists matching the
                // deleted file.
                dcontext.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path), "_data=?", new String[]{path});

            } catch (Exception e) {
            }
        }
    }

    public void shareIntent(Uri uri) {
        try {
            Intent shareWithIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard audio type, so the chooser offers apps that accept any audio.
            shareWithIntent.setType("audio/*");
            shareWithIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the shared uri.
            shareWithIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            dcontext.startActivity(Intent.createChooser(shareWithIntent, "Share File"));
        } catch (Exception e) {
        }
    }

}
