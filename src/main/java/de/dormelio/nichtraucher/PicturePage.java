/*
 * Builds the picture URL from the "imageId" extra as server_url + "/bilder/" + imageId +
 * "_c_c.jpg" and lets Glide load it into pictureImage.
 */
package de.dormelio.nichtraucher;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import de.dormelio.nichtraucher.tools.ClickListener;

/**
 * Shows the picture of a post full size (extra "imageId"), with a toolbar whose back arrow closes
 * the page.
 */
public class PicturePage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's arrow calls onBackPressed, which finishes this activity.
        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String imageId = getIntent().getStringExtra("imageId");
        // For example, imageId "42" loads server_url + "/bilder/42_c_c.jpg".
        String url = getString(R.string.server_url) + "/bilder/" + imageId + "_c_c.jpg";

        ImageView imageView = (ImageView) findViewById(R.id.pictureImage);
        // Glide.with(this) ties the load to this activity's lifecycle, so the request stops when
        // the page is destroyed.
        Glide.with(this).load(url).into(imageView);
    }

}
