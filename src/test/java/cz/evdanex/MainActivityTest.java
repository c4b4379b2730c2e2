/*
 * Robolectric tests that drive MainActivity through its views and check the outcome in a Store
 * built on the same application. They cover the step totals and status colour, the permission and
 * first-run flow, the battery-exemption button with its fallbacks, the step-length dialog,
 * calibration, and a one-time migration of the default step length. Data written to the store
 * before open() is what the activity reads during setup. The helpers give each test a common
 * pattern: open the screen, click a button, fill in and confirm the latest dialog, then drain the
 * main looper before reading text views or toasts.
 */
package cz.evdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shares the application context with the activity, so values seeded here before open() are
     * already in place when the screen first loads.
     */
    private final Store store = new Store(app);
    /**
     * Only the first test creates a service, and tearDown destroys it so it does not outlive that
     * test.
     */
    private ServiceController<StepService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dropping activities started during setup means that a later getNextStartedActivity
        // returns only what a click launched.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private AlertDialog click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog d, String value, int button) {
        // Relies on the dialog's view being a ViewGroup whose first child is the input field.
        EditText input = (EditText) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0);
        input.setText(value);
        d.getButton(button).performClick();
        // Button handlers can post work such as toasts and view updates, so the looper is drained
        // before any assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTotalsAndRefreshesStatus() {
        LocalDate t = Store.today();
        // Seeds one step on each of the 41 days from today back to 40 days ago, so every day of
        // the current week and month holds exactly one step.
        for (int i = 0; i <= 40; i++) store.addSteps(t.minusDays(i), 1);
        store.addSteps(t, 999);
        // Tomorrow's 500 steps must not appear in any total.
        store.addSteps(t.plusDays(1), 500);
        MainActivity a = open();
        // Today holds 1 + 999 = 1000 steps, and at the 0.70 m default step length that is 700 m,
        // shown as 0.70 km.
        assertEquals("1000", text(a, R.id.stepsToday));
        assertEquals("0.70 km", text(a, R.id.kmToday));
        // The week starts on Monday (day value 1), so on a Wednesday the total is 999 + 3 = 1002,
        // with one seeded step per day up to today.
        assertEquals(String.valueOf(999 + t.getDayOfWeek().getValue()), text(a, R.id.stepsWeek));
        assertEquals(String.valueOf(999 + t.getDayOfMonth()), text(a, R.id.stepsMonth));
        assertEquals("0.70 m", text(a, R.id.tvStepValue));
        assertEquals("Zkalibrovat", text(a, R.id.btnCalib));
        assertEquals(app.getColor(R.color.red), ((TextView) a.findViewById(R.id.status)).getCurrentTextColor());

        service = Robolectric.buildService(StepService.class).create();
        store.addSteps(t, 1000);
        // Once a service exists the screen picks up the new total and switches the status colour
        // within two seconds of looper time, without being reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2000", text(a, R.id.stepsToday));
        assertEquals(app.getColor(R.color.green), ((TextView) a.findViewById(R.id.status)).getCurrentTextColor());
    }

    @Test
    public void setupAsksPermissionThenStartsServiceAndAsksBatteryOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The permission request goes out during setup, and the step service is not started until
        // the answer arrives.
        assertEquals(42, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(store.running());

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The result arrays are empty, so the activity has to decide from the permission actually
        // granted, not from grantResults.
        a.onRequestPermissionsResult(42, new String[0], new int[0]);
        assertTrue(store.setupDone());
        assertTrue(store.running());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(StepService.class.getName(), svc.getComponent().getClassName());
        assertEquals(StepService.ACTION_START, svc.getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(a).clearNextStartedActivities();
        // After a pause and resume, the battery prompt that was already shown once is not started
        // again.
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionShowsToast() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Both permissions go out in a single request, step recognition first and notifications
        // second.
        String[] perms = asked.requestedPermissions;
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, perms[0]);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, perms[1]);
        // Both permissions are denied, so a toast appears and no service is marked running.
        a.onRequestPermissionsResult(42, perms, new int[] {-1, -1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bez povolení"));
        assertFalse(store.running());
        // The closing prompt resumes the screen; it must not ask again.
        c.pause().resume();
        assertSame(asked, shadowOf(a).getLastRequestedPermission());

        // Before Android 10 the permission is granted at install.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            c.pause().resume();
            assertTrue(store.running());
        } finally {
            // SDK_INT is restored in finally even if the assertion fails, so later tests do not
            // run as API 28.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void batteryButtonOpensExemptionRequestOrSaysAlreadyExempt() {
        MainActivity a = open();
        // With no exemption yet, the click opens the per-app request screen for this package.
        a.findViewById(R.id.btnBattery).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:cz.evdanex", i.getDataString());

        // Once the power manager reports the app as exempt, the click shows a toast instead of
        // opening anything.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("cz.evdanex", true);
        a.findViewById(R.id.btnBattery).performClick();
        assertEquals("Optimalizace baterie už je pro tuto aplikaci vypnutá", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void batteryButtonFallsBackToListThenToast() {
        MainActivity a = open();
        // With activity checking on, starting an intent that no activity resolves throws. Only the
        // general battery-optimisation list is made resolvable, so the per-app request fails and
        // the button falls back to the list.
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Battery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, info);
        a.findViewById(R.id.btnBattery).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(a).getNextStartedActivity().getAction());

        // When neither screen resolves, the last fallback is a toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(list, "com.android.settings");
        a.findViewById(R.id.btnBattery).performClick();
        assertEquals("Nastavení baterie nelze otevřít", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepLengthDialogSavesCommaValue() {
        MainActivity a = open();
        AlertDialog d = click(a, R.id.btnStepChange);
        // A decimal comma is accepted, so "0,72" is stored as 0.72 m.
        answer(d, "0,72", AlertDialog.BUTTON_POSITIVE);
        assertEquals(0.72f, store.stepLength(), 1e-6);
        assertEquals("0.72 m", text(a, R.id.tvStepValue));
    }

    @Test
    public void stepLengthDialogRejectsOutOfRangeAndUnparsable() {
        MainActivity a = open();
        // The accepted range runs from 0.30 to 1.50, so 1.51 and 0.29 are each rejected with the
        // same range toast.
        answer(click(a, R.id.btnStepChange), "1.51", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Zadejte 0,30 až 1,50", ShadowToast.getTextOfLatestToast());
        answer(click(a, R.id.btnStepChange), "0.29", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Zadejte 0,30 až 1,50", ShadowToast.getTextOfLatestToast());
        // Text that does not parse gets a separate toast.
        answer(click(a, R.id.btnStepChange), "abc", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Neplatná hodnota", ShadowToast.getTextOfLatestToast());
        // None of the three rejected inputs changed the stored length.
        assertEquals(Store.DEFAULT_STEP, store.stepLength(), 0f);
    }

    @Test
    public void calibrationTurnsWalkedMetresIntoStepLength() {
        // Calibration needs a step-counter reading to start from, and 1000 is taken as the
        // starting point.
        store.setLastRaw(1000f);
        MainActivity a = open();
        a.findViewById(R.id.btnCalib).performClick();
        assertTrue(store.calibRunning());
        assertEquals("Ukončit kalibraci", text(a, R.id.btnCalib));

        store.setLastRaw(1140f);
        answer(click(a, R.id.btnCalib), "100", AlertDialog.BUTTON_POSITIVE);
        // The counter rose 1140 − 1000 = 140 steps over 100 m, which gives about 0.714 m per step.
        assertEquals(100f / 140, store.stepLength(), 1e-6);
        assertFalse(store.calibRunning());
        assertEquals("Zkalibrovat", text(a, R.id.btnCalib));
    }

    @Test
    public void calibrationErrorPaths() {
        MainActivity a = open();
        // No raw reading has been stored, so calibration refuses to start.
        a.findViewById(R.id.btnCalib).performClick();
        assertEquals("Senzor kroků ještě neběží. Zkuste to za chvíli.", ShadowToast.getTextOfLatestToast());
        assertFalse(store.calibRunning());

        store.setLastRaw(1000f);
        a.findViewById(R.id.btnCalib).performClick();
        store.setLastRaw(1049f);
        // Only 1049 − 1000 = 49 steps were counted, and this second click leaves calibration off
        // without any dialog being answered.
        a.findViewById(R.id.btnCalib).performClick();
        assertFalse(store.calibRunning());

        a.findViewById(R.id.btnCalib).performClick();
        // The restart begins from 1049, so 1149 gives 100 counted steps.
        store.setLastRaw(1149f);
        answer(click(a, R.id.btnCalib), "19", AlertDialog.BUTTON_POSITIVE);
        // Walked distances must lie between 20 and 20000 m, so 19 is rejected.
        assertEquals("Zadejte 20 až 20000 metrů", ShadowToast.getTextOfLatestToast());
        answer(click(a, R.id.btnCalib), "200", AlertDialog.BUTTON_POSITIVE);
        // 200 m over 100 steps gives 2.00 m per step, which is above the 1.50 m limit. The result
        // is reported but not saved, and calibration keeps running.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vyšlo 2.00 m na krok"));
        assertTrue(store.calibRunning());
        // The negative button cancels calibration and leaves the default step length in place.
        answer(click(a, R.id.btnCalib), "100", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(store.calibRunning());
        assertEquals(Store.DEFAULT_STEP, store.stepLength(), 0f);
    }

    @Test
    public void migrationMovesOldDefaultOnce() {
        store.setStepLength(0.75f);
        open();
        // An old 0.75 m default is replaced by 0.70 m on the first open, with a toast explaining
        // the change.
        assertEquals(0.70f, store.stepLength(), 1e-6);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Výchozí délka kroku je teď 0,70 m"));

        store.setStepLength(0.75f);
        // The migration has already run, so reopening keeps a 0.75 m value that is set again
        // afterwards.
        open();
        assertEquals(0.75f, store.stepLength(), 0f);
    }
}
