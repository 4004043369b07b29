/*
 * Fills a grid with media entries from a JSON array, one row per element, and opens the tapped
 * entry in a fragment. Each row shows the name, "date | author", the first tag, and a type icon
 * and color. A click puts a ResourceFragment (type 3) or a MediaFragment (any other type) onto
 * fragment_container with slide animations and a back stack entry. The media object travels as a
 * JSON string under "media", which ResourceFragment parses back in onActivityCreated.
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

class ResourcesBaseAdapter extends BaseAdapter {

    /**
     * Also the source of drawables and colors in getView.
     */
    Context context;
    JsonArray medias;
    /**
     * Used by the click handler to push the detail fragment.
     */
    FragmentManager fragmentManager;

    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater=null;
    public ResourcesBaseAdapter(Activity context, JsonArray medias, FragmentManager fragmentManager) {
        this.medias = medias;
        this.context = context;
        this.fragmentManager = fragmentManager;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount() {
        return medias.size();
    }

    /**
     * Returns the position itself, not the JSON element; getView reads medias directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Built fresh for each row and only captured by its click listener; it is not stored as a view
     * tag.
     */
    public class Holder
    {
        JsonObject media;
        TextView tv;
        TextView dt;
        TextView tag;
        ImageView img;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder=new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.library_grid, null);

        // Kept whole so the click can pass the full object on.
        holder.media = medias.get(position).getAsJsonObject();
        holder.tv = (TextView)rowView.findViewById(R.id.grid_label);
        holder.dt = (TextView)rowView.findViewById(R.id.grid_date);
        holder.tag = (TextView)rowView.findViewById(R.id.grid_tag);
        holder.img = (ImageView)rowView.findViewById(R.id.media_icon);

        holder.tv.setText(medias.get(position).getAsJsonObject().get("name").getAsString());
        holder.dt.setText(medias.get(position).getAsJsonObject().get("media_date").getAsString()+" | "+medias.get(position).getAsJsonObject().get("media_author").getAsString());
        // Expects media_tags to be a non-empty array; only the first tag's description is shown.
        holder.tag.setText(medias.get(position).getAsJsonObject().get("media_tags").getAsJsonArray().get(0).getAsJsonObject().get("description").getAsString());

        // Type is compared as a string here: "1" gets the video icon and sky blue, "2" the audio
        // icon and orange, any other value the docs icon and dark grey.
        if(medias.get(position).getAsJsonObject().get("type").getAsString().compareTo("1") == 0) {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_video_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.skyBlue));
        }
        else if(medias.get(position).getAsJsonObject().get("type").getAsString().compareTo("2") == 0) {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_audio_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.orange));
        }
        else {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.new_docs_icon));
            holder.tv.setTextColor(context.getResources().getColor(R.color.darkGrey));
        }
        // Read again as an int for the click. For example "3" opens ResourceFragment, while "1" or
        // "2" opens MediaFragment.
        final int type = medias.get(position).getAsJsonObject().get("type").getAsInt();
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 3) { // Document
                    final ResourceFragment resourceFragment = new ResourceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("media", holder.media.toString());
                    resourceFragment.setArguments(bundle);

                    // The same slide pair serves enter, exit, pop enter and pop exit.
                    FragmentTransaction transaction =
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(
                                            R.animator.slide_in,
                                            R.animator.slide_out,
                                            R.animator.slide_in,
                                            R.animator.slide_out);

                    // Added on top of the grid rather than replacing it, and kept on the back
                    // stack so back returns to the grid.
                    transaction.add(R.id.fragment_container, resourceFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                else {
                    final MediaFragment mediaFragment = new MediaFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("media", holder.media.toString());
                    mediaFragment.setArguments(bundle);

                    FragmentTransaction transaction =
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(
                                            R.animator.slide_in,
                                            R.animator.slide_out,
                                            R.animator.slide_in,
                                            R.animator.slide_out);

                    transaction.add(R.id.fragment_container, mediaFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });
        return rowView;
    }

}
