/*
 * Turns a JSON array of contacts into grid rows that show each contact's "fullname". Tapping a row
 * opens ContactFragment over fragment_container, with that contact's JSON text as its "contact"
 * argument. The transaction runs on the fragment manager that ConnectFragment passes in. The
 * constructor fetches the inflater once, and every row uses it.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Contact grid. Each element needs "fullname", and the whole object is handed on to
 * ContactFragment when the row is tapped.
 */
class ConnectBaseAdapter extends BaseAdapter {

    Context context;
    JsonArray contacts;
    FragmentManager fragmentManager;
    private LayoutInflater inflater = null;

    public ConnectBaseAdapter(Activity context, JsonArray contacts, FragmentManager fragmentManager) {
        this.contacts = contacts;
        this.context = context;
        this.fragmentManager = fragmentManager;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Follows the array's size, so an empty contacts array gives an empty grid.
     */
    public int getCount() {
        return contacts.size();
    }

    /**
     * Returns the position itself rather than the JSON element; each row reaches its contact
     * object through its Holder instead.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        TextView name;
        JsonObject contact;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder = new Holder();
        // convertView is not used. Each call inflates a fresh row, so the Holder that the click
        // listener captures belongs to this row alone.
        View rowView = inflater.inflate(R.layout.connect_grid, null);

        holder.contact = contacts.get(position).getAsJsonObject();
        holder.name = (TextView) rowView.findViewById(R.id.grid_name);
        // get returns null for a contact without "fullname", and getAsString then throws, so every
        // contact in the reply needs that key.
        holder.name.setText(holder.contact.get("fullname").getAsString());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment contactFragment = new ContactFragment();
                Bundle args = new Bundle();
                // ContactFragment parses the JSON text back.
                args.putString("contact", holder.contact.toString());
                contactFragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(
                        R.animator.slide_in,
                        R.animator.slide_out,
                        R.animator.slide_in,
                        R.animator.slide_out);
                transaction.add(R.id.fragment_container, contactFragment);
                // On the back stack, so Back removes the contact screen and shows the grid again.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return rowView;
    }
}
