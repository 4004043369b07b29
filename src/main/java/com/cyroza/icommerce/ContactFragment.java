/*
 * Shows one contact passed in as a JSON string under the "contact" argument, with three ways to
 * reach them. onCreateView inflates the layout and turns on the options menu, which
 * onCreateOptionsMenu then empties so the screen shows no menu items. onActivityCreated parses the
 * argument, keeps the id, email and phone in fields, wires the call, email and WhatsApp buttons,
 * and fills the name, phone and email views. The button listeners read those fields when tapped,
 * so they depend on onActivityCreated having run first.
 */
package com.cyroza.icommerce;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ContactFragment extends Fragment {

    /**
     * Kept as a field because the email and WhatsApp listeners read "fullname" from it on each
     * tap.
     */
    private JsonObject contact;
    private int contactId;
    private String phone;
    private String email;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        // Needed so onCreateOptionsMenu is called for this fragment; that method then clears the
        // menu.
        setHasOptionsMenu(true);

        return view;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes all items the super call or earlier callbacks put in the menu, leaving it empty
        // for this screen.
        menu.clear();
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        View view = getView();

        //get contact obj
        Bundle bundle = this.getArguments();
        JsonParser parser = new JsonParser();
        // The "contact" argument must hold a JSON object; "id", "email" and "phone" must each be
        // present, or get returns null and the following call throws.
        contact = parser.parse(bundle.getString("contact")).getAsJsonObject();
        contactId = contact.get("id").getAsInt();
        email = contact.get("email").getAsString();
        phone = contact.get("phone").getAsString();

        final TextView nameTv = (TextView) view.findViewById(R.id.profile_name);
        TextView countryTv = (TextView) view.findViewById(R.id.profile_country);
        TextView bioTv = (TextView) view.findViewById(R.id.profile_bio);
        TextView iboTv = (TextView) view.findViewById(R.id.profile_ibo);
        TextView sponsorTv = (TextView) view.findViewById(R.id.profile_sponsor);
        TextView phoneTv = (TextView) view.findViewById(R.id.profile_phone);
        TextView emailTv = (TextView) view.findViewById(R.id.profile_email);
        final ImageView image = (ImageView) view.findViewById(R.id.profile_image);

        ImageButton callBtn = (ImageButton) view.findViewById(R.id.call_button);
        ImageButton messageBtn = (ImageButton) view.findViewById(R.id.message_button);
        ImageButton whatsappBtn = (ImageButton) view.findViewById(R.id.whatsapp_button);

        callBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The permission is checked on every tap because the user can revoke it between
                // taps.
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE
                );

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                    // ACTION_CALL dials at once, without the dialer's confirmation step, which is
                    // why CALL_PHONE is required.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(callIntent);
                }else{

                    // Only asks for the permission, so this tap places no call and the user must
                    // tap again after granting. The result goes to the activity with request code
                    // 6000.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 6000);
                }
            }
        });

        messageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A chooser over ACTION_SEND lets the user pick any app that accepts "text/html",
                // rather than fixing one mail client.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                // No space is inserted, so a fullname of "Jo" gives the subject and body
                // "HelloJo".
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hello"+contact.get("fullname").getAsString()  );
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello"+contact.get("fullname").getAsString() );

                startActivity(Intent.createChooser(emailIntent, "Send Message"));
            }

        });

        whatsappBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try{
                    final PackageManager pm = getActivity().getPackageManager();
                    final Intent whatsappInt = new Intent(Intent.ACTION_SEND);
                    whatsappInt.setType("text/plain");
                    final String text = "Hello"+contact.get("fullname").getAsString();

                    // Serves only as an existence check. If the package is not installed, this
                    // throws NameNotFoundException, and the catch shows a toast instead of
                    // starting the share.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

                    // Pinning the package limits the chooser to WhatsApp's own share targets.
                    whatsappInt.setPackage("com.whatsapp");

                    //Check if package exists or not. If not then code
                    //in catch block will be called

                    whatsappInt.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(whatsappInt, "Send Message"));

                } catch (PackageManager.NameNotFoundException e) {

                    Toast.makeText(getActivity(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //set profile data
        nameTv.setText(contact.get("fullname").getAsString());
        // Reads the JSON again instead of the cached phone and email fields; both hold the same
        // values.
        phoneTv.setText(contact.get("phone").getAsString());
        emailTv.setText(contact.get("email").getAsString());
    }

}
