/*
 * Runs a Godot plugin that keeps a drawn status panel on a second built-in screen. On create it
 * picks the next splash image in a saved rotation and registers for display events. Each display
 * event or resume rescans for a qualifying display, and the presentation opens there only while
 * the activity is resumed. setPanel and clearPanel post their work to a main-looper Handler, the
 * same one display events arrive on. PanelView draws in a fixed 640 by 480 design space scaled to
 * fit: the splash when there is no data, otherwise a header plus either a map or per-team result
 * tables.
 */
package com.rm.portager.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.godot.game.R;

import java.util.ArrayList;
import java.util.Locale;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a match panel on the Retroid Pocket Duo's lower screen.
 *
 * <p>Portager uses the existing display. Duo opens a small immersive Presentation on its lower
 * screen.
 */
public final class PortagerDuo extends GodotPlugin implements DisplayManager.DisplayListener {
    private static final String TAG = "PortagerDuo";
    /**
     * Splash drawables shown one per activity creation in a saved rotation; with five entries the
     * sixth creation shows the first again.
     */
    private static final int[] SPLASHES = {
        R.drawable.portager_duo_ski_jet,
        R.drawable.portager_duo_flag_jet_escape,
        R.drawable.portager_duo_tank_ambush,
        R.drawable.portager_duo_bomber_strike,
        R.drawable.portager_duo_turret_defence,
    };
    /**
     * Display listener callbacks are delivered on this main-looper handler, and setPanel and
     * clearPanel post their work to it, so panel state changes run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private DisplayManager displays;
    /**
     * Display chosen by refreshDisplay, or null when none qualifies; showPanel does nothing while
     * it is null.
     */
    private Display lowerDisplay;
    /**
     * The open presentation or null; closePanel nulls it before dismissing so the dismiss listener
     * can tell a deliberate close from an unexpected one.
     */
    private DuoPresentation panel;
    private JSONObject data;
    private String arena;
    private Bitmap relief;
    private int splashResource;
    /**
     * resumed gates opening; retriedDismissal allows one reopen after an unexpected dismissal
     * until the next display event or clear; openFailed blocks further show attempts after an
     * InvalidDisplayException.
     */
    private boolean resumed, retriedDismissal, openFailed;
    /**
     * Volatile because isAvailable reads it directly instead of posting to the handler.
     */
    private volatile boolean available;

    public PortagerDuo(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "PortagerDuo";
    }

    @Override
    public View onMainCreate(Activity activity) {
        // On other models no listener is registered, so displays stays null and work posted by
        // setPanel returns early.
        if (!isDuo()) {
            return null;
        }
        var state = activity.getSharedPreferences("PortagerDuo", Activity.MODE_PRIVATE);
        var index = state.getInt("nextSplash", 0);
        // floorMod brings any stored value back into range, for example a stored 7 with five
        // splashes gives 2, and 3 is then saved for the next creation.
        index = Math.floorMod(index, SPLASHES.length);
        splashResource = SPLASHES[index];
        // The rotation advances on every creation, even when no panel ever opens.
        state.edit().putInt("nextSplash", (index + 1) % SPLASHES.length).apply();
        displays = activity.getSystemService(DisplayManager.class);
        if (displays != null) {
            displays.registerDisplayListener(this, ui);
            // resumed is still false here, so showPanel returns without opening; the panel appears
            // once onMainResume runs.
            refreshDisplay();
        }
        return null;
    }

    @Override
    public void onMainResume() {
        resumed = true;
        // Resuming rescans and resets the single dismissal retry, so the panel reopens if a
        // qualifying display is present.
        displayChanged();
    }

    @Override
    public void onMainPause() {
        resumed = false;
        // The presentation is closed on pause but data and relief are kept, so the panel reopened
        // on resume shows the same content.
        closePanel();
    }

    @Override
    public void onMainDestroy() {
        if (displays != null) {
            displays.unregisterDisplayListener(this);
            // With displays null, work that setPanel has already posted is ignored after destroy.
            displays = null;
        }
        available = false;
        lowerDisplay = null;
        closePanel();
        clearData();
    }

    @Override
    public void onDisplayAdded(int displayId) {
        displayChanged();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        displayChanged();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        displayChanged();
    }

