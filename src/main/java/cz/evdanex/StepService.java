/*
 * Runs a foreground service that listens to the hardware step counter and adds each rise in its
 * cumulative value to today's total in Store. The last raw reading is kept in Store, and every
 * event is compared with it. A static alive flag, set in onCreate and cleared in onDestroy, tells
 * the activity whether the service exists. An ongoing notification shows today's steps and
 * distance. Removing the task schedules a restart alarm while the running flag is set.
 */
package cz.evdanex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Locale;

public class StepService extends Service implements SensorEventListener {

    public static final String ACTION_START = "cz.evdanex.action.START";
    public static final String ACTION_STOP = "cz.evdanex.action.STOP";

    private static final int NOTIF_ID = 1;
    private static final String CHANNEL_ID = "evdanex";

    private SensorManager sensorManager;
    private Sensor stepSensor;
    private Store store;

    private static volatile boolean alive = false;
    public static boolean isAlive() { return alive; }

    /**
     * Guards against registering twice, since onCreate and onStartCommand both call
     * registerSensor.
     */
    private boolean registered = false;
    private int lastNotifiedSteps = -1;
    private long lastNotifyTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alive = true;
        store = new Store(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        }
        createChannel();
        // Goes to the foreground even without a sensor, with a notification text saying the sensor
        // is unavailable.
        goForeground(stepSensor == null ? "Snímač kroků není v tomto telefonu dostupný" : "Sledování kroků běží");
        registerSensor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // STOP clears the running flag first, so onTaskRemoved and both receivers will not bring
        // the service back.
        if (ACTION_STOP.equals(action)) {
            store.setRunning(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        store.setRunning(true);
        goForeground("Sledování kroků běží");
        registerSensor();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which falls through to this start path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alive = false;
        unregisterSensor();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!store.running()) return;
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // A fixed request code with FLAG_UPDATE_CURRENT yields the same pending broadcast, so
            // a repeated removal replaces the alarm; ELAPSED_REALTIME fires about 2 s later
            // without waking the device.
            PendingIntent pi = PendingIntent.getBroadcast(this, 10,
                new Intent(this, RestartReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am != null) {
                am.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 2000, pi);
            }
        } catch (Exception ignored) { }
    }

    private void registerSensor() {
        if (registered || sensorManager == null || stepSensor == null) return;
        // registerListener returns false on failure, leaving registered false so that a later
        // start can retry.
        registered = sensorManager.registerListener(this, stepSensor,
            SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterSensor() {
        if (!registered || sensorManager == null) return;
        sensorManager.unregisterListener(this);
        registered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) return;
        float raw = event.values[0];
        float last = store.lastRaw();
        // The counter is cumulative since boot, so a value below the stored one signals a reset;
        // that case and a missing stored value only rebase, adding no steps.
        if (last < 0 || raw < last) {
            store.setLastRaw(raw);
            updateNotification(true);
            return;
        }
        int delta = Math.round(raw - last);
        if (delta <= 0) return;
        store.setLastRaw(raw);
        // Deltas of 5000 or more still move the baseline but are not counted. Example: stored
        // 12000 and raw 12040 add 40 steps to today.
        if (delta < 5000) {
            store.addSteps(Store.today(), delta);
        }
        updateNotification(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    private void createChannel() {
        // Channels exist only from API 26; low importance and no sound keep the ongoing
        // notification quiet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
            "Sledování pohybu", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private void goForeground(String text) {
        startForeground(NOTIF_ID, buildNotification(text));
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Krokovník")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    private void updateNotification(boolean force) {
        int today = store.stepsToday();
        long now = SystemClock.elapsedRealtime();
        // Update after 10 new steps or a minute, but never more often than every 3 s
        boolean due = force || (today - lastNotifiedSteps) >= 10
            || (now - lastNotifyTime) >= 60000;
        if (!due) return;
        // A forced update, used on rebase, skips the 3 s floor; otherwise a due update within 3 s
        // of the last one waits for a later event.
        if (!force && now - lastNotifyTime < 3000) return;

        lastNotifiedSteps = today;
        lastNotifyTime = now;

        float km = store.km(today);
        String text = String.format(Locale.getDefault(),
            "Dnes %d kroků · %.2f km", today, km);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
    }
}
