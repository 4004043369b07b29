/*
 * Lists contacts from a JSON array and shares one item with whichever contact is tapped. The
 * constructor fixes mediaId, groupId and locale for the whole list. A click reads the user id and
 * token from HomeActivity settings. It posts to shareGroup with the groupId when mediaId is 0, and
 * otherwise to shareMedia with the mediaId and locale. Any reply without an exception pops one
 * back stack entry.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Contact grid used to share either a media item or a group. Tapping a contact sends the share,
 * then pops the share screen once it went through.
 */
class ShareBaseAdapter extends BaseAdapter {

    Context context;
    JsonArray contacts;
    FragmentManager fragmentManager;
    /**
     * 0 means unset, and mediaId 0 selects the group path. For example, mediaId 0 and groupId 7
     * post to shareGroup with group_id 7.
     */
    int mediaId = 0, groupId = 0;
    /**
     * Sent only with media shares, as "locale".
     */
    String locale;

    /**
     * From this adapter's own context, so it holds no other screen's activity.
     */
    private LayoutInflater inflater=null;
    /**
     * context must be a HomeActivity, since the click handler casts it to read settings.
     */
    public ShareBaseAdapter(Activity context, JsonArray contacts, FragmentManager fragmentManager, int mediaId, int groupId, String locale) {
        this.contacts = contacts;
        this.context = context;
        this.mediaId = mediaId;
        this.groupId = groupId;
        this.locale = locale;
        this.fragmentManager = fragmentManager;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount() {
        return contacts.size();
    }

    /**
     * Returns the position, not the contact; getView reads contacts directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        /**
         * Contact id from the row's JSON "id", sent as contact_id.
         */
        int id;
        TextView name;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder=new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.connect_grid, null);

        holder.name = (TextView)rowView.findViewById(R.id.grid_name);

        // Each contact needs an int "id" and a string "fullname".
        holder.id = contacts.get(position).getAsJsonObject().get("id").getAsInt();
        holder.name.setText(contacts.get(position).getAsJsonObject().get("fullname").getAsString());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at click time rather than construction, with defaults of 0 and an empty
                // string.
                int userId = ((HomeActivity)context).settings.getInt("userId", 0);
                String token = ((HomeActivity)context).settings.getString("userToken", "");

                // No media means a group is being shared
                if (mediaId == 0) {
                    JsonObject data = new JsonObject();

                    data.addProperty("user_id", userId);
                    data.addProperty("remember_token", token);
                    data.addProperty("group_id", groupId);
                    data.addProperty("contact_id", holder.id);

                    Ion.with(context)
                            .load(context.getResources().getString(R.string.api_url)+"shareGroup")
                            .setJsonObjectBody(data)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // Pops the share screen once the server answers; a failed
                                    // request keeps it and tells so.
                                    if (e != null) {
                                        Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Removes the top back stack entry; the reply body is not
                                    // read.
                                    fragmentManager.popBackStack();
                                }
                            });
                }
                else {
                    JsonObject data = new JsonObject();

                    data.addProperty("user_id", userId);
                    data.addProperty("remember_token", token);
                    data.addProperty("media_id", mediaId);
                    data.addProperty("contact_id", holder.id);
                    // Only media shares send the locale.
                    data.addProperty("locale", locale);

                    Ion.with(context)
                            .load(context.getResources().getString(R.string.api_url)+"shareMedia")
                            .setJsonObjectBody(data)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (e != null) {
                                        Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // As in the group path, any reply without an exception counts
                                    // as success.
                                    fragmentManager.popBackStack();
                                }
                            });
                }
            }
        });
        return rowView;
    }

}
