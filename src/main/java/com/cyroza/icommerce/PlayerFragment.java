/*
 * Plays one video whose address comes from the fragment's "mediaUrl" argument, and starts playback
 * only once the video view reports that the media is prepared.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

public class PlayerFragment extends Fragment implements OnPreparedListener {

    private String mediaUrl;
    private VideoView emVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_player, container, false);

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle holding "mediaUrl"; without one,
        // getArguments returns null and this line throws.
        mediaUrl = args.getString("mediaUrl");

        emVideoView = (VideoView) view.findViewById(R.id.video_view);
        // This fragment is the listener, so onPrepared below is what starts playback.
        emVideoView.setOnPreparedListener(this);
        emVideoView.setVideoURI(Uri.parse(mediaUrl));

        return view;
    }

    @Override
    public void onPrepared() {
        // Playback waits until here, when the media is ready.
        emVideoView.start();
    }
}
