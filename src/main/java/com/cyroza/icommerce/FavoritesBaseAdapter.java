/*
 * Adapts a JSON array of media objects to a grid. Each cell shows the media's name, date and
 * author, with an icon and text colour picked by its "type". Tapping a cell while online pushes a
 * MediaFragment onto the given fragment manager's back stack, carrying the whole media object as
 * JSON text. Tapping while offline asks HomeActivity to play the media's "file" directly. The
 * context passed in must be a HomeActivity for tap handling.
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

class FavoritesBaseAdapter extends BaseAdapter {

    Context context;
    /**
     * Each element must be an object with "name", "media_date", "media_author" and "type", plus
     * "file" for offline taps.
     */
    JsonArray medias;
    FragmentManager fragmentManager;
    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater = null;

    public FavoritesBaseAdapter(Activity mainActivity, JsonArray medias, FragmentManager fragmentManager) {
        this.medias = medias;
        context = mainActivity;
        this.fragmentManager = fragmentManager;
        // The inflater comes from the activity passed in. The adapter also keeps that activity as
        // its context, for resources and HomeActivity calls.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the media object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView tv, dt;
        ImageView img;
        JsonObject media;
    }

    /**
     * convertView is not reused. A new cell is inflated on every call, so each cell gets its own
     * holder and listener.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder = new Holder();
        View rowView = inflater.inflate(R.layout.library_grid, null);

        holder.media = medias.get(position).getAsJsonObject();

        holder.tv = (TextView) rowView.findViewById(R.id.grid_label);
        holder.dt = (TextView) rowView.findViewById(R.id.grid_date);
        holder.img = (ImageView) rowView.findViewById(R.id.media_icon);

        holder.tv.setText(medias.get(position).getAsJsonObject().get("name").getAsString());
        // Joins the date and author, so a date D and an author A give "D | A".
        holder.dt.setText(medias.get(position).getAsJsonObject().get("media_date").getAsString() + " | " + medias.get(position).getAsJsonObject().get("media_author").getAsString());

        // Type "1" gets new_video_icon with skyBlue text, and "2" gets new_audio_icon with orange
        // text. Any other value gets new_docs_icon with darkGrey text.
        if (medias.get(position).getAsJsonObject().get("type").getAsString().compareTo("1") == 0) {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_video_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.skyBlue));
        } else if(medias.get(position).getAsJsonObject().get("type").getAsString().compareTo("2") == 0) {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_audio_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_docs_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.darkGrey));
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((HomeActivity) context).isNetworkAvailable()) {

                    MediaFragment mediaFragment = new MediaFragment();
                    Bundle args = new Bundle();
                    // The media object travels as a JSON string, since a Bundle cannot hold a
                    // JsonObject.
                    args.putString("media", holder.media.toString());
                    mediaFragment.setArguments(args);
                    // The same slide animations are used when entering and when popping back.
                    FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(
                            R.animator.slide_in,
                            R.animator.slide_out,
                            R.animator.slide_in,
                            R.animator.slide_out);
                    // add, not replace, keeps the current screen under the new fragment, and
                    // addToBackStack lets Back remove it.
                    transaction.add(R.id.fragment_container, mediaFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                } else {
                    // Only type "1" passes true to playMedia. Every other type passes false.
                    if (medias.get(position).getAsJsonObject().get("type").getAsString().equals("1")) {
                        ((HomeActivity) context).playMedia(medias.get(position).getAsJsonObject().get("file").getAsString(), true);
                    } else {
                        ((HomeActivity) context).playMedia(medias.get(position).getAsJsonObject().get("file").getAsString(), false);
                    }
                }
            }
        });

        return rowView;
    }
}
