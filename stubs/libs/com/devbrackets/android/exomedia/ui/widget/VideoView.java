/*
 * Stand-in for ExoMedia 4.x's VideoView (the registry serves only 5.x, whose API differs): only the
 * members the app calls. Playback is handed on to the platform's VideoView; its controls are a
 * play/pause button over the video.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends FrameLayout {

    private final android.widget.VideoView video;
    private final Button controls;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new android.widget.VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controls = new Button(context);
        controls.setText("Play / Pause");
        controls.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (video.isPlaying()) {
                    video.pause();
                } else {
                    video.start();
                }
            }
        });
        addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setVideoURI(Uri uri) {
        video.setVideoURI(uri);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        video.setOnPreparedListener(mediaPlayer -> listener.onPrepared());
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        video.setOnCompletionListener(mediaPlayer -> listener.onCompletion());
    }

    public void start() {
        video.start();
    }

    public void pause() {
        video.pause();
    }

    public boolean isPlaying() {
        return video.isPlaying();
    }

    public void stopPlayback() {
        video.stopPlayback();
    }

    public void seekTo(long position) {
        // The position is narrowed to int because the platform view seeks by int, so a position
        // past Integer.MAX_VALUE milliseconds wraps in this stub, unlike ExoMedia, whose seekTo
        // keeps the long.
        video.seekTo((int) position);
    }

    public long getDuration() {
        return video.getDuration();
    }

    public long getCurrentPosition() {
        return video.getCurrentPosition();
    }

    public View getVideoControls() {
        return controls;
    }
}
