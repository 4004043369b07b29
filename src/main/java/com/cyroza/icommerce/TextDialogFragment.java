package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Text prompt over the dialog_playlists layout, as HomeTermsDialogFragment. Its positive button
 * hands the typed text to onText, which passes it on to the target fragment.
 */
public abstract class TextDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_playlists, null));

        builder.setTitle(getString(titleId()));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText text = (EditText) getDialog().findViewById(R.id.playlist_name);

                onText(text.getText().toString());
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        return builder.create();
    }

    abstract int titleId();

    abstract void onText(String text);
}
