package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Phone number prompt. It must be shown with a HomeFragment as target fragment, because Save casts
 * getTargetFragment() to HomeFragment.
 */
public class HomeTermsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_playlists, null));

        builder.setTitle(getString(R.string.fill_your_phone));

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The phone is read from the playlist_name field of the reused dialog_playlists
                // layout and passed on as typed.
                EditText phone = (EditText) getDialog().findViewById(R.id.playlist_name);

                ((HomeFragment)getTargetFragment()).savePhone(phone.getText().toString());
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
