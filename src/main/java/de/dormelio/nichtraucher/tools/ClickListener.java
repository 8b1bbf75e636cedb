package de.dormelio.nichtraucher.tools;

import android.view.View;

/** Base of the app's click handlers: each page overrides {@link #onClick(View)}. */
public abstract class ClickListener implements View.OnClickListener {
}
