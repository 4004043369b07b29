/*
 * Builds the side menu as a list of icon-and-title rows and passes the tapped row's position to
 * HomeActivity.switchContent. Blank rows keep each entry at a fixed position, whether or not the
 * saved user is a sponsor. MenuAdapter pads the rows after the docs entry and the blank separator
 * and colours the last row orange.
 */
package com.cyroza.icommerce;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MenuListFragment extends ListFragment {
    SharedPreferences settings;
    public static final String PREFS_NAME = "userPrefs";
    public MenuListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The list layout is inflated without a parent.
        View view = inflater.inflate(R.layout.list, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.add(new MenuItem(getString(R.string.home), R.drawable.menu_home_icon));
        adapter.add(new MenuItem(getString(R.string.library), R.drawable.menu_library_icon));
        adapter.add(new MenuItem(getString(R.string.events), R.drawable.menu_events_icon));
        adapter.add(new MenuItem(getString(R.string.connect), R.drawable.menu_connect_icon));
        adapter.add(new MenuItem(getString(R.string.docs), R.drawable.menu_docs_icon));
        adapter.add(new MenuItem(getString(R.string.bbks), R.drawable.bbk_icon));
        // A blank row with no icon acts as a separator, and it still takes up position 6.
        adapter.add(new MenuItem("", 0));
        adapter.add(new MenuItem(getString(R.string.playlists), R.drawable.menu_playlists_icon));
        adapter.add(new MenuItem(getString(R.string.shared), R.drawable.menu_shared_icon));
        adapter.add(new MenuItem(getString(R.string.terms), R.drawable.menu_terms_icon));

        //Solo si es patrocinador
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JsonParser parser = new JsonParser();
        // Reads the user JSON saved under "user" in the same preferences file that
        // HomeActivity-related code uses, here by name userPrefs.
        JsonObject userData = parser.parse(settings.getString("user","")).getAsJsonObject();
        // A non-null sponsor_s adds statistics at position 10; otherwise a blank row fills that
        // slot. Either way profile stays at 11 and log out at 12.
        if(!userData.get("sponsor_s").isJsonNull()) {
            adapter.add(new MenuItem(getString(R.string.statistics), R.drawable.menu_stats_icon));
        } else {
            adapter.add(new MenuItem("", 0));
        }
        adapter.add(new MenuItem(getString(R.string.profile), R.drawable.menu_connect_icon));
        adapter.add(new MenuItem(getString(R.string.log_out), R.drawable.menu_logout_icon));
        setListAdapter(adapter);
    }

    /**
     * The raw position is passed on, blank rows included, so switchContent receives the fixed
     * indices set up above.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((HomeActivity)getActivity()).switchContent(position);
    }

    /**
     * A row's title and drawable id. Id 0 marks a blank row.
     */
    private class MenuItem {
        public int iconRes;
        public String tag;

        public MenuItem(String tag, int iconRes) {
            this.tag = tag;
            this.iconRes = iconRes;
        }
    }

    public class MenuAdapter extends ArrayAdapter<MenuItem> {

        public MenuAdapter(Context context) {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
                // The layout's own text colour, restored when the view is reused for another row.
                convertView.setTag(((TextView) convertView.findViewById(R.id.row_title)).getTextColors());
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).tag);

            // Position 4 is the docs row and position 6 is the blank separator, so both get 10
            // pixels of bottom padding. Every other row resets it, because views are reused.
            if(position == 4 || position == 6){
                convertView.setPadding(0,0,0,10);
            } else {
                convertView.setPadding(0,0,0,0);
            }

            // Only the last row, log out, is orange. The others get back the colour saved in the
            // view's tag, so a recycled view that last showed the last row does not stay orange.
            if(position == getCount()-1){
                title.setTextColor(ContextCompat.getColor(getContext(),R.color.orange));
            } else {
                title.setTextColor((ColorStateList) convertView.getTag());
            }

            return convertView;
        }

    }

}
