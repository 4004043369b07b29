package com.cyroza.icommerce;

/**
 * The API server's terms page, side-menu row 9.
 */
public class TermsFragment extends WebviewFragment {

    @Override
    String getUrl() {
        return getResources().getString(R.string.api_url) + "terms";
    }
}
