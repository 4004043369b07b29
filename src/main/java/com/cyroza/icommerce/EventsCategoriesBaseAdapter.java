/*
 * Backs a grid of event categories from a JSON array of objects with "id", "description" and
 * "image". getView inflates a fresh cell for every position, fills its label, and loads its image
 * through Ion. It also gives the cell a click listener that opens an EventsFragment for that
 * category's id, using the fragment manager passed to the constructor.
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
import com.koushikdutta.ion.Ion;

class EventsCategoriesBaseAdapter extends BaseAdapter {

    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater;
    Context context;
    JsonArray categories;
    FragmentManager fragmentManager;

    public EventsCategoriesBaseAdapter(Activity mainActivity, JsonArray categories, FragmentManager fragmentManager) {
        this.categories = categories;
        this.context = mainActivity;
        this.fragmentManager = fragmentManager;
        // The inflater is obtained from the activity passed to the constructor.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the JSON element, so callers get an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder = new Holder();
        View rowView;
        // convertView is not reused, so each call inflates a new cell. Inflating with a null
        // parent means the root's layout params from the XML are not applied.
        rowView = inflater.inflate(R.layout.event_category_grid, null);
        holder.tv=(TextView) rowView.findViewById(R.id.grid_label);
        holder.img=(ImageView) rowView.findViewById(R.id.grid_image);

        // Stored in the holder so the click listener, which runs later, uses this cell's id.
        holder.id = this.categories.get(position).getAsJsonObject().get("id").getAsInt();
        holder.tv.setText(this.categories.get(position).getAsJsonObject().get("description").getAsString());
        Ion.with(holder.img)
                .load(this.categories.get(position).getAsJsonObject().get("image").getAsString());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventsFragment fragment = new EventsFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("eventCategoryId", holder.id);
                fragment.setArguments(bundle);

                // The same slide animators serve enter, exit, pop enter and pop exit.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
                // Added over the grid with a back stack entry, so Back returns to the categories.
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return rowView;
    }

    public class Holder
    {
        int id;
        TextView tv;
        ImageView img;
    }
}
