/*
 * Adapts a JSON array of groups to a grid of name cells. A tap on a cell pushes a GroupFragment
 * onto the given fragment manager's back stack. It passes the group object as JSON text together
 * with the adapter's isShared flag.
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
 * Grid of groups. Each element of groups must be an object with "id" and "name", and the whole
 * object is handed on to GroupFragment.
 */
class GroupsBaseAdapter extends BaseAdapter {

    Context context;
    JsonArray groups;
    /**
     * Same value for every cell. GroupFragment uses it to hide its share menu item.
     */
    boolean isShared;
    FragmentManager fragmentManager;
    private LayoutInflater inflater = null;

    public GroupsBaseAdapter(Activity mainActivity, JsonArray groups, FragmentManager fragmentManager, boolean isShared) {
        this.groups = groups;
        context = mainActivity;
        this.isShared = isShared;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the group.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView name;
        int id;
        JsonObject group;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final Holder holder = new Holder();
        // A fresh cell is inflated on each call, and convertView is ignored.
        View rowView = inflater.inflate(R.layout.groups_grid, null);

        holder.id = groups.get(position).getAsJsonObject().get("id").getAsInt();
        holder.group = groups.get(position).getAsJsonObject();
        holder.name = (TextView) rowView.findViewById(R.id.grid_name);
        holder.name.setText(groups.get(position).getAsJsonObject().get("name").getAsString());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Serialised to text because a Bundle cannot hold a JsonObject. GroupFragment
                // parses it back in onActivityCreated.
                args.putString("group", holder.group.toString());
                args.putBoolean("isShared", isShared);
                GroupFragment groupFragment = new GroupFragment();
                groupFragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(
                        R.animator.slide_in,
                        R.animator.slide_out,
                        R.animator.slide_in,
                        R.animator.slide_out);
                // add keeps the groups grid under the group screen, and addToBackStack lets Back
                // return to it with the same slide animations.
                transaction.add(R.id.fragment_container, groupFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return rowView;
    }
}
