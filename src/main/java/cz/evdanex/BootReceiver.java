/*
 * Clears the stored raw counter reading, then restarts the step service when the stored running
 * flag is set.
 */
package cz.evdanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Store s = new Store(context);
        // A negative value makes the service's next sensor reading a fresh baseline instead of a
        // step delta.
        s.setLastRaw(-1f);
        if (!s.running()) return;
        try {
            Intent svc = new Intent(context, StepService.class);
            svc.setAction(StepService.ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Exception ignored) { }
    }
}
