/*
 * Builds the prayer-time screen from the "prayer_time_by_andi" preferences: the place, the
 * Gregorian and Hijri dates, one row per prayer with an adzan switch, and a qibla compass at the
 * stored coordinates. showAll redraws all of this; it runs in onCreate and again at each step of a
 * location update. The location button checks permission and gets a GPS fix. It then names the
 * city, by geocoder or else by HTTP, and fetches the time zone; after that it redraws and re-arms
 * the alarms when they are on. A rotation-vector sensor, registered in onResume and removed in
 * onPause, turns the compass.
 */
package com.prirovio.alquran;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.prirovio.alquran.customviews.MyCompass;
import com.prirovio.alquran.helpers.CreateAlarm;
import com.prirovio.alquran.helpers.GetCityAndTimezoneViaHttpIPV6Helper;
import com.prirovio.alquran.helpers.GetCityViaHttpHelper;
import com.prirovio.alquran.items.Prayer;
import com.prirovio.alquran.services.GPSTracker;
import com.prirovio.alquran.tasks.GetCityViaGeoTask;
import com.prirovio.alquran.utils.HijriConverter;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Today's prayer times for the stored place, each with its adzan switch and the next one
 * marked; the place, updated from the device's location; the Hijri date; the qibla compass.
 */
public class ActivityPTime extends AppCompatActivity implements SensorEventListener {

