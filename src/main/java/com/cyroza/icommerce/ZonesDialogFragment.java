/*
 * Shows the zone names given under "zones" as a list dialog titled select_zone. A tap passes the
 * chosen name, as a String, to the target fragment's setFilter. Cancel closes the dialog without a
 * choice.
 */
package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog listing the zone names passed under "zones". Tapping one hands that zone to the target
 * EventsFragment's setFilter.
 */
public class ZonesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Final, so the listener can index it with which, the position of the tapped item in this
        // same array.
        final CharSequence[] zones = getArguments().getCharSequenceArray("zones");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_zone))
                .setItems(zones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((EventsFragment) getTargetFragment()).setFilter(zones[which].toString());
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel), null);

        return builder.create();
    }
}
