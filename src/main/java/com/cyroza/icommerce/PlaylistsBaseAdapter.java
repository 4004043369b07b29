/*
 * Lists playlists from a JSON array as grid rows, each showing the playlist's name and creation
 * date. Tapping a row turns that playlist object into JSON text in a Bundle and adds a
 * PlaylistFragment over the container, on the back stack, so going back returns to this list.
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

class PlaylistsBaseAdapter extends BaseAdapter {
    JsonArray playlists;
    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater = null;
    Context context;
    FragmentManager fragmentManager;

    public PlaylistsBaseAdapter(Activity context, JsonArray playlists, FragmentManager fragmentManager) {
        this.playlists = playlists;
        this.context = context;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One row per array element.
        return playlists.size();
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
        TextView name;
        TextView date;
        int id;
        JsonObject playlist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new holder and a newly inflated view on each call, so the listener captures this row's
        // own playlist.
        final Holder holder = new Holder();
        View view;
        view = inflater.inflate(R.layout.playlists_grid, null);

        // Each playlist object needs an integer "id" and string "name" and "created_at" values; a
        // missing key throws.
        holder.id = playlists.get(position).getAsJsonObject().get("id").getAsInt();
        // Kept whole so the tap below passes the full object, whose "id" and "medias"
        // PlaylistFragment reads.
        holder.playlist = playlists.get(position).getAsJsonObject();

        holder.name = (TextView) view.findViewById(R.id.grid_name);
        holder.name.setText(playlists.get(position).getAsJsonObject().get("name").getAsString());

        holder.date = (TextView) view.findViewById(R.id.grid_text);
        holder.date.setText(playlists.get(position).getAsJsonObject().get("created_at").getAsString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PlaylistFragment fragment = new PlaylistFragment();
                Bundle bundle = new Bundle();
                // Passed as JSON text, which PlaylistFragment parses back into an object.
                bundle.putString("playlist", holder.playlist.toString());
                fragment.setArguments(bundle);

                // The same slide animators are used for entering, exiting and the reverse on pop.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
                // add rather than replace keeps this list's fragment under the new one, which
                // PlaylistFragment's delete path finds in the container and reloads after popping
                // back.
                fragmentTransaction.add(R.id.fragment_container, fragment);
                // The back-stack entry lets back, or the pop after a delete, remove the playlist
                // screen and show this list again.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        return view;
    }
}
