package com.bradania.bh.weather;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.logger.LoggerServer;
import standin.sdk.SdkConfigServer;

/**
 * The program's start: the app runs under Robolectric from its own manifest, with the stand-in
 * servers of stubs/ on loopback. Robolectric has created the Application (WeatherApp); the manifest's
 * content providers are created as Android would, then the launcher activity opens, and each
 * activity that the code itself starts is opened in turn. Each screen's visible text is printed and
 * a PNG of it is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Rule
    public final WeatherRun run = new WeatherRun();
    private final SdkConfigServer sdk = new SdkConfigServer();
    private final LoggerServer logger = new LoggerServer();
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    private int shot;

    @After
    public void stopServers() {
        sdk.stop();
        logger.stop();
    }

    @Test
    public void launcherOpensSplashThenIntroThenMainWithItsPages() throws Exception {
        sdk.start();
        logger.start();
        System.setProperty("sdk.configUrl", sdk.url() + "/config.json");
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("sdk.ipApiUrl", sdk.url() + "/");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WeatherApp);
        WeatherRun.setUpManifestComponents(app);
        // The device: location permission given, a last known fix in Oslo.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9139);
        fix.setLongitude(10.7522);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        List<String> opened = new ArrayList<>();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null && opened.size() < 5) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            opened.add(screen.getClass().getSimpleName());
            intent = nextStarted(screen);
            show(screen, screen.getClass().getSimpleName());
        }
        BottomNavigationView pages = find(screen.getWindow().getDecorView(), BottomNavigationView.class);
        for (int i = 0; pages != null && i < pages.getMenu().size(); i++) {
            pages.setSelectedItemId(pages.getMenu().getItem(i).getItemId());
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, "page-" + pages.getMenu().getItem(i).getTitle());
        }

        assertEquals(List.of("SplashActivity", "IntroActivity", "MainActivity"), opened);
    }

    /** The activity that the screen starts, waiting up to 10 s for network answers; null if none. */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (next != null) System.out.println("   asks the system: " + next.getAction());
            if (screen.isFinishing() && !(screen instanceof com.bradania.bh.weather.ui.other.SplashActivity)) return null;
            if (screen instanceof com.bradania.bh.weather.ui.main.MainActivity) return null;
        }
        return null;
    }

    /** Prints the visible text of the screen and of its open dialogs, and saves a PNG of each. */
    private void show(Activity screen, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        View root = screen.getWindow().getDecorView();
        collect(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        save(root, name);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("   dialog: " + String.join(" | ", dialogTexts));
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return; // hidden, or off the screen
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private void save(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
