/*
 * Restarts the step service when the stored running flag is set; StepService schedules this
 * receiver by alarm after its task is removed.
 */
package cz.evdanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!new Store(context).running()) return;
        try {
            Intent svc = new Intent(context, StepService.class);
            svc.setAction(StepService.ACTION_START);
            // API 26 and later need startForegroundService; start failures are swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Exception ignored) { }
    }
}
