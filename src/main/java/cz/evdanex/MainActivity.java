/*
 * Shows today's, this week's and this month's steps and kilometres from Store, and lets the user
 * set the step length. The figures refresh every 2 s while the activity is in the foreground. On
 * each resume it checks the activity-recognition permission, sets the running flag, starts
 * StepService if that service's alive flag is false, and asks once for a battery-optimisation
 * exemption. Calibration takes two taps: the first records the current raw counter value as a
 * start, and the second turns the raw rise into steps and divides a walked distance by them. All
 * of this state is kept in Store, which StepService and both receivers also read.
 */
package cz.evdanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Request code checked in onRequestPermissionsResult so that results of other requests are
     * ignored.
     */
    private static final int REQ_SETUP = 42;

    /**
     * Set once the step permission was requested, so a refusal is not followed by a new prompt
     * on every resume.
     */
    private boolean permissionAsked;

    private Store store;

    private TextView stepsToday, kmToday;
    private TextView stepsWeek, kmWeek;
    private TextView stepsMonth, kmMonth;
    private TextView status;
    private TextView tvStepValue;
    private Button btnBattery, btnStepChange, btnCalib;

    /**
     * Posts on the main thread, so tick can update views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposts itself; onPause removes it, so the loop runs only while the activity is
            // resumed.
            ticker.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        store = new Store(this);

        stepsToday = findViewById(R.id.stepsToday);
        kmToday = findViewById(R.id.kmToday);
        stepsWeek = findViewById(R.id.stepsWeek);
        kmWeek = findViewById(R.id.kmWeek);
        stepsMonth = findViewById(R.id.stepsMonth);
        kmMonth = findViewById(R.id.kmMonth);
        status = findViewById(R.id.status);
        tvStepValue = findViewById(R.id.tvStepValue);
        btnBattery = findViewById(R.id.btnBattery);
        btnStepChange = findViewById(R.id.btnStepChange);
        btnCalib = findViewById(R.id.btnCalib);

        btnBattery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onBatteryClicked(); }
        });
        btnStepChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showStepLengthDialog(); }
        });
        btnCalib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onCalibClicked(); }
        });

        migrateFrom12();
    }

    /**
     * Replaces the stored step length only if it is within 0.001 of 0.75, setting it to 0.70; the
     * tolerance avoids an exact float comparison, and any other user value is left alone.
     */
    private void migrateFrom12() {
        if (!store.needsMigration13()) return;
        // Marked finished whether or not the value is changed below.
        store.finishMigration13();
        if (Math.abs(store.stepLength() - 0.75f) < 0.001f) {
            store.setStepLength(Store.DEFAULT_STEP);
            Toast.makeText(this,
                "Výchozí délka kroku je teď 0,70 m. Pro nejpřesnější vzdálenost klepněte na Zkalibrovat.",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureRunning();
        refresh();
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop; without this the handler would keep updating the hidden
        // activity.
        ticker.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Without the permission this requests it once per screen and returns, and
     * onRequestPermissionsResult calls back here once it is granted. With it, the running flag is
     * set on every resume. The asked flag is stored before the battery prompt, so later resumes
     * skip the prompt once batteryAsked reports true.
     */
    private void ensureRunning() {
        if (!hasStepPermission()) {
            if (!permissionAsked) requestStepPermissions();
            permissionAsked = true;
            return;
        }
        if (!store.setupDone()) store.setSetupDone(true);
        store.setRunning(true);
        // Skipped when the static alive flag shows the service already exists in this process.
        if (!StepService.isAlive()) startServiceQuietly();
        if (!store.batteryAsked()) {
            store.setBatteryAsked(true);
            askBatteryExemption();
        }
    }

    private void startServiceQuietly() {
        try {
            Intent i = new Intent(this, StepService.class);
            i.setAction(StepService.ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
            else startService(i);
        } catch (Exception ignored) { }
    }

    /**
     * Before API 29 activity recognition is no runtime permission and counts as granted.
     */
    private boolean hasStepPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects only permissions not yet granted; the notification permission is requested only
     * from API 33. If nothing is missing, no request is made.
     */
    private void requestStepPermissions() {
        List<String> perms = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (perms.isEmpty()) return;
        requestPermissions(perms.toArray(new String[0]), REQ_SETUP);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] result) {
        super.onRequestPermissionsResult(code, perms, result);
        if (code != REQ_SETUP) return;
        // Re-checks the permission instead of reading result, so the outcome depends only on
        // activity recognition even when notifications were also requested.
        if (hasStepPermission()) {
            ensureRunning();
            refresh();
        } else {
            Toast.makeText(this,
                "Bez povolení „Fyzická aktivita“ nelze kroky počítat. Povolte ho v Nastavení → Aplikace → Krokovník → Oprávnění.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens settings unless the app is already exempt; a null PowerManager also leads to settings.
     */
    private void askBatteryExemption() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        openBatterySettings();
    }

    private void onBatteryClicked() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
            Toast.makeText(this, "Optimalizace baterie už je pro tuto aplikaci vypnutá",
                Toast.LENGTH_SHORT).show();
            return;
        }
        openBatterySettings();
    }

    /**
     * Tries the per-app exemption request first, then the general optimisation list, and shows a
     * toast if neither can be opened.
     */
    private void openBatterySettings() {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ex) {
                Toast.makeText(this, "Nastavení baterie nelze otevřít", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showStepLengthDialog() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Locale.US keeps a dot in the prefilled value, which parseFloat accepts.
        input.setText(String.format(Locale.US, "%.2f", store.stepLength()));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels; for example, density 2.0 gives 40 px sides and 20 px top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        new AlertDialog.Builder(this)
            .setTitle("Délka kroku (metry)")
            .setMessage("Běžná hodnota je 0,65–0,80 m. Kilometry se počítají jako počet kroků × délka kroku. Přesnější je tlačítko Zkalibrovat.")
            .setView(box)
            .setPositiveButton("Uložit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        // The comma becomes a dot, so '0,72' parses as 0.72; unparsable text falls
                        // to the catch.
                        float v = Float.parseFloat(input.getText().toString().replace(',', '.').trim());
                        // Values outside 0.30 to 1.50 m are rejected and nothing is saved.
                        if (v < 0.30f || v > 1.50f) {
                            Toast.makeText(MainActivity.this, "Zadejte 0,30 až 1,50", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        store.setStepLength(v);
                        refresh();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Neplatná hodnota", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("Zrušit", null)
            .show();
    }

    /**
     * The first tap starts a calibration and the second finishes it; the calibRunning flag in
     * Store decides which.
     */
    private void onCalibClicked() {
        if (!store.calibRunning()) {
            float baseline = store.lastRaw();
            // A negative raw value means the service has no baseline yet, so there is nothing to
            // measure from.
            if (baseline < 0) {
                Toast.makeText(this, "Senzor kroků ještě neběží. Zkuste to za chvíli.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            store.setCalibStart(baseline);
            store.setCalibRunning(true);
            Toast.makeText(this,
                "Kalibrace začala. Ujděte alespoň 100 metrů a pak klepněte na Ukončit kalibraci.",
                Toast.LENGTH_LONG).show();
            refresh();
            return;
        }

        float start = store.calibStart();
        // Steps walked are the rise of the raw counter since the start. Example: start 12000 and
        // now 12140 give 140 steps.
        int steps = Math.round(store.lastRaw() - start);
        // Fewer than 50 steps cancels the calibration outright rather than leaving it running.
        if (steps < 50) {
            store.setCalibRunning(false);
            refresh();
            Toast.makeText(this, "Kalibrace nebyla provedena – je potřeba ujít alespoň 50 kroků.",
                Toast.LENGTH_LONG).show();
            return;
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText("100");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);

        new AlertDialog.Builder(this)
            .setTitle("Kolik metrů jste ušli?")
            .setMessage("Ušli jste " + steps + " kroků. Zadejte vzdálenost v metrech, kterou jste skutečně ušli (např. 200).")
            .setView(box)
            .setPositiveButton("Spočítat", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        float metres = Float.parseFloat(input.getText().toString().replace(',', '.').trim());
                        if (metres < 20 || metres > 20000) {
                            Toast.makeText(MainActivity.this, "Zadejte 20 až 20000 metrů", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Example: 100 m over 140 steps gives about 0.714 m per step, inside the
                        // accepted 0.30 to 1.50 range.
                        float newLen = metres / steps;
                        // An out-of-range result returns without clearing calibRunning, so the
                        // user can walk further and tap finish again.
                        if (newLen < 0.30f || newLen > 1.50f) {
                            Toast.makeText(MainActivity.this,
                                String.format(Locale.getDefault(),
                                    "Vyšlo %.2f m na krok, to je mimo rozsah. Zkuste kalibraci znovu.", newLen),
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                        store.setStepLength(newLen);
                        store.setCalibRunning(false);
                        refresh();
                        Toast.makeText(MainActivity.this,
                            String.format(Locale.getDefault(), "Hotovo. Nová délka kroku je %.2f m.", newLen),
                            Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Neplatná hodnota", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("Zrušit kalibraci", new DialogInterface.OnClickListener() {
                // Cancelling stops the calibration without touching the step length.
                public void onClick(DialogInterface d, int w) {
                    store.setCalibRunning(false);
                    refresh();
                }
            })
            .show();
    }

    /**
     * Reads every total from Store on each call and converts each count with Store.km; the status
     * colour follows StepService's alive flag.
     */
    private void refresh() {
        int today = store.stepsToday();
        stepsToday.setText(String.valueOf(today));
        kmToday.setText(fmtKm(store.km(today)));

        int week = store.stepsRange(weekStart());
        stepsWeek.setText(String.valueOf(week));
        kmWeek.setText(fmtKm(store.km(week)));

        int month = store.stepsRange(monthStart());
        stepsMonth.setText(String.valueOf(month));
        kmMonth.setText(fmtKm(store.km(month)));

        tvStepValue.setText(String.format(Locale.getDefault(), "%.2f m", store.stepLength()));
        btnCalib.setText(store.calibRunning() ? "Ukončit kalibraci" : "Zkalibrovat");

        if (StepService.isAlive()) {
            status.setText("Sledování běží nepřetržitě, nic nemusíte zapínat");
            status.setTextColor(getColor(R.color.green));
        } else {
            status.setText("Sledování se právě obnovuje…");
            status.setTextColor(getColor(R.color.red));
        }
    }

    /**
     * Week and month ranges start from Store.today(), the same date the service uses when adding
     * steps.
     */
    private static LocalDate weekStart() {
        LocalDate t = Store.today();
        // ISO Monday is 1, so this steps back to Monday; for example, a Thursday (4) goes back 3
        // days.
        return t.minusDays(t.getDayOfWeek().getValue() - 1);
    }

    private static LocalDate monthStart() {
        return Store.today().withDayOfMonth(1);
    }

    private String fmtKm(float km) {
        // Uses the device locale, so Czech settings show a decimal comma, as in '1,25 km'.
        return String.format(Locale.getDefault(), "%.2f km", km);
    }
}
