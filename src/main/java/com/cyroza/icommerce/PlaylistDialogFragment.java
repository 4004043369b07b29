package com.cyroza.icommerce;

/**
 * New name prompt for a playlist. The typed text goes to PlaylistFragment.updatePlaylist.
 */
public class PlaylistDialogFragment extends TextDialogFragment {

    @Override
    int titleId() {
        return R.string.rename_playlist;
    }

    @Override
    void onText(String text) {
        ((PlaylistFragment) getTargetFragment()).updatePlaylist(text);
    }
}
