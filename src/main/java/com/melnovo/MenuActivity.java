/*
 * Shows one native menu as a column of buttons and turns the user's choice into an engine call.
 * onCreate takes the menu pointer, builds the layout and registers with the application, and
 * onDestroy undoes the registration. buildMenu reads the title and items through MenuView and
 * turns each LcString pointer into text. Back and Cancel both go through returnToMileZo, which
 * clears menuPtr, so the engine's menu wait is cancelled at most once.
 */
package com.melnovo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;
import com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter;

/**
 * Full-screen list of the native menu the engine hands over (extra {@link #EXTRA_MENU_PTR}, else
 * the application's current menu). A chosen item goes to the engine's jniOnMenuItemSelected on
 * the NativeThread; Back or Cancel cancels the menu wait and returns to MileZo.
 */
public class MenuActivity extends Activity {

    public static final String EXTRA_MENU_PTR = "com.melnovo.MENU_PTR";

    private MelnovoApplication app;
    private LinearLayout content;
    private long menuPtr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MelnovoApplication.obtain(this);
        // The extra wins when present; without it the application's current menu is used, and 0
        // means none, which buildMenu shows as a message.
        menuPtr = getIntent().getLongExtra(EXTRA_MENU_PTR, app.currentMenuPtr());
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ScrollView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // The registration lasts exactly from here until onDestroy.
        app.registerMenuActivity(this);
        buildMenu();
    }

    @Override
    protected void onDestroy() {
        app.unregisterMenuActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        returnToMileZo(true);
    }

    /** Leaves the menu; with cancelNativeWait the engine's menu wait ends as cancelled. */
    public void returnToMileZo(boolean cancelNativeWait) {
        // Taking and clearing the pointer first makes a second call, such as Back after Cancel,
        // skip cancelMenu.
        long ptr = menuPtr;
        menuPtr = 0L;
        if (cancelNativeWait && ptr != 0L) {
            MelnovoEngineBridge.cancelMenu(ptr);
        }
        // A second call finds the activity already finishing and does not call finish again.
        if (!isFinishing()) {
            finish();
        }
    }

    private void buildMenu() {
        content.removeAllViews();
        if (menuPtr == 0L) {
            addText("No Melnovo menu is active.", 16f);
        } else {
            // The title comes first, then one button for each index from 0 to count-1; addText
            // turns a null title into empty text.
            addText(LcString.getLocalized(MenuView.jniGetLcTitle(menuPtr)), 20f);
            int count = MenuView.jniGetItemCount(menuPtr);
            for (int i = 0; i < count; i++) {
                // Copied into a final local so each listener keeps its own index.
                final int index = i;
                Button item = new Button(this);
                item.setText(LcString.getLocalized(MenuView.jniGetItemLcText(menuPtr, i)));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is recorded before the selection is sent; the click does not
                        // finish this activity.
                        MelnovoMenuRuntimeExporter.recordSelectedIndex(index);
                        MelnovoEngineBridge.selectMenuItem(menuPtr, index);
                    }
                });
                content.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Cancel is added in both branches, so even with no active menu there is a way back.
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMileZo(true);
            }
        });
        content.addView(cancel, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addText(String text, float size) {
        TextView view = new TextView(this);
        view.setText(text == null ? "" : text);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        content.addView(view, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, rounded: 12 dp at density 2.75 gives 33
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
