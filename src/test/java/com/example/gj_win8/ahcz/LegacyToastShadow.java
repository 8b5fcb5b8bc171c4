/*
 * Stands in for Toast.makeText under Robolectric. It builds the toast as usual, then inflates the
 * platform's transient_notification layout, puts the text into its message view and attaches it,
 * so code that reaches for that view finds it.
 */
package com.example.gj_win8.ahcz;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText gives a toast with no view. On the target SDK the app names (28)
 * it has the system's text view, which wndTimePrompt colours; this gives it that view.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The layout is found by name in the system resources, so no compile-time id is needed.
        View view = LayoutInflater.from(context).inflate(
                Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }
}
