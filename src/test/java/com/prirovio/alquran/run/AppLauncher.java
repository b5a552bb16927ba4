package com.prirovio.alquran.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.prirovio.alquran.services.MultiDownloadService;
import com.prirovio.alquran.services.SingleDownloadService;
import com.prirovio.alquran.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app the way a user does: the launcher activity under Robolectric, with the stand-in
 * server running (a new user accepts the privacy screen), then, given a screen's class name and
 * extras NAME=int, that screen; lets it run, writes a PNG of its window and prints its texts.
 *   mvn -q test-compile exec:exec@run [-Dshot=/abs/x.png] [-Dscreen="ActivityQuran PAGING=1 SURA=36"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.PlayServices.class)
public class AppLauncher {

    /** The device has Google Play services, as a user's phone has. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    public static void main(String[] args) {
        // the test runs in Robolectric's class loader: hand the arguments over as a property
        System.setProperty("screen", String.join(" ", args));
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        // a device without the framework credential service: sign-in goes through the provider
        ShadowServiceManager.setServiceAvailability("credential", false);
        Context ctx = RuntimeEnvironment.getApplication();
        // the host runs the services the screens bind to
        for (Class<? extends Service> c : Arrays.asList(SingleDownloadService.class, MultiDownloadService.class)) {
            Intent bind = new Intent(ctx, c);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(ctx, c), Robolectric.buildService(c, bind).create().get().onBind(bind));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ctx, ri.activityInfo.name);
        Activity a = start(intent);
        // a new user accepts the privacy screen, as its button asks
        if (a.getClass().getSimpleName().equals("ActivityConfirm") && !"false".equals(System.getProperty("accept"))) {
            printTexts(a.getWindow().getDecorView());
            System.out.println("Pressing \"" + ((TextView) a.findViewById(com.prirovio.alquran.R.id.confirmButton)).getText() + "\"");
            a.findViewById(com.prirovio.alquran.R.id.confirmButton).performClick();
            a = start(shadowOf(a).getNextStartedActivity());
        }
        String[] screen = System.getProperty("screen", "").trim().split("\\s+");
        if (!screen[0].isEmpty()) {
            // then the screen asked for, opened from there as the app opens it
            Intent open = new Intent().setClassName(ctx, "com.prirovio.alquran." + screen[0]);
            for (int i = 1; i < screen.length; i++) {
                String[] kv = screen[i].split("=", 2);
                open.putExtra(kv[0], Integer.parseInt(kv[1]));
            }
            a = start(open);
        }
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("shot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen: " + a.getClass().getSimpleName() + "; screenshot " + out);
        printTexts(root);
    }

    /** Builds the screen, lets it run, and follows a screen that hands over to another. */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Intent next = shadowOf(a).peekNextStartedActivity();
        if (next != null && a.isFinishing()) {
            System.out.println(cls.getSimpleName() + " handed over to " + next.getComponent().getShortClassName());
            return start(shadowOf(a).getNextStartedActivity());
        }
        return a;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
