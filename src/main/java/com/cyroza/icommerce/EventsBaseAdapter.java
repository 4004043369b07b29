/*
 * Builds one grid row per event in a JSON array. The label shows "name", and Ion loads the "image"
 * URL into the row's ImageView. Tapping a row opens EventFragment over fragment_container, with
 * the event's JSON text under "event", sliding in and on the back stack so Back returns to the
 * grid. The constructor fetches the inflater once from the given activity, and every row reuses
 * it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

/**
 * Grid adapter for the events of one category. Each element needs "name" and "image", and the
 * whole object is handed on to EventFragment when the row is tapped.
 */
class EventsBaseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;
    JsonArray events;
    FragmentManager fragmentManager;

    public EventsBaseAdapter(Activity mainActivity, JsonArray events, FragmentManager fragmentManager) {
        this.events = events;
        this.context = mainActivity;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        // Position serves as both item and id; the event object itself lives in each row's Holder.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder = new Holder();
        // convertView is ignored. Each call inflates a new row, so the Holder and the event
        // captured by the listener belong to this row alone.
        View rowView = inflater.inflate(R.layout.event_category_grid, null);
        holder.tv = (TextView) rowView.findViewById(R.id.grid_label);
        holder.img = (ImageView) rowView.findViewById(R.id.grid_image);

        holder.event = this.events.get(position).getAsJsonObject();
        // An event without "name" or "image" makes get return null, and getAsString then throws.
        holder.tv.setText(holder.event.get("name").getAsString());
        // Ion fills the ImageView asynchronously, so the row is returned before its image arrives.
        Ion.with(holder.img)
                .load(holder.event.get("image").getAsString());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventFragment fragment = new EventFragment();

                Bundle bundle = new Bundle();
                // EventFragment parses the JSON text back.
                bundle.putString("event", holder.event.toString());
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return rowView;
    }

    public class Holder
    {
        JsonObject event;
        TextView tv;
        ImageView img;
    }
}
