/*
 * Static help screen: it inflates the guide layout and wires the toolbar's navigation icon to
 * close the screen. It keeps no state and has no other logic.
 */
package net.cynefen.ares.mail.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import net.cynefen.ares.mail.R;

/**
 * Help page opened from the empty mail list: it lists the usual reasons why no mails show up
 * (IMAP turned off, client password, server settings, no network).
 */
public class NoMailGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_mail_guide);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is not installed as the action bar, so its navigation icon acts only through
        // this listener; finish() ends this activity and the screen below it shows again.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