    private void displayChanged() {
        // A real display change earns a fresh single retry for the dismiss listener in showPanel.
        retriedDismissal = false;
        refreshDisplay();
    }

    /** True only on Retroid Pocket Duo devices. */
    @UsedByGodot
    public boolean isDuo() {
        // ROOT locale keeps the lower-casing independent of the device language.
        return Build.MODEL.toLowerCase(Locale.ROOT).startsWith("retroid pocket duo");
    }

    /** Whether Duo's A/B/X/Y buttons report Android's lettered gamepad codes. */
    @UsedByGodot
    public boolean usesLetteredGamepad() {
        var activity = getActivity();
        // False when the system setting flip_button_layout is nonzero; an absent setting reads as
        // 0 and gives true.
        return isDuo() && activity != null
                && Settings.System.getInt(activity.getContentResolver(), "flip_button_layout", 0) == 0;
    }

    @UsedByGodot
    public boolean isAvailable() {
        // Holds the result of the most recent refreshDisplay scan.
        return available;
    }

    /** Replaces the bottom panel with a map or results JSON object. */
    @UsedByGodot
    public void setPanel(final String json) {
        // Parsing and state changes run on the main thread; calls after destroy, or on other
        // models, are dropped because displays is null.
        ui.post(() -> {
            if (displays == null) {
                return;
            }
            try {
                var panelData = new JSONObject(json);
                var type = panelData.optString("type");
                // Any other type, including a missing one that optString returns as empty, leaves
                // the current data and panel unchanged.
                if (!type.equals("map") && !type.equals("results")) {
                    Log.w(TAG, "Unknown panel type " + type);
                    return;
                }
                if (type.equals("map")) {
                    // A bad base64 relief throws IllegalArgumentException, which the catch below
                    // logs, and data keeps its previous value.
                    readRelief(panelData);
                }
                data = panelData;
                showPanel();
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Could not read the panel", e);
            }
        });
    }

    /** Shows the startup art until a map or result exists. */
    @UsedByGodot
    public void clearPanel() {
        ui.post(() -> {
            // Also resets openFailed and retriedDismissal, so this can retry an open that failed
            // earlier; with data null the view draws the splash.
            clearData();
            showPanel();
        });
    }

    private void clearData() {
        data = null;
        arena = null;
        relief = null;
        openFailed = false;
        retriedDismissal = false;
    }