    /**
     * The same preferences file that App writes calcMethod and hijriCalc into.
     */
    private SharedPreferences prefs;
    private GPSTracker gpsTracker;
    private MyCompass compass;
    private SensorManager sensorManager;
    /**
     * Reused buffers for a 3x3 rotation matrix and for azimuth, pitch and roll, filled on each
     * sensor event.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Registered in a field initializer because a result launcher must be registered before the
     * activity starts. A grant retries the update with a null view; a refusal does nothing.
     */
    private final ActivityResultLauncher<String> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) updateLocation(null);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.instance.settings.load(this);
        // The theme must be set before super.onCreate for it to apply.
        if (!App.instance.settings.isLightTheme(this)) setTheme(R.style.AndiThemeNoHeaderDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptime);
        prefs = getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbarPTime);
        toolbar.setNavigationOnClickListener(v -> finish());
        findViewById(R.id.buttonUpdateLocation).setOnClickListener(this::updateLocation);
        SeekBar volume = findViewById(R.id.seekVolumeAdzan);
        // Falls back to 70 when no volume is stored yet.
        volume.setProgress(prefs.getInt("volumeAdzan", 70));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved, so the setProgress call above writes nothing back.
                if (fromUser) prefs.edit().putInt("volumeAdzan", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        showAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no sensor service or no rotation-vector sensor, the compass keeps its first
        // drawing.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        // Stops sensor and GPS updates in the background. onResume registers only the sensor
        // again, so a location update has to be started again with the button.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (gpsTracker != null) gpsTracker.stopUsingGPS();
        super.onPause();
    }

    private void showAll() {
        Calendar now = Calendar.getInstance();
        // Empty parts are dropped so no stray commas appear. An empty city with a state and a
        // country gives "state, country"; all three empty shows the no-location text.
        String place = TextUtils.join(", ", nonEmpty(prefs.getString("cityName", ""),
                prefs.getString("subStateName", ""), prefs.getString("countryName", "")));
        ((TextView) findViewById(R.id.textCity)).setText(place.isEmpty() ? getString(R.string.ptime_no_location) : place);
        ((TextView) findViewById(R.id.textDate)).setText(DateFormat.getDateInstance(DateFormat.FULL).format(now.getTime()));
        // The remote config preferences go with the prayer preferences to the Hijri converter.
        SharedPreferences remote = getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.textHijri)).setText(HijriConverter.getTodayHijri(prefs, remote));
        showPrayers(now);
        showCompass();
    }

    private static ArrayList<String> nonEmpty(String... parts) {
        ArrayList<String> out = new ArrayList<>();
        for (String p : parts) if (!TextUtils.isEmpty(p)) out.add(p);
        return out;
    }

    private void showPrayers(Calendar now) {
        LinearLayout list = findViewById(R.id.listPrayers);
        list.removeAllViews();
        // Read through getPrefInt because timeStyle may be stored as a string.
        int timeStyle = App.getPrefInt(prefs, "timeStyle", 0);
        Prayer next = WidgetPTimeBig.nextPrayer(this, now);
        for (Prayer prayer : PrayTimeMathHelper.getPrayers(this, now)) {
            View row = LayoutInflater.from(this).inflate(R.layout.row_prayer, list, false);
            ((TextView) row.findViewById(R.id.prayerName)).setText(prayer.getName());
            ((TextView) row.findViewById(R.id.prayerTime)).setText(prayer.formatTimeStyle(timeStyle));
            // A row is marked only when both the id and the hour match the next prayer. The same
            // prayer at a different hour, such as tomorrow's, leaves the row unmarked.
            row.setActivated(prayer.getPrayerId() == next.getPrayerId() && prayer.getHour() == next.getHour());
            SwitchCompat alarm = row.findViewById(R.id.prayerAlarm);
            alarm.setChecked(prayer.getEnabled());
            alarm.setOnCheckedChangeListener((button, checked) -> {
                // commit writes synchronously, so the new switch value is stored before
                // scheduleAll runs.
                prefs.edit().putBoolean("alarm" + prayer.getPrayerId(), checked).commit();
                CreateAlarm.scheduleAll(this);
            });
            list.addView(row);
        }
    }

    private void showCompass() {
        FrameLayout box = findViewById(R.id.compassContainer);
        // The old compass is removed on every redraw, so the container holds just one, and the
        // field points at the one onSensorChanged drives.
        box.removeAllViews();
        // The coordinates are stored as strings; the defaults apply until a location is saved.
        // parseDouble throws on text that is not a number.
        compass = new MyCompass(this, Double.parseDouble(prefs.getString("latitude", "23.8103")),
                Double.parseDouble(prefs.getString("longitude", "90.4125")));
        box.addView(compass);
    }

    /** Asks for the location permission, then names the device's place. */
    private void updateLocation(View view) {
        // Without the permission, the request is launched and this call ends; a grant calls back
        // here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        // Any earlier tracker is stopped first so only one listens for fixes.
        if (gpsTracker != null) gpsTracker.stopUsingGPS();
        // Later fixes arrive through the onLocation callback; a fix the tracker already has is
        // used at once.
        gpsTracker = new GPSTracker(this, this::onLocation);
        Location last = gpsTracker.getLocation();
        if (last != null) {
            onLocation(last);
        } else if (!gpsTracker.isCanGetLocation()) {
            App.showToast(this, getString(R.string.ptime_location_off));
        }
    }

    private void onLocation(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // If the geocoder returns no city, the HTTP lookup runs and its callback is posted to the
        // UI thread. Both paths end in loadTimezone with the same coordinates.
        new GetCityViaGeoTask(this, lat, lon, city -> {
            if (TextUtils.isEmpty(city)) {
                new GetCityViaHttpHelper().loadCityViaHttp(this, lat, lon, c -> runOnUiThread(() -> loadTimezone(lat, lon)));
            } else {
                loadTimezone(lat, lon);
            }
        }).start();
    }

    /** The place's time zone from the reverse geocoder, then the screen again. */
    private void loadTimezone(double lat, double lon) {
        // Redraws at once with whatever the city lookup has stored, before the time zone arrives.
        showAll();
        new GetCityAndTimezoneViaHttpIPV6Helper().loadCityAndTimezone(this, lat, lon,
                city -> runOnUiThread(() -> {
                    // The reply can come after the screen has closed; it is then ignored.
                    if (isFinishing()) return;
                    showAll();
                    // The alarms are re-armed for the new place only when the adzan alarms are
                    // enabled.
                    if (CreateAlarm.isEnabled(this)) CreateAlarm.scheduleAll(this);
                }));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The azimuth from getOrientation is in radians between -π and π, so the compass receives
        // degrees between -180 and 180.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        if (compass != null) compass.setDirections((float) Math.toDegrees(orientation[0]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
