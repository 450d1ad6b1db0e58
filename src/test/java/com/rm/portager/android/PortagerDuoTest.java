/*
 * Checks the plug-in's observable behaviour on simulated devices: which models and displays open a
 * panel, how the panel follows the activity lifecycle, and what the panel draws. Each test sets
 * displays and the model, then calls launch, which clears Godot's plug-in registry so every launch
 * builds a fresh plug-in, as a new process would. Results are read back through the newest dialog
 * (shown) and exact pixel colours from PortagerDuoExample.lowerScreen. Splash order persists
 * across launches in the "PortagerDuo" shared preferences.
 */
package com.rm.portager.android;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static com.rm.portager.android.PortagerDuoExample.lowerScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortagerDuoTest {
    /**
     * Colours are compared with exact ARGB equality, so each one includes a fully opaque alpha
     * byte.
     */
    private static final int CREAM = 0xfff3e6c8, INK = 0xff1a1410, CHART = 0xff826955, ROW = 0xffe8d7b6;
    private static final int LIME = 0xffa0ff40, RELIEF = 0xff00ff00;
    /** The five splash placeholders' colours, in the plug-in's order. */
    private static final int[] SPLASHES = {0xff2060c0, 0xffc02020, 0xff308030, 0xff8030a0, 0xff109090};
    /**
     * launch sets this field; before the first launch it is null, and addDisplay then uses the
     * application context instead.
     */
    private Activity activity;

    @Before
    public void duoModel() {
        ShadowBuild.setModel("Retroid Pocket Duo");
    }

    /** One launch as Godot joins the plug-in: a new process's registry, then the engine's create and resume. */
    private PortagerDuo launch() {
        // Without this reset the registry singleton would keep the plug-in from the previous
        // launch, and start would return the old instance.
        ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
        activity = Robolectric.setupActivity(Activity.class);
        var duo = PortagerDuoExample.start(activity);
        // Running the posted work here lets the panel show before the test inspects it.
        shadowOf(getMainLooper()).idle();
        return duo;
    }

    /** Adds a display, seen from the activity once there is one. */
    private int addDisplay(int type, int flags) {
        return PortagerDuoExample.addDisplay(
                activity != null ? activity : RuntimeEnvironment.getApplication(), type, flags);
    }

    /** The panel that is open on a screen, if any. */
    private static Presentation shown() {
        shadowOf(getMainLooper()).idle();
        var dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but has been dismissed or hidden counts as no panel.
        return dialog != null && dialog.isShowing() ? (Presentation) dialog : null;
    }

    /**
     * Scans the half-open rectangle from left to right and top to bottom, and returns at the first
     * exact match; an empty rectangle returns false.
     */
    private static boolean anyPixel(Bitmap screen, int colour, int left, int top, int right, int bottom) {
        for (var x = left; x < right; x++) {
            for (var y = top; y < bottom; y++) {
                if (screen.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String map(String title, String relief) {
        // The fields are concatenated with no escaping, so title and relief must not contain
        // quotes or backslashes.
        return "{\"type\":\"map\",\"title\":\"" + title + "\",\"aspect\":2,\"relief\":\"" + relief
                + "\",\"markers\":[{\"kind\":\"you\",\"team\":0,\"x\":0.5,\"y\":0.5}]}";
    }

    private static String relief() {
        // A 4x4 image of solid RELIEF, so any relief pixel on the chart reads exactly that colour.
        var image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(RELIEF);
        var png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the string, which is placed inside a JSON value.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void godotLoadsThePluginFromTheManifestAndItOpensOnTheLowerScreen() {
        var lower = addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        assertTrue(duo.isAvailable());
        var panel = shown();
        assertEquals(lower, panel.getDisplay().getDisplayId());
        var flags = panel.getWindow().getAttributes().flags;
        // Masking checks that both bits are set, whatever other window flags the panel has.
        assertEquals(FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE, flags & (FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE));
    }

    @Test
    public void onlyRetroidPocketDuoModelsOpenAPanel() {
        ShadowBuild.setModel("Retroid Pocket 5");
        addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        assertFalse(duo.isDuo());
        assertFalse(duo.usesLetteredGamepad());
        assertFalse(duo.isAvailable());
        assertNull(shown());
        // Mixed case and extra text after the model name still count as a Duo.
        ShadowBuild.setModel("RETROID pocket DUO 2");
        assertTrue(launch().isDuo());
        assertNotNull(shown());
    }

    @Test
    public void flipButtonLayoutChoosesTheGamepadLetters() {
        var duo = launch();
        // With no flip_button_layout setting stored the answer is true; 0 keeps it true and 1
        // turns it false, and each call reads the setting afresh.
        assertTrue(duo.usesLetteredGamepad());
        Settings.System.putInt(activity.getContentResolver(), "flip_button_layout", 0);
        assertTrue(duo.usesLetteredGamepad());
        Settings.System.putInt(activity.getContentResolver(), "flip_button_layout", 1);
        assertFalse(duo.usesLetteredGamepad());
    }

    @Test
    public void onlyABuiltInPublicSecondDisplayIsChosenAndFollowed() {
        // None of these qualifies: the default display, a private display, a type 2 display, and a
        // built-in display that is switched off.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setFlags(Display.FLAG_PRESENTATION);
        addDisplay(1, Display.FLAG_PRESENTATION | Display.FLAG_PRIVATE);
        addDisplay(2, Display.FLAG_PRESENTATION);
        var off = addDisplay(1, Display.FLAG_PRESENTATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(off))
                .setState(Display.STATE_OFF);
        var duo = launch();
        assertFalse(duo.isAvailable());
        assertNull(shown());

        // A display that appears after launch is still picked up and gets the panel.
        var lower = addDisplay(1, Display.FLAG_PRESENTATION);
        var panel = shown();
        assertTrue(duo.isAvailable());
        assertEquals(lower, panel.getDisplay().getDisplayId());
        ShadowDisplayManager.removeDisplay(lower);
        assertNull(shown());
        assertFalse(duo.isAvailable());
    }

    @Test
    public void lifecycleClosesAndReopensThePanelAndRetriesADismissalOnce() {
        var lower = addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        var first = shown();
        // The first dismissal is followed by a new panel; the second one leaves the screen empty.
        first.dismiss();
        var second = shown();
        assertNotSame(first, second);
        second.dismiss();
        assertNull(shown());

        duo.onMainResume();
        var third = shown();
        duo.onMainPause();
        assertFalse(third.isShowing());
        // A display change while paused must not reopen the panel; the next resume opens a new
        // one.
        ShadowDisplayManager.changeDisplay(lower, "w480dp-h640dp");
        assertNull(shown());
        duo.onMainResume();
        assertNotSame(third, shown());
        duo.onMainDestroy();
        assertNull(shown());
        assertFalse(duo.isAvailable());
    }

    @Test
    public void splashAdvancesEachLaunchAndClearPanelBringsItBack() {
        addDisplay(1, Display.FLAG_PRESENTATION);
        var state = RuntimeEnvironment.getApplication().getSharedPreferences("PortagerDuo", 0);
        // commit writes synchronously, so the first launch reads 7; 7 mod 5 gives splash 2 and
        // stores 3, and so on through 3, 4 and 0, which stores 1.
        state.edit().putInt("nextSplash", 7).commit();
        for (var expected : new int[]{2, 3, 4, 0}) {
            var duo = launch();
            var screen = lowerScreen();
            assertEquals(INK, screen.getPixel(600, 20));
            assertEquals(SPLASHES[expected], screen.getPixel(320, 276));
            assertEquals((expected + 1) % 5, state.getInt("nextSplash", -1));
            if (expected == 0) {
                duo.setPanel(map("Dunes", ""));
                // With an empty relief the chart still draws, and the marker placed at the chart's
                // centre shows LIME at this pixel.
                assertEquals(LIME, lowerScreen().getPixel(320, 252));
                duo.clearPanel();
                // clearPanel brings back the same splash that this launch showed; it does not move
                // on to the next one.
                assertEquals(SPLASHES[0], lowerScreen().getPixel(320, 276));
            }
            // Destroying the plug-in closes its panel, so the next launch's dialog is the newest
            // one.
            duo.onMainDestroy();
        }
    }

    @Test
    public void mapDrawsTheChartAndKeepsItsReliefWhileTheTitleStays() {
        addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        duo.setPanel(map("Dunes", relief()));
        var screen = lowerScreen();
        // Aspect 2 fits the chart to 584x292, so x = 40 lies inside it.
        assertEquals(RELIEF, screen.getPixel(40, 120));
        assertEquals(LIME, screen.getPixel(320, 252));
        duo.setPanel(map("Dunes", ""));
        // An empty relief under the same title keeps the relief image drawn before.
        assertEquals(RELIEF, lowerScreen().getPixel(40, 120));
        duo.setPanel(map("Harbour", ""));
        // A new title with an empty relief drops the old image, and the plain CHART colour shows
        // instead.
        assertEquals(CHART, lowerScreen().getPixel(40, 120));
    }

    @Test
    public void resultsDrawARowPerTeamAndHoldSwitchesTheColumns() {
        addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        var results = "{\"type\":\"results\",\"winner\":0,\"hold\":%b,\"rows\":["
                + "{\"name\":\"Ada\",\"team\":0,\"counts\":[1,2,3,4,5,6,7]},{\"name\":\"Bo\",\"team\":1}]}";
        duo.setPanel(String.format(results, false));
        var screen = lowerScreen();
        // Checks that row colour spans the panel's width at this height; the lower pixel at y =
        // 190 is expected to be cream.
        assertEquals(ROW, screen.getPixel(300, 160));
        assertEquals(ROW, screen.getPixel(614, 160));
        assertEquals(CREAM, screen.getPixel(300, 190));
        // The fourth column's heading, R, stands at x = 287 only without hold.
        assertTrue(anyPixel(screen, CREAM, 280, 125, 295, 142));
        duo.setPanel(String.format(results, true));
        assertFalse(anyPixel(lowerScreen(), CREAM, 280, 125, 295, 142));
    }

    @Test
    public void badInputKeepsTheCurrentPanelAndWarns() {
        addDisplay(1, Display.FLAG_PRESENTATION);
        var duo = launch();
        duo.setPanel(map("Dunes", relief()));
        // The grid takes the stroke width that the markers leave on the paint, so the steady
        // picture is the second draw.
        lowerScreen();
        var before = lowerScreen();
        // The three inputs are text that does not parse, an unknown type, and a map whose relief
        // is not Base64; each must leave the picture identical.
        for (var json : new String[]{"not json", "{\"type\":\"score\"}", map("Dunes", "not base64!")}) {
            duo.setPanel(json);
            assertTrue(before.sameAs(lowerScreen()));
        }
        // Each rejected input logs exactly one warning under the plug-in's tag.
        assertEquals(3, ShadowLog.getLogsForTag("PortagerDuo").stream().filter(log -> log.type == Log.WARN).count());
    }
}
