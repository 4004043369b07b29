package com.cyroza.icommerce;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" argument in a WebView. BbksFragment, TermsFragment and
 * StatsFragment show the API server's pages through it.
 */
public class WebviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_resource, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webview = (WebView) getView().findViewById(R.id.resource_webview);
        // A plain WebViewClient keeps page navigation inside this WebView, as in ResourceFragment.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getUrl());
    }

    String getUrl() {
        return getArguments().getString("url");
    }
}
