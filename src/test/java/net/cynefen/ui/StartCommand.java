/*
 * Runs the app's real start from its launcher inside a Robolectric sandbox and saves the main
 * window as an image. main hands this class to JUnitCore, which runs startServers once and then
 * start. start follows the screens through the Launcher helpers, draws the main window into a
 * bitmap and writes it out. The process exit status reports whether all of this succeeded.
 */
package net.cynefen.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.cynefen.ui.activity.LoginActivity;
import net.cynefen.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: surefire doesn't run it): the host's part of a start. It starts
 * the stand-ins, boots the app from its manifest (the Application, then the launcher, following
 * the screens that it starts), signs in as -Demail with -Dpassword on the login screen as a person
 * would, goes on to the main window, saves that screen as a PNG (-Dpng, target/start.png by default) and
 * prints its name. Robolectric's runner makes the sandbox, so main runs this class through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    public static void main(String[] args) {
        // Failures are not thrown; their traces go to stderr, and the exit status is 1 if anything
        // failed, otherwise 0.
        Result result = JUnitCore.runClasses(StartCommand.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Launcher.launch();
        // A missing -Demail or -Dpassword arrives as null.
        Launcher.signIn(Launcher.reach(LoginActivity.class), System.getProperty("email"), System.getProperty("password"));
        Activity screen = Launcher.reach(MainActivity.class);
        View decor = screen.getWindow().getDecorView();
        // 720 x 1280 pixels is the configured 360dp x 640dp screen at xhdpi, whose scale is 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // PNG is lossless, so Android ignores the quality argument of 100.
        try (OutputStream png = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // On success this prints MainActivity's simple name.
        System.out.println(screen.getClass().getSimpleName());
    }
}
