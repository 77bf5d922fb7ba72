/*
 * Robolectric tests of several library helpers: GenericAdapter filling rows through its callback,
 * the Gson from Core's helper and its date format, FallbackLocationTracker's provider check,
 * choice of fix and address lines, CalendarHelper without a calendar provider, and Core's crypto
 * digests. The Geocoding shadow takes the place of Geocoder only in the tracker test. That test
 * drives it through its static address field, which it sets before each getAddressLines call.
 */
package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CalendarHelper;
import com.seltario.bloomreeflib.utils.gps.FallbackLocationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HelpersTest {
    /**
     * Holds one Date so the JSON test can see how the Gson writes and reads a Date field; the
     * field name appears unchanged in the expected JSON.
     */
    static class Stamp {
        Date FromDate;
    }

    @Test
    public void genericAdapterBuildsRowsThroughItsCallback() {
        GenericAdapter adapter = new GenericAdapter(BaseApplication.getContext(), Arrays.asList("a", "b"),
                android.R.layout.simple_list_item_1, new Interfaces.GenericAdapter() {
            @Override
            public View onItemCreated(View v, Object item, int position) {
                ((TextView) v).setText(position + ":" + item);
                return v;
            }
        });
        FrameLayout parent = new FrameLayout(BaseApplication.getContext());
        // Passing null as the recycled view makes the adapter inflate simple_list_item_1, whose
        // root is a TextView, before the callback labels it with position 1 and item "b".
        TextView row = (TextView) adapter.getView(1, null, parent);
        assertEquals("1:b", row.getText().toString());
        // Handing the row back as convertView checks that the adapter reuses it instead of
        // inflating, while the callback still relabels it for position 0.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("0:a", row.getText().toString());
    }

    @Test
    public void jsonWritesAndReadsDatesInItsPattern() {
        Gson gson = new Core().helper().json();
        Stamp stamp = new Stamp();
        stamp.FromDate = new Date(1700000000123L);
        String json = gson.toJson(stamp);
        // The regex fixes the shape, the literal Z and the .123 milliseconds of 1700000000123, but
        // not the date and time digits.
        assertTrue(json, json.matches("\\{\"FromDate\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123Z\"\\}"));
        // Reading back must give the same instant to the millisecond, so parsing accepts exactly
        // what writing produced.
        assertEquals(stamp.FromDate, gson.fromJson(json, Stamp.class).FromDate);
        // A value with a space and no T or Z does not fit the pattern, and the Gson throws instead
        // of returning null or a default.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"FromDate\":\"2024-01-05 10:00:00\"}", Stamp.class));
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void fallbackTrackerTakesTheEnabledProviderTheFreshFixAndEveryAddressLine() {
        Context app = BaseApplication.getContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, canGetLocation must still be true because GPS is enabled.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(new FallbackLocationTracker(app).canGetLocation()); // GPS alone
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Location yesterday = fix(LocationManager.GPS_PROVIDER, 1.0), now = fix(LocationManager.NETWORK_PROVIDER, 2.0);
        // The GPS last-known fix is 24 * 3600 * 1000 = 86,400,000 ms old, so an older fix is
        // already available when the tracker starts.
        yesterday.setTime(System.currentTimeMillis() - 24 * 3600 * 1000L);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, yesterday);
        FallbackLocationTracker tracker = new FallbackLocationTracker(app);
        tracker.start();
        // The fresh network fix at latitude 2.0 arrives after start; idling the main looper
        // delivers it, and getLocation must prefer it over the day-old GPS fix at 1.0.
        shadowOf(locations).simulateLocation(now);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0, tracker.getLocation().getLatitude(), 0);

        Geocoding.address = Geocoding.address("Jl. Sudirman 1");
        // A single address line comes back as a one-element list.
        assertEquals(Arrays.asList("Jl. Sudirman 1"), tracker.getAddressLines(2.0, 106.8));
        Geocoding.address = Geocoding.address("Jl. Sudirman 1", "Jakarta", "Indonesia");
        // With three lines, the expected result joins the first two with a space and keeps the
        // third as its own entry.
        assertEquals(Arrays.asList("Jl. Sudirman 1 Jakarta", "Indonesia"), tracker.getAddressLines(2.0, 106.8));
    }

    @Test
    public void calendarWithoutItsProviderGivesMinusOne() {
        HashMap<String, String> event = new HashMap<>();
        event.put("TITLE", "Visit");
        // DTEND - DTSTART = 3,600,000 ms, one hour, both in epoch milliseconds as strings.
        event.put("DTSTART", "1700000000000");
        event.put("DTEND", "1700003600000");
        // The sandbox registers no calendar provider, so addEventReminder must report -1 instead
        // of throwing.
        assertEquals(-1, new CalendarHelper(BaseApplication.getContext()).addEventReminder(event));
    }

    /**
     * A fix stamped with the current time at the given latitude and a fixed longitude of 106.8.
     */
    static Location fix(String provider, double latitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(106.8);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The device's geocoder: answers with the address set here (none when null) and notes the thread it ran on. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static because the shadow instance is created by Robolectric, so tests set the answer
         * here before calling.
         */
        public static Address address;
        public static Thread thread;

        public static Address address(String... lines) {
            Address address = new Address(Locale.getDefault());
            // Lines are stored by index 0, 1, 2 in the order given, so the address's highest line
            // index is lines.length - 1.
            for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
            return address;
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            thread = Thread.currentThread();
            // The max argument is not applied; at most one address is returned.
            return address == null ? new ArrayList<Address>() : Collections.singletonList(address);
        }
    }

    @Test
    public void md5OfKnownText() {
        // The well-known MD5 of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Core().crypto().Md5("abc".getBytes()));
    }

    @Test
    public void fileDigestsLeaveTheFileClosed() throws Exception {
        File file = File.createTempFile("digest", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Core().crypto().Md5(file.getPath()));
        assertEquals("891568578", new Core().crypto().calculateCheckSum(file.getPath()));
        // /proc/self/fd lists this process's open descriptors as links; if either digest had left
        // its stream open, one would resolve to the temp file. This listing exists only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
