/*
 * Robolectric tests that feed fake cumulative step-counter values into a running StepService. They
 * check the steps counted in Store, the throttled notification, the start and stop intents, and
 * the alarm that restarts the service after its task is removed. setUp registers a step-counter
 * sensor before creating the service, then sends ACTION_START. Each test's values are worked out
 * from the 0.70 m default step length.
 */
package cz.evdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);
    private ShadowSensorManager sensors;
    private ServiceController<StepService> service;

    @Before
    public void setUp() {
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        // The sensor has to exist before create so that the service finds a step counter to listen
        // to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        service = Robolectric.buildService(StepService.class,
            new Intent(StepService.ACTION_START)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void step(float raw) {
        Sensor counter = app.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Delivers one raw cumulative counter value to every registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {raw}).build());
    }

    private String notificationText() {
        // The service posts its progress under notification id 1 on the evdanex channel with the
        // small status icon.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("evdanex", n.getChannelId());
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countsRisesOfTheStepCounter() {
        step(12000);
        // The first reading only sets the baseline, so no steps are counted yet.
        assertEquals(0, store.stepsToday());
        wait(5);
        step(12040);
        assertEquals(40, store.stepsToday());
        // 40 steps × 0.70 m = 28 m, shown rounded as 0.03 km.
        assertEquals("Dnes 40 kroků · 0.03 km", notificationText());
    }

    @Test
    public void resetAndLargeRisesOnlyRebase() {
        store.setLastRaw(12000);
        // A value below the stored 12000 counts as a counter reset. It rebases to 100 and adds
        // nothing.
        step(100);
        assertEquals(0, store.stepsToday());
        // A rise of 5000 is treated as too large. It rebases to 5100 without counting, whereas the
        // rise of 4999 that follows is counted.
        step(5100);
        assertEquals(0, store.stepsToday());
        assertEquals(5100f, store.lastRaw(), 0f);
        step(10099);
        assertEquals(4999, store.stepsToday());
    }

    @Test
    public void notificationIsThrottledButForcedOnRebase() {
        step(12000);
        // Five seconds pass after the baseline, so the next rise may refresh the notification.
        wait(5);
        step(12040);
        step(12060);
        assertEquals(60, store.stepsToday());
        // The 12060 reading was stored, but it came too soon after the last refresh, so the
        // notification still shows 40.
        assertEquals("Dnes 40 kroků · 0.03 km", notificationText());
        step(10);
        // A counter drop forces a refresh despite the throttle: 60 steps × 0.70 m = 42 m, shown as
        // 0.04 km.
        assertEquals("Dnes 60 kroků · 0.04 km", notificationText());
    }

    @Test
    public void startAndStopIntents() {
        assertTrue(store.running());
        assertEquals("Sledování kroků běží", shadowOf(service.get()).getLastForegroundNotification()
            .extras.getString(Notification.EXTRA_TEXT));
        store.setRunning(false);
        // A null intent, as on a system restart, sets the running flag again.
        service.get().onStartCommand(null, 0, 2);
        assertTrue(store.running());

        // ACTION_STOP clears the running flag and the service stops itself.
        service.withIntent(new Intent(StepService.ACTION_STOP)).startCommand(0, 3);
        assertFalse(store.running());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removedTaskRestartsServiceByAlarm() {
        // With auto-schedule on, a scheduled alarm fires by itself once the clock passes its
        // trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        service.get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
            shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The restart is scheduled 2000 ms ahead on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
        // Clearing the list leaves the alarm's restart as the only started service.
        shadowOf(app).clearStartedServices();
        wait(2);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(StepService.class.getName(), restart.getComponent().getClassName());
        assertEquals(StepService.ACTION_START, restart.getAction());
    }
}
