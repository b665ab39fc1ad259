/*
 * Robolectric tests that pin down the behaviour of PM's permission helpers and its country lookup.
 * setUp builds a resumed activity and keeps a shadow of its telephony service. Each test then sets
 * granted permissions, SIM or network country codes, phone type, locale qualifiers, a last known
 * location or a shadowed geocoder, and asserts what PM returns or requests.
 */
package com.pm;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PMTest {
    /**
     * Rebuilt for every test by setUp, so granted permissions and requests never carry over
     * between tests.
     */
    private Activity activity;
    /**
     * Lets tests set the SIM and network country codes and the phone type that the activity's
     * telephony service reports.
     */
    private ShadowTelephonyManager telephony;

    // Stands in for the device's geocoding service: every location geocodes to an address
    // carrying the country code that the test sets.
    @Implements(Geocoder.class)
    public static class ShadowCountryGeocoder {
        /**
         * Static because Robolectric, not the test, creates the shadow instance, so the class is
         * the only way for a test to reach it. Each geocoder test sets it before calling PM.
         */
        static String countryCode;

        /**
         * Ignores the coordinates and maxResults and always returns exactly one address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode(countryCode);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is ready to request
        // permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    @Test
    public void requestPermissionsAsksOnlyForThoseNotGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Of these five entries, the null, the empty string and the already granted CAMERA are
        // expected to be dropped, leaving two permissions requested in their original order.
        PM.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, null, "",
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS});

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // PM is expected to issue its requests with request code 12345.
        assertEquals(12345, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
    }

    @Test
    public void requestPermissionsAsksNothingWhenAllGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PM.requestPermissions(activity, new String[]{Manifest.permission.CAMERA});
        // A null result means no request was sent at all, not even an empty one.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionChecksTellGrantedFromNotGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Both checks are expected to agree, for granted and for not granted permissions.
        assertTrue(PM.isPermissionChecked(activity, Manifest.permission.CAMERA));
        assertTrue(PM.isPermissionGranted(activity, Manifest.permission.CAMERA));
        assertFalse(PM.isPermissionChecked(activity, Manifest.permission.READ_CONTACTS));
        assertFalse(PM.isPermissionGranted(activity, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void getCountryTakesSimThenNetwork() {
        telephony.setSimCountryIso("ua");
        telephony.setNetworkCountryIso("de");
        // The two-letter SIM code wins over the network code and comes back upper-cased.
        assertEquals("UA", PM.getCountry(activity));

        telephony.setSimCountryIso("ukr");
        // Once the SIM code is the three-letter "ukr", the expected result falls through to the
        // network's "de", upper-cased to "DE".
        assertEquals("DE", PM.getCountry(activity));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void getCountryFallsBackToLocaleWithoutNetworkOnCdma() {
        telephony.setNetworkCountryIso("de");
        // On a CDMA phone the network code "de" is expected to be ignored, and there is no SIM
        // code, so "CA" comes from the fr-rCA locale.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("CA", PM.getCountry(activity));
    }

    @Test
    @Config(shadows = ShadowCountryGeocoder.class)
    public void getCountryPrefersGeocodedLocation() {
        ShadowCountryGeocoder.countryCode = "pl";
        telephony.setSimCountryIso("ua");
        setLastKnownLocation();
        // The geocoded "pl" is expected to win over the SIM's "ua".
        assertEquals("PL", PM.getCountry(activity));
    }

    @Test
    @Config(qualifiers = "de-rAT", shadows = ShadowCountryGeocoder.class)
    public void getCountryFallsBackToLocaleWhenGeocodedCodeIsEmpty() {
        ShadowCountryGeocoder.countryCode = new String("");
        setLastKnownLocation();
        // No SIM or network code is set here, so the expected "AT" comes from the de-rAT locale
        // qualifier.
        assertEquals("AT", PM.getCountry(activity));
    }

    private void setLastKnownLocation() {
        // Grants fine location so that location permission checks pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.23);
        location.setLongitude(21.01);
        // The coordinates only need to exist, because ShadowCountryGeocoder ignores them.
        shadowOf(activity.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }
}
