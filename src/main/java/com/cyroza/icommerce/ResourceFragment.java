/*
 * Shows one document resource and lets it be shared. onActivityCreated parses the "media" JSON
 * string from the arguments, keeps the object and its id, and opens its "file" URL through the
 * Google Docs viewer in a WebView. The share menu item asks whether to share inside the app. Yes
 * puts a ShareFragment with the id on top; No asks the shareMediaOutside endpoint for a key and
 * message and hands a link text to the system share sheet. Both share paths read resourceId, so
 * they rely on onActivityCreated having run.
 */
package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ResourceFragment extends Fragment {

    /**
     * Id of the shown media, taken from its "id" field and sent as mediaId or media_id when
     * sharing.
     */
    private int resourceId;
    private JsonObject media;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the share item appears.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_resource, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        Bundle bundle = getArguments();
        JsonParser parser = new JsonParser();
        // The caller puts the media object in as a JSON string under "media".
        media = parser.parse(bundle.getString("media")).getAsJsonObject();
        resourceId = media.get("id").getAsInt();

        WebView webview = (WebView)view.findViewById(R.id.resource_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webview.setWebViewClient(new WebViewClient());
        // The Docs viewer page needs JavaScript to render.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("https://docs.google.com/gview?embedded=true&url="+media.get("file").getAsString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Drops items added by the activity or other fragments, so only this fragment's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.resource_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.resource_share:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to share using iCommerce App?")
                        .setTitle("Alert");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareMedia();
                    }
                });
                // "No" is not a cancel: it starts the outside share request.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareOutsideMedia();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void shareMedia() {

        ShareFragment shareFragment = new ShareFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("mediaId", resourceId);
        shareFragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Added over the current fragment rather than replacing it, and put on the back stack so
        // back returns here.
        transaction.add(R.id.fragment_container, shareFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void shareOutsideMedia() {

        JsonObject data = new JsonObject();

        // Assumes the host is HomeActivity. User id and token come from its settings, with 0 and
        // an empty string when unset.
        int userId = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
        String token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

        data.addProperty("user_id", userId);
        data.addProperty("remember_token", token);
        data.addProperty("media_id", resourceId);

        Ion.with(this)
                .load(getResources().getString(R.string.api_url)+"shareMediaOutside")
                .setJsonObjectBody(data)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The reply is expected to hold string "key" and "message" fields.
                        String key = result.get("key").getAsString();
                        String message = result.get("message").getAsString();

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the message, then the api_url base, "shared/" and the
                        // key; e.g. message "See: ", base B and key k give "See: Bshared/k".
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message + getResources().getString(R.string.api_url)+"shared/" + key);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });
    }
}
