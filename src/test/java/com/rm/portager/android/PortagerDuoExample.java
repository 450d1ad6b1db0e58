/*
 * Drives the real Godot host and the PortagerDuo plug-in under Robolectric on a simulated Duo, and
 * writes the lower screen as PNG files. run sets the model and adds a built-in presentation
 * display before the activity exists, then calls start, which runs load and then the engine's
 * create and resume calls in that order. Each panel item then goes to the plug-in, and save calls
 * lowerScreen, which drains the main looper and draws the newest dialog's decor view into a
 * bitmap.
 */
package com.rm.portager.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The start. It does the host's part, standing in for Godot's native engine, which can't run here:
 * it makes the device a Duo with a lower screen, builds an activity, creates the real Godot, whose
 * GodotPluginRegistry constructs PortagerDuo from the manifest, and calls the plug-in as the engine
 * and GDScript would. Each item of -Dpanels (JSON files, or the word clear) goes to setPanel or
 * clearPanel, and the lower screen is written as a PNG under target/ after the splash and each item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortagerDuoExample {
    /** Creates Godot on the activity as the Godot host does; its registry constructs the plug-in. */
    static PortagerDuo load(Activity activity) {
        var godot = new Godot(activity);
        // The host hands back this same Godot instance, and onCreate is where the registry builds
        // the plug-ins that the manifest declares.
        godot.onCreate(new GodotHost() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Godot getGodot() {
                return godot;
            }
        });
        // The engine registers each plug-in under getPluginName(), the name that GDScript asks for.
        return (PortagerDuo) GodotPluginRegistry.getPluginRegistry().getAllPlugins().stream()
                .filter(plugin -> plugin.getPluginName().equals("PortagerDuo")).findFirst().orElseThrow();
    }

    /** Loads the plug-in and makes the engine's create and resume calls. */
    static PortagerDuo start(Activity activity) {
        var duo = load(activity);
        // Create comes before resume, matching the engine's order; the tests expect a panel to be
        // showing once this call sequence has run.
        duo.onMainCreate(activity);
        duo.onMainResume();
        return duo;
    }

    /** Adds a display of the given type (1 is built in) and flags; returns its id. */
    static int addDisplay(Context context, int type, int flags) {
        // The qualifier string sets the new display's size and density; the type is passed through
        // unchanged.
        var id = ShadowDisplayManager.addDisplay("w640dp-h480dp-mdpi", type);
        // A Display keeps the flags that it was made with, so they go on the one that the context's
        // DisplayManager already holds.
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(flags);
        return id;
    }

    /** Draws the open panel as the lower screen shows it. */
    static Bitmap lowerScreen() {
        // Posted work has to run first so the dialog is shown and laid out; a view that is not
        // laid out has zero size, and createBitmap rejects a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the most recent dialog to be the panel and throws a NullPointerException if
        // no dialog was ever created.
        var view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(int step) throws Exception {
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails to open.
        var file = Path.of("target", "lower-screen-" + step + ".png").toAbsolutePath();
        try (var out = new FileOutputStream(file.toFile())) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            lowerScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("lower screen: " + file);
    }

    @Test
    public void run() throws Exception {
        // The model must be set before the plug-in is created, because the plug-in checks it to
        // decide whether this is a Duo.
        ShadowBuild.setModel("Retroid Pocket Duo");
        // The display is added before the activity exists, so the plug-in finds it at launch.
        addDisplay(RuntimeEnvironment.getApplication(), 1, Display.FLAG_PRESENTATION);
        var activity = Robolectric.setupActivity(Activity.class);
        var duo = start(activity);
        System.out.println("isDuo() = " + duo.isDuo());
        System.out.println("usesLetteredGamepad() = " + duo.usesLetteredGamepad());
        System.out.println("isAvailable() = " + duo.isAvailable());
        // Step 0 is the splash, which shows before any panel is set.
        save(0);
        var step = 0;
        // With no property the split yields one empty item, which the blank check skips; with
        // -Dpanels=a.json,clear,b.json it writes lower-screen-1 to lower-screen-3.
        for (var item : System.getProperty("panels", "").split(",")) {
            if (item.isBlank()) {
                continue;
            }
            if (item.equals("clear")) {
                duo.clearPanel();
            } else {
                // The item is read as a file path relative to the working directory.
                duo.setPanel(Files.readString(Path.of(item)));
            }
            save(++step);
        }
    }
}
