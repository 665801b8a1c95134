/*
 * The start screen: four buttons share one onClick, which opens the screen for a tool by the id of
 * the tapped view.
 */
package brarazo.musiceditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import brarazo.musiceditor.convertor.ListMusicActivity;
import brarazo.musiceditor.joiner.AudioFetcherActivity;
import brarazo.musiceditor.recoder.Main2Activity;

/**
 * The start screen: opens the converter, the joiner, the recorder and the album.
 */
public class CategoryActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // All four buttons share this activity as their listener, so onClick tells them apart by
        // view id. A button left out here opens nothing.
        findViewById(R.id.btn_converter).setOnClickListener(this);
        findViewById(R.id.btn_joiner).setOnClickListener(this);
        findViewById(R.id.btn_recorder).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // An id with no case does nothing. Each case starts a new screen and does not finish this
        // one, so back returns here.
        switch (view.getId()) {
            case R.id.btn_converter:
                startActivity(new Intent(this, ListMusicActivity.class));
                break;
            case R.id.btn_joiner:
                startActivity(new Intent(this, AudioFetcherActivity.class));
                break;
            case R.id.btn_recorder:
                startActivity(new Intent(this, Main2Activity.class));
                break;
            case R.id.btn_album:
                startActivity(new Intent(this, MyAlbumActivity.class));
                break;
        }
    }
}
