/*
 * Turns a JSON array of media objects into grid cells, each showing the name, the date and author,
 * and the first tag's description. Tapping a cell adds a ResourceFragment, carrying that media's
 * JSON, over the current screen with slide animations and a back-stack entry. Both the array and
 * the fragment manager come from the constructor and are not changed afterwards.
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

class SharedBaseAdapter extends BaseAdapter {

    /**
     * Each element must be an object with id, name, media_date, media_author and a media_tags
     * array whose first entry has a description.
     */
    JsonArray medias;
    Context context;
    FragmentManager fragmentManager;
    /**
     * Obtained once from the system service in the constructor and reused for every row.
     */
    private LayoutInflater inflater = null;

    public SharedBaseAdapter(Activity activity, JsonArray medias, FragmentManager fragmentManager) {
        this.medias = medias;
        context = activity;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // One cell per array element; an empty array gives an empty grid.
        return medias.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the JSON element; callers wanting the media must index
        // the array.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Built fresh for each cell and never set as a view tag; it only keeps the row's media for the
     * click listener.
     */
    public class Holder
    {
        TextView tv, dt, tag, sp;
        JsonObject media;
        int id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder = new Holder();
        View rowView;

        // Inflates a new row on every call and ignores convertView, so rows are never recycled;
        // with a null root, layout_ attributes on the XML root are not applied.
        rowView = inflater.inflate(R.layout.library_grid, null);
        holder.id = medias.get(position).getAsJsonObject().get("id").getAsInt();
        holder.media = medias.get(position).getAsJsonObject();
        holder.tv = (TextView) rowView.findViewById(R.id.grid_label);
        holder.dt = (TextView) rowView.findViewById(R.id.grid_date);
        holder.tag = (TextView) rowView.findViewById(R.id.grid_tag);
        holder.tv.setText(medias.get(position).getAsJsonObject().get("name").getAsString());
        // Joins two fields with " | ", for example "2020-01-02" and "Ann" give "2020-01-02 | Ann".
        holder.dt.setText(medias.get(position).getAsJsonObject().get("media_date").getAsString() + " | " + medias.get(position).getAsJsonObject().get("media_author").getAsString());
        // Only the first tag is shown, so each media needs at least one entry in media_tags.
        holder.tag.setText(medias.get(position).getAsJsonObject().get("media_tags").getAsJsonArray().get(0).getAsJsonObject().get("description").getAsString());
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // create new fragment and transaction
                ResourceFragment resourceFragment = new ResourceFragment();

                Bundle args = new Bundle();
                // A Bundle cannot hold a JsonObject, so the media goes in as its JSON string.
                args.putString("media", holder.media.toString());
                resourceFragment.setArguments(args);

                // The four animators are enter, exit, pop-enter and pop-exit, so pushing and
                // popping use the same slide pair.
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in, R.animator.slide_out,
                        R.animator.slide_in, R.animator.slide_out);

                // add fragment on top of the current one
                transaction.add(R.id.fragment_container, resourceFragment);
                // The back-stack entry lets Back remove the ResourceFragment; because it was added
                // rather than replaced, the grid under it is still there.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return rowView;
    }

}
