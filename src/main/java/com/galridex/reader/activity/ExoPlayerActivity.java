/*
 * Sets the title, attaches a MediaController for play, pause and seeking, points the VideoView at
 * the intent's data URI, and starts playback from the requested offset.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

/**
 * Plays a recording, the stream address or the downloaded file given as the intent's data, in the
 * platform's VideoView, under its title (ITEM_TITLE), from SEEK_TO milliseconds.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra("ITEM_TITLE"));
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(getIntent().getData());
        // The long extra is cast to int because VideoView.seekTo takes int milliseconds. A missing
        // extra starts playback at 0.
        videoView.seekTo((int) getIntent().getLongExtra("SEEK_TO", 0));
        videoView.start();
    }
}
