package de.dormelio.nichtraucher.tools;

import android.view.View;

/** Click handler of the list rows: the click is handed on to {@link #onViewClick(View)}. */
public abstract class ViewClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Subclasses implement only onViewClick(); this just forwards the clicked view.
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
