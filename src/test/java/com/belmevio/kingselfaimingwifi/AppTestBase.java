/*
 * Shared fixture for the screen tests: each test gets a fresh dispatcher singleton, helpers that
 * pair an antenna and open the home screen, and helpers that drive Robolectric's main looper,
 * dialogs and views. Tests build state with savePairing or connectedHome, then act through click
 * and press. Both of these idle the looper afterwards, so work posted by the click runs before the
 * assertions. nextIntent() reads the next intent the application started, and next() starts that
 * activity.
 */
package com.belmevio.kingselfaimingwifi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevio.kingselfaimingwifi.bluetoothutil.BluetoothSerialDispatcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AntennaStandIn;
import standin.AppStart;

/** Runs the app's screens on Robolectric with the stand-ins in stubs/, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Must equal the key EnterPinActivity writes, because tests both seed and read the saved PIN
     * through it.
     */
    static final String PIN_KEY = "com.belmevio.kingselfaimingwifi.SAVED_DEVICE_PIN";

    Context app;
    BluetoothSerialDispatcher dispatcher;
    AntennaStandIn antenna;

    @Before
    public void newProcess() {
        // The dispatcher is a process-wide singleton; each test is a fresh process.
        ReflectionHelpers.setStaticField(BluetoothSerialDispatcher.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // With the static field reset, getInstance builds a new dispatcher bound to this test's
        // application.
        dispatcher = BluetoothSerialDispatcher.getInstance(app);
    }

    static AntennaStandIn antenna(String pin, int bleMajor, int bleMinor, int bleBuild) {
        // Every antenna gets the same address, the same 00001 and the same serial number; only the
        // PIN and the BLE version vary, and the last three numbers stay 1, 0, 0.
        return new AntennaStandIn("00:11:22:33:44:55", "00001", pin, "SN000000001", bleMajor, bleMinor, bleBuild, 1, 0, 0);
    }

    /** The home screen as the launch screen opens it for a paired antenna with PIN 1234 on BLE firmware 1.2.x. */
    MainActivity connectedHome(int bleBuild) {
        antenna = antenna("1234", 1, 2, bleBuild);
        savePairing(antenna, "1234", true);
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning.
        return start(MainActivity.class);
    }

    /** What a finished pairing leaves behind. */
    void savePairing(AntennaStandIn antenna, String pin, boolean onboardingDone) {
        dispatcher.saveDevice(antenna.device);
        dispatcher.setDeviceAuthenticationStatus(true);
        prefs().edit().putString(PIN_KEY, pin).commit();
        // Leaving out markOnboardingAsDone keeps onboarding required, which the onboarding and
        // update tests rely on.
        if (onboardingDone) dispatcher.markOnboardingAsDone();
    }

    android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(BluetoothSerialDispatcher.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    static void idle() {
        // Runs the tasks currently due on the main looper; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the looper clock and runs delayed tasks as their time comes; for example,
        // idleFor(14) followed by idleFor(1) straddles a 15 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds; for work on real threads, such as HTTP. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep give the 5 s limit in the failure message; each round idles
        // first, so results posted from other threads get delivered.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in 5 s");
    }

    /** Starts the activity that the app started last, as the system would. */
    static Activity next() throws ClassNotFoundException {
        Activity next = AppStart.next();
        assertNotNull("no activity was started", next);
        return next;
    }

    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so assertNull(dialog()) also holds once a dialog has
        // been closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static CharSequence dialogMessage() {
        return shadowOf(dialog()).getMessage();
    }

    static CharSequence dialogTitle() {
        return shadowOf(dialog()).getTitle();
    }

    static void press(int whichButton) {
        dialog().getButton(whichButton).performClick();
        // Idling after the click runs the work the button posted before the test checks its
        // effects.
        idle();
    }

    /**
     * Finds the view by the text the user sees and fails the test when no view shows it.
     */
    static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle();
    }

    static View withText(View view, String text) {
        // Depth-first search that returns the first match in child order; the text must match
        // exactly, case included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static CharSequence title(Activity activity) {
        return activity.getActionBar().getTitle();
    }
}
