package com.cyroza.icommerce;

/**
 * Name prompt for a new playlist. The typed text goes to PlaylistsFragment.createPlaylist.
 */
public class PlaylistsDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.new_playlist;
    }

    @Override
    void onText(String text) {
        ((PlaylistsFragment) getTargetFragment()).createPlaylist(text);
    }
}
