/*
 * Backs a reorderable list of Music entries picked for merging, each row showing the name,
 * duration and size, with tap-to-play and a share button. Entries are added through addItem,
 * reordered through swapItems from the Swappable interface, removed by position, and pruned by
 * filter when their files no longer exist; each of these calls notifyDataSetChanged afterwards.
 * getList returns the backing list itself, not a copy.
 */
package brarazo.musiceditor.joiner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.util.Swappable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import brarazo.musiceditor.R;

public class AudioMergerListAdapter extends BaseAdapter implements Swappable {
    ArrayList<Music> musicItems = new ArrayList<Music>();
    Context context;
    LayoutInflater inflater;
    /**
     * Overwritten on every getView call; the click handlers look the item up again by position
     * instead of reading this field.
     */
    MusicItem item;


    @SuppressLint("WrongConstant")
    public AudioMergerListAdapter(Context context){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return musicItems.size();
    }

    @Override
    public Object getItem(int position) {
        return musicItems.get(position);
    }

    @Override
    public long getItemId(int position) {


        // The id is the Music object's hashCode, or -1 outside the list. Because hasStableIds is
        // true, the id follows the object through swaps as long as its hash stays the same.
        return position >= 0 && position < musicItems.size() ?
                getItem(position).hashCode() : -1;
    }

    public void addItem(Object o){
        // Null is ignored, so the list never holds a null entry.
        if(o ==null){/*do nothing*/}
        else {
            musicItems.add((Music) o);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        item= ((Music) getItem(position)).getMusicItem();
        ViewHolder viewHolder;
        // A new row is inflated and its views cached in a ViewHolder only when no recycled view is
        // supplied; recycled rows reuse the holder from their tag.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.audio_grid_item1,
                    viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.photo = (ImageView) view.findViewById(R.id.photo);
            viewHolder.tv_audio_title = (TextView) view.findViewById(R.id.tv_audio_title);
            viewHolder.fileduration = (TextView) view.findViewById(R.id.fileduration);
            viewHolder.filesize = (TextView) view.findViewById(R.id.filesize);
            viewHolder.ll_background= (LinearLayout) view.findViewById(R.id.ll_background);
            viewHolder.chkbox = (ImageButton) view.findViewById(R.id.chkbox);

            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tv_audio_title.setText(item.getName());
        viewHolder.fileduration.setText("Time : "
                + item.getDuration1() );
        viewHolder.filesize.setText("Size : "+ item.getSize());

        // Listeners are set again on every bind, so a recycled row acts on its current position,
        // not the one it was first built for.
        viewHolder.ll_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(Utils.getAudioPlayIntent(context,
                        ((Music) getItem(position)).getMusicItem().getPath()));
            }
        });

        viewHolder.chkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("audio/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(
                            ((Music) getItem(position)).getMusicItem().getPath())));
                    context.startActivity(Intent.createChooser(sendIntent,"Share File"));
                }
                catch (Exception e) {
                }
            }
        });

        return view;

    }
    class ViewHolder {

        ImageView photo;
        TextView tv_audio_title,fileduration,filesize;
        LinearLayout ll_background;
        ImageButton chkbox;
    }



    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Collections.swap throws IndexOutOfBoundsException for a position outside the list.
        Collections.swap(musicItems, positionOne, positionTwo);
        notifyDataSetChanged();
    }

    public void remove(int position){
        // A position outside the list is ignored instead of throwing.
        if(position<musicItems.size() && position >=0){
            musicItems.remove(position);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Music> getList(){
        return musicItems;
    }

    public void filter() {
        Iterator<Music> listIterator = getList().iterator();
        if (listIterator != null) {
            while (listIterator.hasNext()) {
                final String path = listIterator.next().getMusicItem().getPath();
                // Entries with an empty path or a missing file are dropped through the iterator,
                // which avoids a ConcurrentModificationException; the list is refreshed once after
                // the loop.
                if (TextUtils.isEmpty(path) ||
                        !(new File(path)).exists()) {
                    listIterator.remove();
                }
            }
            notifyDataSetChanged();
        }
    }
}
