/*
 * Builds the launcher's intent, signs the installed package and renders the launched screen into a
 * PNG. Player reuses signPackage and launchIntent, so every test starts from a signed package and
 * the same intent a home screen would send.
 */
package com.calvonia.guesstheanimal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: `mvn -q test -Dtest=Launcher`. It does the host's part only:
 * signs the installed package, starts the activity that the manifest names MAIN/LAUNCHER and writes
 * a picture of its screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /**
     * These bytes are both the signature given to the package and the input whose SHA-1
     * fingerprint and SHA key hash MainMenuActivityTest expects in the log.
     */
    static final byte[] CERTIFICATE = "guesstheanimal signing certificate".getBytes();

    /**
     * A device always signs an installed app; Robolectric's package has no signature until this
     * gives it one.
     */
    public static void signPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // This writes into the shadow's mutable package info, so it must run before any activity
        // reads the package's signatures.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(CERTIFICATE) };
    }

    /**
     * The launcher's intent for this package, as a home screen builds it.
     */
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        return pm.getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void start() throws Exception {
        signPackage();
        Intent intent = launchIntent();
        // The component's class is loaded by name, so whichever activity the manifest marks as the
        // launcher is the one started.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        // After setup the decor view has its laid-out size, and the native graphics mode makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
