/*
 * Shows a list dialog of the playlist names passed in the "playlists" argument. A tapped name goes
 * to the target MediaFragment's addToPlaylist, and the cancel button closes the dialog without a
 * call.
 */
package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MediaDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = this.getArguments();
        // The caller must set this array before show. Because the click listener indexes it by
        // "which", the names passed on match the rows on screen one to one.
        final CharSequence[] playlists = arguments.getCharSequenceArray("playlists");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_playlist))
                .setItems(playlists, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast needs setTargetFragment to have been called with a
                        // MediaFragment, as MediaFragment's playlist button does.
                        MediaFragment target = (MediaFragment)getTargetFragment();
                        target.addToPlaylist(playlists[which].toString());
                    }
                });
        // Set the action buttons
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MediaDialogFragment.this.getDialog().cancel();
            }
        });

        return builder.create();
    }
}
