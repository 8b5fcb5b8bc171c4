/*
 * Renders the app's first screen in Robolectric for a look by eye rather than as a check. It
 * builds MainActivity and lets the main looper run. It then prints every visible text of the home
 * window, and of the latest dialog if that dialog is showing, and draws both into one PNG. NATIVE
 * graphics mode gives real pixels for the Bitmap and Canvas calls.
 */
package com.example.gj_win8.ahcz;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: does the launcher's part in Robolectric. Run with: mvn -q test -Dtest=StartApp
 * Prints the texts of the home screen and of the dialog on top, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View home = act.getWindow().getDecorView();
        System.out.println("== 主界面 ==");
        printTexts(home);
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing dialog is printed and
        // drawn.
        View top = dlg != null && dlg.isShowing() ? dlg.getWindow().getDecorView() : null;
        if (top != null) {
            System.out.println("== 对话框 ==");
            printTexts(top);
        }
        // The bitmap takes the home window's size, so a dialog taller or wider than it is cut off.
        Bitmap bmp = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        home.draw(canvas);
        if (top != null) {
            // The dialog is drawn at the bottom: with a home 800 high and a dialog 300 high, it
            // starts at 500.
            canvas.translate(0, home.getHeight() - top.getHeight());
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: target/start.png");
    }

    static void printTexts(View v) {
        // An invisible view is skipped together with all its children, and empty texts are not
        // printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
