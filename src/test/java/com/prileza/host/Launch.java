package com.prileza.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does Android's part and no more. Robolectric creates HostApplication from the
 * manifest; shared storage is mounted, as on a device; HostService is created and its own onBind
 * binder handed to the binds of HostService, as Android does on a bind with BIND_AUTO_CREATE; the
 * launcher activity is started. Then the screen is written to target/screen.png and its visible
 * texts to standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted before the service and the activity are created, so both find shared storage
        // available from their first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(app, HostService.class);
        HostService service = Robolectric.buildService(HostService.class, bind).create().get();
        // The same intent goes to onBind and is registered here, so a bind with it receives
        // exactly the binder HostService returned.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, HostService.class), service.onBind(bind));

        // The launcher activity comes from the manifest; the cast to Host throws
        // ClassCastException if it is any other activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host host = (Host) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Runs what setup posted to the main thread, such as the bind's connection callback,
        // before the screen is drawn.
        ShadowLooper.idleMainLooper();

        View screen = host.getWindow().getDecorView();
        // The decor view has to be laid out by now: a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Blank texts are skipped; the order is depth-first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
