package com.cyroza.icommerce;

import android.net.Uri;

/**
 * The API server's statistics page for the signed-in user, side-menu row 10.
 */
public class StatsFragment extends WebviewFragment {

    @Override
    String getUrl() {
        int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");
        return getResources().getString(R.string.api_url) + "stats?user_id=" + userId + "&remember_token=" + Uri.encode(token);
    }
}
