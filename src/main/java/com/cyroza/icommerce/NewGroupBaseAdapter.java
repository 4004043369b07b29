/*
 * Shows each contact of a JSON array as a grid row with a name and a tick box, and remembers which
 * rows are ticked. A boolean array indexed by row position is the adapter's own record of ticks.
 * Each tap on a row flips that record and reports the contact id to the owning NewGroupFragment
 * through pushContact or popContact, so the fragment's list and these ticks change together. Rows
 * are inflated anew on every getView call, and the array restores their tick state.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;

class NewGroupBaseAdapter extends BaseAdapter {
    /**
     * One flag per contact position, sized once from the array given to the constructor, so the
     * contact array must not grow afterwards.
     */
    boolean[] checkedContacts;
    private LayoutInflater inflater = null;
    JsonArray contacts;
    Context context;
    FragmentManager fragmentManager;
    NewGroupFragment fragment;

    public NewGroupBaseAdapter(Activity context, JsonArray contacts, FragmentManager fragmentManager, NewGroupFragment fragment) {
        this.contacts = contacts;
        this.checkedContacts = new boolean[contacts.size()];
        this.context = context;
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;

        // From this adapter's own context, so it holds no other screen's activity.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        CheckBox checkBox;
        TextView name;
        int id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh holder and a fresh view on each call, so the click listener below captures this
        // row's own holder, id and position.
        final Holder holder = new Holder();
        View view;
        view = inflater.inflate(R.layout.group_grid, null);

        holder.name = (TextView) view.findViewById(R.id.grid_name);
        holder.checkBox = (CheckBox) view.findViewById(R.id.grid_checkbox);
        // Disabled so the box takes no taps of its own; the row's click listener toggles it, which
        // keeps the box, the flag array and the fragment's list in step.
        holder.checkBox.setEnabled(false);

        // Each contact object needs an integer "id" and a string "fullname"; if either key is
        // absent, get returns null and the call on it throws.
        holder.id = contacts.get(position).getAsJsonObject().get("id").getAsInt();
        holder.name.setText(contacts.get(position).getAsJsonObject().get("fullname").getAsString());
        // The view was just inflated, so a tick set on an earlier pass is put back from the flag
        // array.
        if (checkedContacts[position]) {
            holder.checkBox.setChecked(true);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Contacts", checkedContacts.toString());
                Log.d("Contact", "ID: " + holder.id);
                // The box's current state picks the direction: a ticked row removes its id from
                // the fragment's list, an unticked row adds it.
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                    checkedContacts[position] = false;
                    fragment.popContact(holder.id);
                } else {
                    holder.checkBox.setChecked(true);
                    checkedContacts[position] = true;
                    fragment.pushContact(holder.id);
                }
            }
        });
        return view;
    }
}
