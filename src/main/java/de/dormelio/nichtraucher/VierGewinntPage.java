/*
 * Shows the four-in-a-row page from its layout, with a toolbar whose back arrow finishes the
 * activity. On newer API levels it also sets the status bar to the accent colour. Back presses,
 * from the key or the toolbar arrow, call finish directly.
 */
package de.dormelio.nichtraucher;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dormelio.nichtraucher.tools.ClickListener;

public class VierGewinntPage extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back simply finishes this activity; the toolbar arrow routes through here too.
        finish();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.viergewinnt_page);

        getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_four_wins_page);
        setSupportActionBar(toolbar);
        // The navigation icon shares the back key's path through onBackPressed.
        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // This must follow setSupportActionBar, because getSupportActionBar only returns the
        // toolbar after that call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The comparison is strict, so API 21 itself skips this branch and API 22 and up run it.
        // setStatusBarColor needs API 21 or later, and the system bar flag must be set before the
        // colour takes effect.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

    }

    @Override
    public void onDestroy() {
        Log.e("VierGewinntPage", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
            
}
