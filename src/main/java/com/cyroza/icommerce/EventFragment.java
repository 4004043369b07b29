/*
 * Shows one event passed in as a JSON string under the "event" argument. onCreateView inflates the
 * layout and keeps the attend and PDF buttons in fields. onActivityCreated parses the event, fills
 * the text views, loads the image through Ion, and then wires both buttons. The attend button
 * opens the event's purchase link in a browser, and the PDF button opens a WebviewFragment with
 * the event's "file" URL over the current screen. The options menu is enabled and then cleared, so
 * no menu items show.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

public class EventFragment extends Fragment {

    private JsonObject event;
    private int eventId;
    Button attendButton;
    Button pdfButton;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_event, container, false);

        attendButton = (Button) view.findViewById(R.id.event_attend);
        pdfButton = (Button) view.findViewById(R.id.event_pdf);

        setHasOptionsMenu(true);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        View view = getView();

        //get event obj
        Bundle bundle = this.getArguments();
        JsonParser parser = new JsonParser();
        // Every key read below ("id", "name", "location", "date", "contact", "description",
        // "image", "purchase_link", "file") must exist, or get returns null and the following call
        // throws.
        event = parser.parse(bundle.getString("event")).getAsJsonObject();
        eventId = event.get("id").getAsInt();


        TextView tv = (TextView) view.findViewById(R.id.event_title);
        TextView location = (TextView) view.findViewById(R.id.event_location);
        TextView date = (TextView) view.findViewById(R.id.event_date);
        TextView contact = (TextView) view.findViewById(R.id.event_phone);
        TextView description = (TextView) view.findViewById(R.id.event_description);
        ImageView image = (ImageView) view.findViewById(R.id.event_image);

        //set event data
        tv.setText(event.get("name").getAsString());
        location.setText(event.get("location").getAsString());
        date.setText(event.get("date").getAsString());
        contact.setText(event.get("contact").getAsString());
        description.setText(event.get("description").getAsString());

        // Loads asynchronously into the view, showing the placeholder drawable until the download
        // completes.
        Ion.with(image)
                .placeholder(R.drawable.placeholder)
                .load(event.get("image").getAsString());

        // Read once and captured as final locals, so the click listeners use the values from when
        // the view was set up.
        final String eventLink = event.get("purchase_link").getAsString();
        final String url = event.get("file").getAsString();

        attendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent browserIntent;

                // An empty purchase link falls back to a fixed page; any other value is opened as
                // given.
                if("".equals(eventLink)){
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.events-home.example"));
                }else{
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eventLink));
                }

                getActivity().startActivity(browserIntent);
            }
        });

        pdfButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Fragment fragment = new WebviewFragment();

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                fragment.setArguments(bundle);

                android.app.FragmentManager fragmentManager = getFragmentManager();
                android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Uses add rather than replace, so this fragment stays underneath; the back stack
                // entry lets Back remove the web view and return here.
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }
}
