/*
 * Parses the privacy_text string resource as HTML into privText, titles the toolbar with
 * datenschutz and makes its up arrow act like back.
 */
package de.dormelio.nichtraucher;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dormelio.nichtraucher.tools.ClickListener;

/**
 * Shows the privacy policy as HTML text, with a toolbar whose back arrow closes the page.
 */
public class PrivPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.priv_page);

        ((TextView) findViewById(R.id.privText)).setText(Html.fromHtml(getString(R.string.privacy_text)));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.datenschutz);
        setSupportActionBar(toolbar);
        // Set after setSupportActionBar, this listener is the one that handles the arrow, and it
        // finishes the page through onBackPressed.
        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // These calls make the arrow visible; its clicks go to the listener above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

}
