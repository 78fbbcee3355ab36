package com.velvabex.teacherappoasis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host, against the stand-in server that runs at
 * Config.ip: it does the host's part (the manifest's provider, starting and finishing activities)
 * and writes a picture of the screen that shows. The README runs it: mvn test -Dtest=LaunchApp,
 * with -Demail=... -Dpassword=... to sign in on the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ActivityController<? extends Activity> screen = start(MainActivity.class, null);
        settle();
        screen = follow(screen);
        String email = System.getProperty("email");
        if (email != null && screen.get() instanceof LoginActivity) {
            ((EditText) screen.get().findViewById(R.id.emailEdit)).setText(email);
            ((EditText) screen.get().findViewById(R.id.passwordEdit)).setText(System.getProperty("password", ""));
            screen.get().findViewById(R.id.loginBtn).performClick();
            settle();
            screen = follow(screen);
        }
        View root = screen.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen of " + screen.get().getClass().getSimpleName() + ": " + file);
    }

    /** Creates the manifest's provider, as Android would before the app's first activity. */
    static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.velvabex.teacherappoasis.com.squareup.picasso");
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Lets the background work of the screen land. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Follows each activity that the app started since, as Android would: the newest one shows,
     * and one that finished is taken down.
     */
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> screen)
            throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
            } else {
                screen.pause().stop();
            }
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        }
        return screen;
    }
}
