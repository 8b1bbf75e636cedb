package de.dormelio.nichtraucher.launcher;

import android.content.Context;
import android.view.View;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's ShadowToast.makeText never creates a view (getView() == null at any targetSdk).
 * This shadow gives text toasts the framework's pre-R default view (transient_notification with
 * android.R.id.message), as a real device does for targetSdk <= 29.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        // Inflated the way the framework builds text toasts, so getView() holds a view with
        // android.R.id.message.
        View view = ToastPresenter.getTextToastView(context, text);
        toast.setView(view);
        toast.setText(text);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // Resolves the resource and goes through the CharSequence overload; an unknown id throws
        // Resources.NotFoundException.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
