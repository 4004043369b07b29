package com.cyroza.icommerce;

/**
 * The API server's BBKs page, side-menu row 5.
 */
public class BbksFragment extends WebviewFragment {

    @Override
    String getUrl() {
        return getResources().getString(R.string.api_url) + "bbks";
    }
}
