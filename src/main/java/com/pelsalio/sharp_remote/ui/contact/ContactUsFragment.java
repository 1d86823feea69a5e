/*
 * Contact screen whose sendEmail opens an email chooser addressed to Utils.APP_EMAIL. The chooser
 * opens automatically on first creation and again on each button press. Its text view shows the
 * same address, filled into contact_us_message.
 */
package com.pelsalio.sharp_remote.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.Utils;

/**
 * Contact screen: writes an email to Utils.APP_EMAIL when it opens, and again from its button.
 */
public class ContactUsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on the first opening, not when the screen is restored.
        if (savedInstanceState == null) {
            // startActivity needs the fragment to be attached, and onCreate always runs after
            // onAttach.
            sendEmail();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact_us, container, false);
        TextView text = root.findViewById(R.id.contact_us_text);
        text.setText(getString(R.string.contact_us_message, Utils.APP_EMAIL));
        root.findViewById(R.id.btn_send_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        return root;
    }

    /**
     * Builds a SEND intent that carries the address and subject, and sets a SENDTO mailto intent
     * as its selector. The chooser is created from the SEND intent, so the extras travel with it.
     */
    private void sendEmail() {
        // As the connection-error report: the mailto selector limits the chooser to email apps.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Utils.APP_EMAIL});
        // The subject is the app name and the contact subject, joined by " - ".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.app_email_subject_contact));
        emailIntent.setSelector(selectorIntent);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }
}
