/*
 * Shows a JSON array of media objects as grid cells, one per element, and opens or plays an item
 * when it is tapped. Each cell shows the name, the date and author, and the first tag's
 * description. The type string picks the cell's icon and title colour. With a network, a tap adds
 * a MediaFragment carrying the item's JSON to fragment_container on the back stack. Without one,
 * it asks the host HomeActivity to play the item's file directly.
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

class LibraryBaseAdapter extends BaseAdapter
{
    JsonArray medias;
    FragmentManager fragmentManager;
    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater = null;
    Context context;

    /**
     * The activity must be a HomeActivity, because the click handler casts context to it.
     */
    public LibraryBaseAdapter(Activity mainActivity, JsonArray medias, FragmentManager fragmentManager)
    {
        this.medias = medias;
        context = mainActivity;
        this.fragmentManager = fragmentManager;

        inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One cell per array element, so an empty array gives an empty grid.
        return this.medias.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON element; the element is read from medias where
        // it is needed.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        final Holder holder = new Holder();
        final View rowView;

        // A new row is inflated on every call and convertView is not reused, so the holder lives
        // only in this call and its click handler.
        rowView = inflater.inflate(R.layout.library_grid, null);
        // Kept in the holder so the click handler can pass the whole item as a string argument.
        holder.media = medias.get(position).getAsJsonObject();
        holder.tv = (TextView) rowView.findViewById(R.id.grid_label);
        holder.dt = (TextView) rowView.findViewById(R.id.grid_date);
        holder.tag = (TextView) rowView.findViewById(R.id.grid_tag);
        holder.img = (ImageView) rowView.findViewById(R.id.media_icon);

        holder.tv.setText(medias.get(position).getAsJsonObject().get("name").getAsString());
        // Joined as date, space, bar, space, author, e.g. the values D and A show as "D | A".
        holder.dt.setText(medias.get(position).getAsJsonObject().get("media_date").getAsString() + " | " + medias.get(position).getAsJsonObject().get("media_author").getAsString());
        // Only the first tag is shown, so each item needs a media_tags array with at least one
        // object holding a description.
        holder.tag.setText(medias.get(position).getAsJsonObject().get("media_tags").getAsJsonArray().get(0).getAsJsonObject().get("description").getAsString());

        // Type is compared as a string, so a JSON number 1 also matches through getAsString; 1
        // gets the video icon and sky blue, 2 the audio icon and orange, any other value the docs
        // icon and dark grey.
        if(medias.get(position).getAsJsonObject().get("type").getAsString().compareTo("1") == 0) {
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
                if(((HomeActivity)context).isNetworkAvailable()) {
                    // The item's JSON travels as a string in the "media" argument, so
                    // MediaFragment receives the same fields shown in this cell.
                    MediaFragment media = new MediaFragment();
                    Bundle args = new Bundle();
                    args.putString("media", holder.media.toString());
                    media.setArguments(args);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(R.animator.slide_in,
                            R.animator.slide_out,
                            R.animator.slide_in,
                            R.animator.slide_out);
                    // add keeps the current screen underneath; addToBackStack lets Back remove the
                    // MediaFragment, and the four animations cover enter, exit, pop enter and pop
                    // exit.
                    ft.add(R.id.fragment_container, media);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    // Offline, the file value goes straight to playMedia; the flag is true only
                    // for type 1 and false for every other type.
                    if(medias.get(position).getAsJsonObject().get("type").getAsString().equals("1")) {
                        ((HomeActivity)context).playMedia(medias.get(position).getAsJsonObject().get("file").getAsString(), true);
                    } else {
                        ((HomeActivity)context).playMedia(medias.get(position).getAsJsonObject().get("file").getAsString(), false);
                    }
                }
            }
        });

        return rowView;
    }

    /**
     * Per-cell view references, built anew in each getView call rather than stored as a view tag.
     */
    public class Holder
    {
        JsonObject media;
        TextView tv;
        TextView dt;
        TextView sp;
        TextView tag;
        ImageView img;
    }

}
