package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.connected;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import elm327.Car;
import elm327.Elm327Server;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): the ELM327 stand-in
 * serves a demo car on 127.0.0.1, MainActivity is created and resumed, the Wi-Fi link is made
 * through the app's own dialogs, the ECU is connected from the Summary screen, and the screen's
 * text is printed and drawn to target/summary.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        try (Elm327Server elm = new Elm327Server(Car.demo(), 0)) {
            MainActivity activity = connected(elm);
            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collect(activity.findViewById(R.id.container), text);
            System.out.println("Summary screen:\n" + text);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/summary.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/summary.png");
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