    private void readRelief(JSONObject panelData) {
        var name = panelData.optString("title");
        // Relief is kept per title: a map update with the same title and no relief reuses the last
        // bitmap, while a new title drops it. For example, "A" with relief followed by "A" without
        // relief still draws the bitmap; "B" without relief draws none.
        if (!name.equals(arena)) {
            arena = name;
            relief = null;
        }
        var encoded = panelData.optString("relief");
        if (!encoded.isEmpty()) {
            var bytes = Base64.decode(encoded, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which map treats as
            // having no relief.
            relief = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    private void refreshDisplay() {
        var activity = getActivity();
        Display display = null;
        if (displays != null && activity != null) {
            // Activity.getDisplay exists only from API 30; older versions assume the activity sits
            // on the default display.
            var current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay() : null;
            var currentId = current == null ? Display.DEFAULT_DISPLAY : current.getDisplayId();
            // Takes the first presentation display that is not the default or the activity's own,
            // is valid, not off, not private and reports as built-in.
            for (var candidate : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                var flags = candidate.getFlags();
                if (candidate.getDisplayId() != Display.DEFAULT_DISPLAY
                        && candidate.getDisplayId() != currentId
                        && candidate.isValid()
                        && candidate.getState() != Display.STATE_OFF
                        && (flags & Display.FLAG_PRIVATE) == 0
                        && isBuiltIn(candidate)) {
                    display = candidate;
                    break;
                }
            }
        }

        // Keeps an open panel only if it is already on the chosen display; otherwise it closes,
        // and showPanel below opens a new one if a display was found.
        if (panel != null && (display == null || display.getDisplayId() != panel.getDisplay().getDisplayId())) {
            closePanel();
        }
        lowerDisplay = display;
        available = display != null;
        // Each rescan clears openFailed, so every display change allows another open attempt.
        openFailed = false;
        showPanel();
    }

    private static boolean isBuiltIn(Display display) {
        try {
            var getType = Display.class.getMethod("getType");
            // 1 is the hidden Display.TYPE_BUILT_IN.
            return (Integer) getType.invoke(display) == 1;
        } catch (ReflectiveOperationException | SecurityException e) {
            // Fallback when the reflective call cannot be made: match the display name prefix
            // instead.
            return display.getName().startsWith("Built-in Screen");
        }
    }

    private void showPanel() {
        var activity = getActivity();
        // Opening needs a resumed activity, a qualifying display and no failed attempt since the
        // last rescan or clear.
        if (!resumed || lowerDisplay == null || activity == null || openFailed) {
            return;
        }
        if (panel == null) {
            var presentation = new DuoPresentation(activity, lowerDisplay, splashResource);
            presentation.setOnDismissListener(dialog -> {
                // Closes made through closePanel find panel already nulled or replaced and stop
                // here; only an unexpected dismissal of the current panel goes on.
                if (panel != presentation) {
                    return;
                }
                panel = null;
                // Allows one automatic reopen per display event or clear, posted so the rescan
                // runs after this callback; a second unexpected dismissal leaves the panel closed
                // until displays change.
                if (!retriedDismissal && resumed) {
                    retriedDismissal = true;
                    ui.post(this::refreshDisplay);
                }
            });
            try {
                presentation.show();
                // Assigned only after show succeeds, so a failed open leaves panel null.
                panel = presentation;
                Log.i(TAG, "Opened bottom panel on display " + lowerDisplay.getDisplayId());
            } catch (WindowManager.InvalidDisplayException e) {
                // Don't retry until the displays change or the panel is cleared.
                openFailed = true;
                Log.w(TAG, "Could not open the bottom panel", e);
                return;
            }
        }
        // A panel exists on every path reaching here; the view redraws with the current data and
        // relief.
        panel.view.update(data, relief);
    }

    private void closePanel() {
        // Nulling the field before dismiss makes the dismiss listener's identity check fail, so a
        // deliberate close does not trigger a reopen.
        var current = panel;
        if (current != null) {
            panel = null;
            current.dismiss();
        }
    }

    /**
     * Full-screen, non-cancelable presentation holding one PanelView; its window takes no touch or
     * focus, so input stays with the activity's own window.
     */
    private static final class DuoPresentation extends Presentation {
        final PanelView view;

        DuoPresentation(Context context, Display display, int splash) {
            super(context, display, android.R.style.Theme_Material_NoActionBar);
            view = new PanelView(getContext(), splash);
            setContentView(view);
            setCancelable(false);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        @Override
        protected void onStart() {
            // Stretches the window over the whole display and, from API 30, draws behind the
            // system bars and hides them.
            super.onStart();
            var window = getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                var controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                }
            }
        }
    }

    /**
     * One Paint, reusable rects and a path, and the occupied list are shared across drawing
     * helpers, so each helper sets its own colour and style before drawing.
     */
    private static final class PanelView extends View {
        private static final int INK = 0xff1a1410;
        private static final int CREAM = 0xfff3e6c8;
        private static final int AMBER = 0xfff3b06a;
        private static final int ORANGE = 0xffff8a3d;
        private static final int PINK = 0xffe0457b;
        private static final int PURPLE = 0xff6a2c91;
        private static final int LIME = 0xffa0ff40;
        private static final int BLUE = 0xff6fa0ff;
        private static final Typeface HEADING = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        private static final Typeface BODY = Typeface.create("serif", Typeface.NORMAL);

        /**
         * text, fill, circle and diamond set the colour; circle sets the style for its shape and
         * then restores FILL.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF chart = new RectF();
        private final RectF labelBox = new RectF();
        /**
         * Boxes of the markers and labels placed in the current map pass, in design coordinates;
         * mapLabel checks them to avoid overlaps.
         */
        private final ArrayList<RectF> occupied = new ArrayList<>();
        private final Path marker = new Path();
        private final RectF splashFrame = new RectF();
        private final int splashResource;
        private JSONObject data;
        /**
         * The splash bitmap is decoded on the first splash draw and kept for the life of the view.
         */
        private Bitmap relief, splash;

        PanelView(Context context, int splash) {
            super(context);
            splashResource = splash;
        }

        /**
         * Stores the references as given; invalidate schedules onDraw.
         */
        void update(JSONObject panelData, Bitmap panelRelief) {
            data = panelData;
            relief = panelRelief;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(CREAM);
            // Fits 640 by 480 inside the view without distortion and centres it; a 1920 by 1080
            // view gives scale min(3, 2.25) = 2.25, a 1440 by 1080 area, offset 240 horizontally
            // and 0 vertically.
            var scale = Math.min(getWidth() / 640f, getHeight() / 480f);
            canvas.save();
            canvas.translate((getWidth() - 640f * scale) / 2f, (getHeight() - 480f * scale) / 2f);
            canvas.scale(scale, scale);
            if (data == null) {
                splash(canvas);
                canvas.restore();
                return;
            }

            // Anything other than results, which setPanel limits to map, draws the map.
            var results = data.optString("type").equals("results");
            header(canvas, results);
            if (results) {
                results(canvas);
            } else {
                map(canvas);
            }
            canvas.restore();
        }

        private void splash(Canvas canvas) {
            if (splash == null) {
                var options = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and half height.
                options.inSampleSize = 2;
                splash = BitmapFactory.decodeResource(getResources(), splashResource, options);
            }
            // Scales the splash to 408 units tall, from 72 down to 480, keeping its shape; a 600
            // by 400 bitmap gives width 612 and a frame from 14 to 626. Wider art is clipped at 0
            // and 640.
            var width = 408f * splash.getWidth() / splash.getHeight();
            splashFrame.set(320f - width / 2f, 72f, 320f + width / 2f, 480f);
            canvas.save();
            canvas.clipRect(0, 72, 640, 480);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(splash, null, splashFrame, paint);
            canvas.restore();
            // The title bar is drawn after the image, and the stripes at 62 overlap its lower
            // edge.
            fill(canvas, INK, 0, 0, 640, 72);
            text(canvas, "PORTAGER", 18, 45, 38, CREAM, HEADING, Paint.Align.LEFT, 604);
            stripes(canvas, 62);
        }

        private void header(Canvas canvas, boolean results) {
            fill(canvas, INK, 0, 0, 640, 72);
            stripes(canvas, 62);
            var title = results ? "MATCH RESULTS" : data.optString("title").toUpperCase(Locale.ROOT);
            text(canvas, title, 18, 40, 29, CREAM, HEADING, Paint.Align.LEFT, 420);
            var scores = data.optJSONArray("scores");
            // Entry 0 is lime and entry 1 is blue; a missing array or entry shows 0.
            text(canvas, String.valueOf(number(scores, 0)), 458, 35, 26, LIME, HEADING, Paint.Align.CENTER, 52);
            text(canvas, String.valueOf(number(scores, 1)), 605, 35, 26, BLUE, HEADING, Paint.Align.CENTER, 52);
            // Negative seconds clamp to 0; 125 seconds formats as 2:05.
            var total = Math.max(0, data.optInt("seconds"));
            // -1, also the default when absent, means a draw, 0 means lime and any other value
            // means blue.
            var winner = data.optInt("winner", -1);
            var end = results
                ? winner == -1 ? "DRAW" : winner == 0 ? "LIME WINS" : "BLUE WINS"
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
            text(canvas, end, 531, 34, 19, AMBER, HEADING, Paint.Align.CENTER, 92);
        }

        private void stripes(Canvas canvas, float y) {
            // Three bands 4, 3 and 3 units tall, covering y to y + 10.
            fill(canvas, ORANGE, 0, y, 640, y + 4);
            fill(canvas, PINK, 0, y + 4, 640, y + 7);
            fill(canvas, PURPLE, 0, y + 7, 640, y + 10);
        }

        private void map(Canvas canvas) {
            // Width over height of the map; a non-finite or non-positive value falls back to
            // square.
            var aspect = (float) data.optDouble("aspect", 1);
            if (!Float.isFinite(aspect) || aspect <= 0) {
                aspect = 1;
            }
            // Fits the chart in a 584 by 330 box centred on (320, 252); aspect 2 gives 584 by 292,
            // and aspect 1 gives 330 by 330.
            var width = Math.min(584f, 330f * aspect);
            var height = Math.min(330f, 584f / aspect);
            chart.set(320f - width / 2f, 252f - height / 2f, 320f + width / 2f, 252f + height / 2f);
            paint.setColor(INK);
            // A 3-unit ink border is drawn before the clip, so it shows outside the chart.
            canvas.drawRect(chart.left - 3, chart.top - 3, chart.right + 3, chart.bottom + 3, paint);
            canvas.save();
            canvas.clipRect(chart);
            paint.setColor(0xff826955);
            canvas.drawRect(chart, paint);
            if (relief != null) {
                paint.setColor(Color.WHITE);
                // Relief is stretched over the whole chart box, on top of the base colour.
                canvas.drawBitmap(relief, null, chart, paint);
            }
            // Five interior lines each way split the chart into sixths.
            for (var i = 1; i < 6; i++) {
                paint.setColor(0x302a1911);
                var x = chart.left + chart.width() * i / 6f;
                var y = chart.top + chart.height() * i / 6f;
                canvas.drawLine(x, chart.top, x, chart.bottom, paint);
                canvas.drawLine(chart.left, y, chart.right, y, paint);
            }
            var list = data.optJSONArray("markers");
            if (list != null) {
                occupied.clear();
                paint.setColor(INK);
                paint.setStrokeWidth(1.5f);
                // First pass draws connector lines for entries with from_x so every marker sits on
                // top. Coordinates are fractions of the chart's width and height.
                for (var i = 0; i < list.length(); i++) {
                    var item = list.optJSONObject(i);
                    if (item == null || !item.has("from_x")) {
                        continue;
                    }
                    canvas.drawLine(chart.left + (float) item.optDouble("from_x") * chart.width(),
                                    chart.top + (float) item.optDouble("from_y") * chart.height(),
                                    chart.left + (float) item.optDouble("x") * chart.width(),
                                    chart.top + (float) item.optDouble("y") * chart.height(), paint);
                }
                JSONObject you = null;
                // Second pass draws every marker, which fills occupied, and keeps the last entry
                // whose kind is "you".
                for (var i = 0; i < list.length(); i++) {
                    var item = list.optJSONObject(i);
                    if (item != null) {
                        mapMarker(canvas, item);
                        if (item.optString("kind").equals("you")) {
                            you = item;
                        }
                    }
                }
                // Labels come after all markers so they avoid every marker box; "you" gets first
                // choice of space, then allies in list order, and other kinds get no side label.
                if (you != null) {
                    mapLabel(canvas, you);
                }
                for (var i = 0; i < list.length(); i++) {
                    var item = list.optJSONObject(i);
                    if (item != null && item.optString("kind").equals("ally")) {
                        mapLabel(canvas, item);
                    }
                }
            }
            canvas.restore();

            var powers = data.optJSONArray("powers");
            // A missing array or a false entry shows POWER DOWN.
            text(canvas, "LIME  " + power(powers, 0), 18, 451, 17, INK, HEADING, Paint.Align.LEFT, 160);
            text(canvas, "BLUE  " + power(powers, 1), 622, 451, 17, INK, HEADING, Paint.Align.RIGHT, 160);
            text(canvas, "Rings show sensor contacts", 320, 452, 15, INK, BODY, Paint.Align.CENTER, 300);
            text(canvas, data.optString("device_key"), 320, 473, 13, INK, BODY, Paint.Align.CENTER, 606);
        }

        private void mapMarker(Canvas canvas, JSONObject item) {
            // Missing coordinates default to the chart centre.
            var x = chart.left + (float) item.optDouble("x", 0.5) * chart.width();
            var y = chart.top + (float) item.optDouble("y", 0.5) * chart.height();
            // Each marker reserves a 20 by 20 box around its point whatever shape is drawn, even
            // the call badge drawn 15 units above.
            occupied.add(new RectF(x - 10, y - 10, x + 10, y + 10));
            var color = teamColour(item.optInt("team", -1));
            var kind = item.optString("kind");
            switch (kind) {
                case "you" -> {
                    circle(canvas, x, y, 9, INK, false);
                    circle(canvas, x, y, 7, CREAM, false);
                    circle(canvas, x, y, 4, color, false);
                }
                case "wreck", "device" -> {
                    var wreck = kind.equals("wreck");
                    fill(canvas, INK, x - 7, y - 7, x + 7, y + 7);
                    fill(canvas, wreck ? 0xff514343 : color, x - 5, y - 5, x + 5, y + 5);
                    text(canvas, item.optString("label"), x, y + 4, 11,
                         wreck ? CREAM : INK, HEADING, Paint.Align.CENTER, 12);
                }
                case "hold" -> {
                    fill(canvas, INK, x - 10, y - 10, x + 10, y + 10);
                    fill(canvas, color, x - 8, y - 8, x + 8, y + 8);
                    text(canvas, item.optString("label"), x, y + 5, 13, INK, HEADING, Paint.Align.CENTER, 16);
                }
                case "call" -> {
                    circle(canvas, x, y - 15, 10, INK, false);
                    circle(canvas, x, y - 15, 8, AMBER, false);
                    text(canvas, item.optString("label"), x, y - 10, 13, INK, HEADING, Paint.Align.CENTER, 16);
                }
                case "flag", "waypoint" -> {
                    if (kind.equals("flag")) {
                        diamond(canvas, x, y, 10, INK);
                        diamond(canvas, x, y, 7, color);
                    } else {
                        diamond(canvas, x, y, 9, INK);
                        diamond(canvas, x, y, 6, AMBER);
                    }
                }
                // The only kind drawn as stroked rings rather than filled shapes.
                case "contact" -> {
                    circle(canvas, x, y, 6.5f, INK, true);
                    circle(canvas, x, y, 5, color, true);
                }
                // Unknown kinds, including an empty one, draw a plain dot.
                default -> {
                    circle(canvas, x, y, 6, INK, false);
                    circle(canvas, x, y, 4.5f, color, false);
                }
            }
        }

        private void mapLabel(Canvas canvas, JSONObject item) {
            var value = item.optString("label");
            if (value.isEmpty()) {
                return;
            }
            var x = chart.left + (float) item.optDouble("x", 0.5) * chart.width();
            var y = chart.top + (float) item.optDouble("y", 0.5) * chart.height();
            paint.setTypeface(HEADING);
            paint.setTextSize(12);
            // Width is capped at 95, the same limit text truncates to.
            var width = Math.min(95f, paint.measureText(value));
            // Tries right-above, left-above, right-below and left-below in turn; i = 3 gives left
            // = x - 13 - width and top = y + 12. The first box fully inside the chart and clear of
            // occupied wins; if none fits, the label is dropped.
            for (var i = 0; i < 4; i++) {
                var left = i % 2 == 0 ? x + 13 : x - 13 - width;
                var top = i < 2 ? y - 6 : y + 12;
                // Pads 2 units on each side and spans from 12 above the baseline to 3 below.
                labelBox.set(left - 2, top - 12, left + width + 2, top + 3);
                if (chart.contains(labelBox) && !labelOverlaps()) {
                    occupied.add(new RectF(labelBox));
                    // Stroke pass draws an ink outline 2.5 wide, then the fill pass draws cream
                    // text over it; text does not change the style, so the stroke setting holds.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.5f);
                    text(canvas, value, left, top, 12, INK, HEADING, Paint.Align.LEFT, 95);
                    paint.setStyle(Paint.Style.FILL);
                    text(canvas, value, left, top, 12, CREAM, HEADING, Paint.Align.LEFT, 95);
                    return;
                }
            }
        }

        private boolean labelOverlaps() {
            for (var box : occupied) {
                if (RectF.intersects(labelBox, box)) {
                    return true;
                }
            }
            return false;
        }

        private void results(Canvas canvas) {
            text(canvas, data.optString("title"), 320, 102, 20, INK, BODY, Paint.Align.CENTER, 602);
            var rows = data.optJSONArray("rows");
            var holdMode = data.optBoolean("hold");
            // Lime column at x 16, blue at 330, each 294 wide.
            resultsTeam(canvas, 0, 16, rows, holdMode);
            resultsTeam(canvas, 1, 330, rows, holdMode);
        }

        private void resultsTeam(Canvas canvas, int team, float x, JSONArray rows, boolean holdMode) {
            var count = 0;
            // Rows are counted first so row height can be shared among this team's rows.
            if (rows != null) {
                for (var i = 0; i < rows.length(); i++) {
                    var row = rows.optJSONObject(i);
                    if (row != null && row.optInt("team", -1) == team) {
                        count++;
                    }
                }
            }
            fill(canvas, INK, x, 118, x + 294, 147);
            text(canvas, team == 0 ? "LIME" : "BLUE", x + 9, 140, 22, teamColour(team),
                 HEADING, Paint.Align.LEFT, 100);
            // Column letters paired with indexes into each row's counts array: hold mode shows
            // entries 0, 1 and 6, otherwise 0, 2, 3 and 4.
            String[] labels = holdMode ? new String[]{"K", "A", "R"} : new String[]{"K", "G", "C", "R"};
            int[] indexes = holdMode ? new int[]{0, 1, 6} : new int[]{0, 2, 3, 4};
            for (var i = 0; i < labels.length; i++) {
                text(canvas, labels[i], x + 181 + i * 30, 140, 15, CREAM, HEADING, Paint.Align.CENTER, 28);
            }
            if (rows == null) {
                return;
            }
            // Rows share 296 units, capped at 29 each: 5 rows get 29 and 16 rows get 18.5; a count
            // of 0 divides by 1.
            var height = Math.min(29f, 296f / Math.max(count, 1));
            var index = 0;
            for (var i = 0; i < rows.length(); i++) {
                var item = rows.optJSONObject(i);
                if (item == null || item.optInt("team", -1) != team) {
                    continue;
                }
                var top = 151 + index * height;
                var baseline = top + height * 0.75f;
                // Shades alternate rows, starting with the first.
                if (index % 2 == 0) {
                    fill(canvas, 0xffe8d7b6, x, top, x + 294, top + height);
                }
                // Text is 68% of row height, capped at 19; a row of 18.5 gives 12.58.
                var size = Math.min(19f, height * 0.68f);
                text(canvas, item.optString("name"), x + 9, baseline, size, INK, BODY, Paint.Align.LEFT, 149);
                var stats = item.optJSONArray("counts");
                for (var column = 0; column < indexes.length; column++) {
                    text(canvas, String.valueOf(number(stats, indexes[column])), x + 181 + column * 30,
                         baseline, size, INK, HEADING, Paint.Align.CENTER, 28);
                }
                index++;
            }
            // Legend centred under the column and matched to the letters shown above.
            text(canvas, holdMode ? "K kills   A assists   R repairs" : "K kills   G grabs   C captures   R returns",
                 x + 147, 462, 12, INK, BODY, Paint.Align.CENTER, 294);
        }

        private static String power(JSONArray values, int team) {
            // optBoolean gives false for a missing or non-boolean entry.
            return values != null && values.optBoolean(team) ? "POWER ON" : "POWER DOWN";
        }

        private static int number(JSONArray values, int index) {
            // optInt gives 0 for a missing or non-numeric entry.
            return values == null ? 0 : values.optInt(index);
        }

        private void text(Canvas canvas, String value, float x, float baseline, float size, int colour,
                          Typeface typeface, Paint.Align align, float width) {
            paint.setColor(colour);
            paint.setTypeface(typeface);
            paint.setTextAlign(align);
            paint.setTextSize(size);
            // Over-wide text is cut to the characters that fit in width less the ellipsis width,
            // then the ellipsis is appended; this measures with the size and typeface just set.
            if (paint.measureText(value) > width) {
                var count = paint.breakText(value, true, width - paint.measureText("…"), null);
                value = value.substring(0, count) + "…";
            }
            canvas.drawText(value, x, baseline, paint);
        }

        private void diamond(Canvas canvas, float x, float y, float size, int colour) {
            // The shared path is cleared before each diamond.
            marker.reset();
            marker.moveTo(x, y - size);
            marker.lineTo(x + size, y);
            marker.lineTo(x, y + size);
            marker.lineTo(x - size, y);
            marker.close();
            paint.setColor(colour);
            canvas.drawPath(marker, paint);
        }

        private void circle(Canvas canvas, float x, float y, float radius, int colour, boolean stroke) {
            paint.setColor(colour);
            // Stroke width 2 applies only to stroked rings; style goes back to FILL so later fills
            // are not outlined.
            paint.setStrokeWidth(2);
            paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void fill(Canvas canvas, int colour, float left, float top, float right, float bottom) {
            paint.setColor(colour);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        private static int teamColour(int team) {
            // Any team other than 0 or 1, including the default of -1, is amber.
            return team == 0 ? LIME : team == 1 ? BLUE : AMBER;
        }
    }
}
