/*
 * Robolectric tests for the boot and restart receivers, run against the shared Store. At boot the
 * stored raw counter reading is cleared to -1 in every case. The step service is started with
 * ACTION_START only when the store's running flag is set, and neither receiver starts it when the
 * flag is unset.
 */
package cz.evdanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);

    @Test
    public void bootClearsRawReadingAndRestartsService() {
        store.setLastRaw(12000f);
        store.setRunning(true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The reading is reset to -1 because the step counter's cumulative value does not carry
        // over a reboot.
        assertEquals(-1f, store.lastRaw(), 0f);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(StepService.class.getName(), svc.getComponent().getClassName());
        assertEquals(StepService.ACTION_START, svc.getAction());
    }

    @Test
    public void receiversLeaveStoppedServiceAlone() {
        store.setLastRaw(12000f);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new RestartReceiver().onReceive(app, new Intent());
        // The raw reading is cleared at boot even when no service is running.
        assertEquals(-1f, store.lastRaw(), 0f);
        // The running flag was never set, so neither receiver started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
