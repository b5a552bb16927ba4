/*
 * Checks the prayer-time screen for one place. The test sets a location and a geocoder address,
 * presses the update button, and waits until the server's time zone lands in the
 * "prayer_time_by_andi" preferences. It then checks the displayed city, the seven prayer rows and
 * the compass view. It also compares the computed Dhuhr and Maghrib with an independent solar
 * calculation in noonAndSunset. The server starts once for the class, and location permission is
 * granted before each test.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirovio.alquran.customviews.MyCompass;
import com.prirovio.alquran.items.Prayer;
import com.prirovio.alquran.stub.StandInServer;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Prayer times for the device's place, named by the geocoder and by the reverse-geocoding server. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Enables the network provider and makes (lat, lon) its last known fix, so a request for the
     * last network location returns this place.
     */
    private void at(double lat, double lon) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Sets the address list that the geocoder shadow gives back for location lookups.
     */
    private static void geocoderAnswers(List<Address> addresses) {
        shadowOf(new Geocoder(RuntimeEnvironment.getApplication())).setFromLocation(addresses);
    }

    /** Solar noon and sunset (hours, local) by the NOAA approximation, for checking the app's sums. */
    static double[] noonAndSunset(Calendar day, double lat, double lon, double zone) {
        // g is the fractional year in radians, 0 on the first day of the year.
        int n = day.get(Calendar.DAY_OF_YEAR);
        double g = 2 * Math.PI / 365 * (n - 1);
        // Equation of time, in minutes.
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        // Solar declination, in radians.
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        // Noon in local hours is 720 minutes, less 4 minutes per degree east and the equation of
        // time, plus the zone. For Dhaka, 720 − 361.65 = 358.35 min, about 5.97 h, so noon is
        // roughly 11.97 h less eqTime/60.
        double noon = (720 - 4 * lon - eqTime) / 60 + zone;
        double phi = Math.toRadians(lat);
        // Hour angle of sunset in degrees, using a zenith of 90.833° to count refraction and the
        // sun's upper edge. Near an equinox at 23.81° N it comes to about 90.9°.
        double ha = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl)));
        // Sunset is ha/15 hours after noon, since the sun moves 15° an hour; 90.9° gives about
        // 6.06 h.
        return new double[]{noon, noon + ha / 15};
    }

    @Test
    public void dhakaIsNamedAndItsTimesFollowTheSun() throws Exception {
        Address dhaka = new Address(Locale.ENGLISH);
        dhaka.setLocality("Dhaka");
        dhaka.setAdminArea("Dhaka Division");
        dhaka.setCountryName("Bangladesh");
        dhaka.setCountryCode("BD");
        geocoderAnswers(Collections.singletonList(dhaka));
        at(23.8103, 90.4125);
        ActivityPTime screen = Robolectric.buildActivity(ActivityPTime.class).setup().get();
        screen.findViewById(R.id.buttonUpdateLocation).performClick();
        SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        // the geocoder names the place, then the server gives its time zone
        Host.waitFor(() -> prefs.getBoolean("usingTimezoneFromAPIV2", false));
        Host.idle();
        assertEquals("Dhaka", prefs.getString("cityName", ""));
        // The zone is stored as a string, "6.0" for six hours ahead of UTC.
        assertEquals("6.0", prefs.getString("timezoneFromAPIV2", ""));
        // The label's "Dhaka District" is not the geocoder's admin area, so the shown name is not
        // taken from the geocoder's address alone.
        assertEquals("Dhaka, Dhaka District, Bangladesh", ((TextView) screen.findViewById(R.id.textCity)).getText().toString());

        LinearLayout list = screen.findViewById(R.id.listPrayers);
        assertEquals(7, list.getChildCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.prayerName)).getText().toString());
        }
        assertEquals(List.of("Imsak", "Subuh", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), names);

        Calendar today = Calendar.getInstance();
        double[] sun = noonAndSunset(today, 23.8103, 90.4125, 6);
        List<Prayer> prayers = PrayTimeMathHelper.getPrayers(screen, today);
        // Hours and minutes become decimal hours so they compare directly with noonAndSunset.
        double dhuhr = prayers.get(3).getHour() + prayers.get(3).getMinute() / 60.0;
        double maghrib = prayers.get(5).getHour() + prayers.get(5).getMinute() / 60.0;
        // Dhuhr may fall from one minute before to three minutes after solar noon; on failure the
        // message shows both values.
        assertTrue("dhuhr " + dhuhr + " noon " + sun[0], dhuhr >= sun[0] - 1 / 60.0 && dhuhr <= sun[0] + 3 / 60.0);
        // Maghrib must be within two minutes of the computed sunset.
        assertEquals(sun[1], maghrib, 2 / 60.0);
        // Each prayer's time is strictly later than the one before it, in the order shown on
        // screen.
        for (int i = 1; i < prayers.size(); i++) {
            assertTrue(prayers.get(i).getTime() > prayers.get(i - 1).getTime());
        }

        FrameLayout compass = screen.findViewById(R.id.compassContainer);
        assertTrue(compass.getChildAt(0) instanceof MyCompass);
    }
}
