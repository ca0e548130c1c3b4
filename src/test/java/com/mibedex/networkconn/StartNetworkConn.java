/*
 * A runnable start rather than a check. Its output goes to standard out line by line, for example
 * "Switch: Wi-Fi on" or "Row: HomeNet", followed by the path of the saved picture. Robolectric's
 * NATIVE graphics mode is what lets the final draw render real pixels into the bitmap.
 */
package com.mibedex.networkconn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mibedex.networkconn.stubs.ShadowPhoneWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;

/**
 * The start: plays the host's part (grants the location permission as a user would, reports the
 * access points of stubs/), starts NetworkConn, the wizard step with -Dwizard=true, prints the
 * switch label, the nav buttons shown and each row, and saves a picture of the screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartNetworkConn {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPhoneWifiManager phone = Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
        phone.loadAccessPoints("stubs/access_points.tsv");
        // Boolean.getBoolean reads the system property and is true only when it equals "true",
        // ignoring case; when the property is unset, the normal screen starts.
        boolean wizard = Boolean.getBoolean("wizard");
        Intent intent = new Intent(app, NetworkConn.class);
        if (wizard) {
            intent.setAction(NetworkConn.INTENT_FROM_SETUP_WIZARD);
        }
        NetworkConn activity = Robolectric.buildActivity(NetworkConn.class, intent).setup().get();
        // Idling runs the queued main-looper work, so the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView label = activity.findViewById(R.id.wifiSwitchText);
        // isShown is false when the view or any ancestor is not visible, so a hidden group prints
        // " (hidden)".
        boolean shown = activity.findViewById(R.id.groupWifiSwitch).isShown();
        System.out.println("Switch: " + label.getText() + (shown ? "" : " (hidden)"));
        ViewGroup nav = activity.findViewById(R.id.wifiNav);
        StringBuilder buttons = new StringBuilder("Nav:");
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (nav.getChildAt(i).isShown()) {
                // Prints each shown child's id entry name, such as actionBack; every child of the
                // nav therefore needs an id, or the lookup throws.
                buttons.append(' ').append(app.getResources().getResourceEntryName(nav.getChildAt(i).getId()));
            }
        }
        System.out.println(buttons);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CharSequence summary = ((TextView) row.findViewById(android.R.id.summary)).getText();
            // A row with an empty summary prints its title alone; otherwise the summary follows in
            // parentheses.
            System.out.println("Row: " + ((TextView) row.findViewById(android.R.id.title)).getText()
                    + (summary.length() > 0 ? " (" + summary + ")" : ""));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Example: with -Dwizard=true the picture goes to target/networkconn-wizard.png. The
        // target directory must already exist, since FileOutputStream does not create it.
        String file = "target/networkconn" + (wizard ? "-wizard" : "") + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
