/*
 * Shows a language picker with nine buttons that stand for indices 0 to 8. A tap broadcasts
 * setLanguage with that index to the CommunityPage action and closes the popup. A tap on the
 * backdrop closes it without sending anything, while taps on the inner panel are swallowed.
 */
package de.dormelio.nichtraucher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import de.dormelio.nichtraucher.tools.ClickListener;

public class LanguagePopUp extends AppCompatActivity {

    private Context appContext;
    private RelativeLayout rootLayout;
    private LinearLayout nothingToClickLayout;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_pop_up);

        appContext = getApplicationContext();

        // With no session the popup redirects with CLEAR_TOP and returns before any button is
        // wired.
        if (MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        appContext = getApplicationContext();

        View rootView = findViewById(android.R.id.content);

        // The ids are spelled exactly as they are declared in the layout resource.
        button1 = findViewById(R.id.burron1);
        button2 = findViewById(R.id.burron2);
        button3 = findViewById(R.id.burron3);
        button4 = findViewById(R.id.burron4);
        button5 = findViewById(R.id.burron5);
        button6 = findViewById(R.id.burron6);
        button7 = findViewById(R.id.burron7);
        button8 = findViewById(R.id.burron8);
        button9 = findViewById(R.id.burron9);

        // Button n sends index n-1, so changing this order changes which language every receiver
        // applies.
        button1.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(0);
            }
        });

        button2.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(1);
            }
        });

        button3.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(2);
            }
        });

        button4.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(3);
            }
        });

        button5.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(4);
            }
        });

        button6.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(5);
            }
        });

        button7.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(6);
            }
        });

        button8.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(7);
            }
        });

        button9.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                sendLanguageSelection(8);
            }
        });

        nothingToClickLayout = findViewById(R.id.nothingToClick);
        // This empty listener keeps taps inside the panel from reaching rootLayout and closing the
        // popup.
        nothingToClickLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rootLayout = findViewById(R.id.languagePopUp);
        rootLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The index is sent as a decimal string, so button3 sends "2", and receivers must read the
     * extra as a String. The broadcast goes through the application context, and the popup closes
     * right after sending it.
     */
    public void sendLanguageSelection(int number) {

        Intent broadcastIntent = new Intent("android.intent.action.CommunityPage");
        broadcastIntent.putExtra("functionName", "setLanguage");
        broadcastIntent.putExtra("languageNumber", "" + number);

        appContext.sendBroadcast(broadcastIntent);
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.e("LanguagePopUp", "onResume");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
