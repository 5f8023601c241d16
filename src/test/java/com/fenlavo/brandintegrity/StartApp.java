package com.fenlavo.brandintegrity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenlavo.brandintegrity.activities.BIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import biserver.BIServer;

/**
 * Starts the app (README: "Start the app"): the server stand-in on -Dport (default 8099), BIActivity
 * launched by Robolectric against it, signed in when -Duser and -Dpassword are given, and the
 * screen saved as target/start-screen.png. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "8099"));
        String user = System.getProperty("user");
        AppHarness app = new AppHarness(BIServer.start(port, new File("stubs/biserver/seed.json")));
        try {
            BIActivity activity = user == null ? app.launch() : app.signIn(user, System.getProperty("password"));
            AppHarness.waitFor("the screen to settle", () -> true);
            Thread.sleep(1000);
            AppHarness.idle();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("App started against " + app.server.baseUrl() + "; screen saved as " + png.getAbsolutePath());
        } finally {
            app.stop();
        }
    }
}
