/*
 * Robolectric tests for MainActivity that steer it through the emulated package manager and a
 * "cbl" file in external storage. Helpers register fake launcher activities, write or read that
 * file, open a fresh activity, tap views and take the next started intent. The tests check that
 * the file's content picks the mode label and whether launch buttons or only the loading label
 * show, which package each launch button starts for a given set of installed apps, that the
 * settings buttons save the mode, and that autostart fires only after a delay.
 */
package ru.quaralix.sdklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Views that are hidden while an autostart mode is active or while the settings are shown.
     */
    private static final int[] LAUNCH_BUTTONS = {
            R.id.btnStartFr, R.id.btnStartHandy, R.id.btnStartRmk, R.id.btnStartAnother1};
    /**
     * Views that tapping imgSts reveals in place of the launch buttons.
     */
    private static final int[] SETTINGS_VIEWS = {R.id.lbCurrentMode,
            R.id.btnSetDefaultFr, R.id.btnSetDefaultHandy, R.id.btnSetDefaultRmk, R.id.btnSetDefaultNone};

    private static File cbl() {
        return new File(Environment.getExternalStorageDirectory(), "cbl");
    }

    /**
     * Files.write with no options creates the file or truncates it, so each call replaces the
     * whole mode.
     */
    private static void writeCbl(String content) throws Exception {
        Files.write(cbl().toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String readCbl() throws Exception {
        return new String(Files.readAllBytes(cbl().toPath()), StandardCharsets.UTF_8);
    }

    /** Installs another app: a launcher activity registered in the package manager. */
    private static void install(String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The filter is attached to a component, so the activity is registered first.
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * setup drives the activity up to resumed, and each call builds a new one that reads the
     * current file and installed packages again.
     */
    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the view and gives the package of the activity that it started, or null. */
    private static String click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return startedPackage(activity);
    }

    private static String startedPackage(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call without a new
        // start gives null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    private static void assertVisibility(MainActivity activity, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    private static String modeLabel(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.lbCurrentMode)).getText().toString();
    }

    @Test
    public void openShowsLaunchButtonsOrOnlyLoadingByMode() throws Exception {
        MainActivity activity = open();
        assertVisibility(activity, View.VISIBLE, LAUNCH_BUTTONS);
        // With no cbl file the launch buttons show and the loading label stays hidden.
        assertVisibility(activity, View.INVISIBLE, R.id.lbLoad);

        // A trailing newline is still read as mode 3.
        writeCbl("3\n");
        activity = open();
        assertVisibility(activity, View.INVISIBLE, LAUNCH_BUTTONS);
        assertVisibility(activity, View.VISIBLE, R.id.lbLoad);
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ РМК", modeLabel(activity));
    }

    @Test
    public void openWithoutCblAndWithTesterTakesModeTwoThatEmptyCblKeeps() throws Exception {
        install("ru.quaralix.fnandroidtest");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no file and the tester installed, the activity writes "2" itself.
        assertEquals("2", readCbl());
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ ККТ", modeLabel(controller.get()));

        writeCbl("");
        // An empty file leaves the previous mode label in place after resume.
        controller.pause().resume();
        assertEquals("ТЕКУЩИЙ РЕЖИМ: АВТОСТАРТ ККТ", modeLabel(controller.get()));
    }

    @Test
    public void startKktTakesLastInstalledNameThenTester() throws Exception {
        // Mode 0 means no autostart, so only the tapped button starts anything.
        writeCbl("0");
        assertNull(click(open(), R.id.btnStartFr));
        install("ru.quaralix.fnandroidtest");
        assertEquals("ru.quaralix.fnandroidtest", click(open(), R.id.btnStartFr));
        install("ru.quaralix.cashboxtouchtalpha");
        install("ru.quaralix.cachboxtouch");
        // Both names beat the tester, and cashboxtouchtalpha wins over cachboxtouch although
        // cachboxtouch was installed later, so install order does not decide.
        assertEquals("ru.quaralix.cashboxtouchtalpha", click(open(), R.id.btnStartFr));
    }

    @Test
    public void startTerminalOpensItsExplicitActivity() throws Exception {
        writeCbl("0");
        assertNull(click(open(), R.id.btnStartHandy));
        install("org.ru.quaralix");
        MainActivity activity = open();
        activity.findViewById(R.id.btnStartHandy).performClick();
        // Only the ".Main" launcher was registered, yet the intent names a fixed class in another
        // Java package.
        assertEquals(new ComponentName("org.ru.quaralix", "org.quaralix.java.MainActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void startRmkTakesLastInstalledName() throws Exception {
        writeCbl("0");
        install("ru.android.litebox");
        install("ru.quaralix.cachboxtouchonly");
        // litebox wins over cachboxtouchonly although it was installed first.
        assertEquals("ru.android.litebox", click(open(), R.id.btnStartRmk));
    }

    @Test
    public void startFdroidOnlyWithoutRealKktApp() throws Exception {
        writeCbl("0");
        install("org.fdroid.fdroid");
        assertEquals("org.fdroid.fdroid", click(open(), R.id.btnStartAnother1));
        install("ru.quaralix.fnandroidtest");
        // The tester package does not block F-Droid.
        assertEquals("org.fdroid.fdroid", click(open(), R.id.btnStartAnother1));
        install("ru.quaralix.cashboxtouch570");
        // Once cashboxtouch570 is present, the F-Droid button starts nothing.
        assertNull(click(open(), R.id.btnStartAnother1));
    }

    @Test
    public void tapOnImageShowsAutostartSettings() {
        MainActivity activity = open();
        activity.findViewById(R.id.imgSts).performClick();
        assertVisibility(activity, View.INVISIBLE, LAUNCH_BUTTONS);
        assertVisibility(activity, View.VISIBLE, SETTINGS_VIEWS);
    }

    @Test
    public void autostartButtonsSaveModeAndShowItOnResume() throws Exception {
        // The four arrays line up by index: button, saved mode, label suffix.
        int[] buttons = {R.id.btnSetDefaultFr, R.id.btnSetDefaultHandy, R.id.btnSetDefaultRmk, R.id.btnSetDefaultNone};
        String[] modes = {"2", "1", "3", "0"};
        String[] labels = {"АВТОСТАРТ ККТ", "АВТОСТАРТ ТЕРМИНАЛА", "АВТОСТАРТ РМК", "БЕЗ АВТОСТАРТА"};
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(R.id.imgSts).performClick();
            activity.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], readCbl());
            assertVisibility(activity, View.VISIBLE, R.id.btnStartFr);
            assertVisibility(activity, View.INVISIBLE, SETTINGS_VIEWS);
            // The label changes only on resume, not on the click itself.
            controller.pause().resume();
            assertEquals("ТЕКУЩИЙ РЕЖИМ: " + labels[i], modeLabel(activity));
        }
    }

    @Test
    public void autostartLaunchesModeAppAfterDelay() throws Exception {
        install("ru.quaralix.cachboxrmkxac");
        writeCbl("3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 8900 ms is not enough, and 100 ms more (9000 in total) starts the mode-3 app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertNull(startedPackage(controller.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("ru.quaralix.cachboxrmkxac", startedPackage(controller.get()));

        // After a restart the same app is started again within one second.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ru.quaralix.cachboxrmkxac", startedPackage(controller.get()));

        install("ru.quaralix.cachboxtouch");
        // The click results are ignored, and each call also takes any intent started meanwhile.
        click(controller.get(), R.id.imgSts);
        click(controller.get(), R.id.btnSetDefaultNone);
        controller.pause().stop().restart().resume();
        // With mode 0 chosen, nothing starts even after the full nine seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(startedPackage(controller.get()));

        writeCbl("0");
        // A new activity opened on mode 0 also never starts an app by itself.
        MainActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(startedPackage(activity));
    }
}
