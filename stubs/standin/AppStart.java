package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belmevio.kingselfaimingwifi.LaunchScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part for a run of the app under Robolectric, with the stand-ins in
 * place. It starts LaunchScreenActivity, follows the activities that each screen starts and prints
 * each screen shown (activity, title, visible texts). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ExtenderStandIn extender = new ExtenderStandIn();
        new AntennaStandIn("00:11:22:33:44:55", "00001", "1234", "SN000000001", 1, 2, 2, 1, 0, 0);
        Activity screen = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        do {
            // A screen that finishes while it starts, as the launch screen does, is never shown.
            if (!screen.isFinishing()) System.out.println(describe(screen));
        } while ((screen = next()) != null);
        extender.stop();
    }

    /** Starts the activity that the app started last, as the system would; null if there is none. */
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The screen as a user sees it: activity, title, then the visible texts of it and of its dialog. */
    public static String describe(Activity activity) {
        CharSequence title = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                : activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " | " + title + " | " + String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
