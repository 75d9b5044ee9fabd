/*
 * Builds a plain Button with the given label and colours; no listener or layout parameters are
 * set, so the caller adds those.
 */
package com.milezo.sdxandroid.ui;

import android.content.Context;
import android.widget.Button;

public class SdxUi {

    public static Button primaryButton(Context context, String text, int backgroundColor, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setBackgroundColor(backgroundColor);
        button.setTextColor(textColor);
        return button;
    }
}
