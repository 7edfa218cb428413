/*
 * Full-screen player for the URL passed in the video_url extra. It closes at once when no URL is
 * given; otherwise it plays the video with standard media controls and closes itself when playback
 * ends.
 */
package it.solvenor.madcommercemobile.madscroller;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import it.solvenor.madcommercemobile.wise.R;

/**
 * Basic activity con videoview
 */
public class MadVideoActivity extends Activity{

    private VideoView vView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String videoUrl=null;

        if(extras !=null) {
            videoUrl = extras.getString("video_url");
        }
        // Returning right after finish keeps the rest of setup from running without a URL.
        if (videoUrl ==null){
            finish();
            return;
        }
        setContentView(R.layout.madvideo_layout);
        vView = (VideoView)findViewById(R.id.videoView);


        MediaController mc = new MediaController(this);
        mc.setAnchorView(vView);
        vView.setMediaController(mc);
        vView.setVideoURI(Uri.parse(videoUrl));
        vView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        vView.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("changed!");
        // Requests a redraw of the video view when the activity handles a configuration change
        // itself instead of being recreated.
        vView.invalidate();
        super.onConfigurationChanged(newConfig);
    }

}
