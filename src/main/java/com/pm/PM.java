/*
 * Works out the device's two-letter country code, and requests runtime permissions on Android 6
 * (M) and later. getCountry starts with the SIM or network country. When location permission is
 * granted, the reverse-geocoded country of the last known location replaces it, and the configured
 * locale is used only if the result is still empty. The last known location sits in a static field
 * that initLocation writes and getCountryByGeo reads. Before M, every permission check reports
 * granted.
 */
package com.pm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PM {
    /**
     * This is never cleared: initLocation only overwrites it with non-null fixes, so a location
     * from an earlier call is reused when the providers later return null.
     */
    private static Location mLocation = null;

    /**
     * Asks for all not-yet-granted permissions in one system request, skipping null or empty
     * entries, and asks for nothing if all are granted. The permissions array itself must be
     * non-null.
     */
    public static void requestPermissions(Activity activity, String[] permissions){
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
           //виконувати дії перевірки дозволів
           ArrayList<String> listPermissions = new ArrayList<String>();
           for(int i=0; i<permissions.length; i++){
               Log.d("PM", permissions[i]);
               if(permissions[i] != null && permissions[i].length() > 0)   {
                   if(!isPermissionChecked(activity, permissions[i]))  {
                       listPermissions.add(permissions[i]);
                   }
               }
           }
           Log.d("PM", "not checked permissions count: " + listPermissions.size());
           if(listPermissions.size() > 0)    {
               String[] arrayPermissions = new String[listPermissions.size()];
               for(int i=0; i<listPermissions.size(); i++)    {
                   arrayPermissions[i] = listPermissions.get(i);
                   Log.d("PM", "not checked: " + arrayPermissions[i]);
               }
               // The outcome is delivered to the activity's onRequestPermissionsResult with
               // request code 12345, which the activity has to match.
               activity.requestPermissions(arrayPermissions,
                       12345);
           }
       } else {
           //якшо версія андроїд до 6-ї пропускаємо перевірку
       }
    }
    /**
     * Gives the same answer as isPermissionGranted, but also logs the raw check result.
     */
    public static boolean isPermissionChecked(Activity activity, String permission)    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int result = activity.checkSelfPermission(permission);
            Log.d("PM", permission + " check result = " + result);
            return result == PackageManager.PERMISSION_GRANTED;
        }else   {
            return true;
        }
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int result = activity.checkSelfPermission(permission);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            //якшо версія андроїд до 6-ї пропускаємо перевірку
            return true;
        }
    }

    /**
     * For example, SIM "UA" and geocoder "PL" give "PL"; if the geocoder gives null, the result is
     * "UA"; if both give null, the locale's country is returned, which may itself be empty.
     */
    public static String getCountry(Activity activity){
        String country = "";
        String c = getCountryBySim(activity);
        if(c != null)   {
            country = c;
        }

        // This must run before getCountryByGeo, which reads mLocation without its own null check
        // and relies on the guard below.
        initLocation(activity);
        if(mLocation != null)  {
            c = getCountryByGeo(activity);
            if(c != null)    {
                country = c;
            }
        }

        // The locale is used when neither lookup gave a code, or one gave an empty code.
        if(country.length() == 0)    {
            country = getCountryByLocale(activity);
        }
        return country;
    }
    /**
     * On N and later, only the first of the configured locales is used.
     */
    private static String getCountryByLocale(Activity activity) {
        Locale current;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            current = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            current= activity.getResources().getConfiguration().locale;
        }
        return current.getCountry();
    }
    /**
     * Only ACCESS_FINE_LOCATION is checked. The network provider is tried first, and GPS only
     * while mLocation is still null. Swallowed exceptions leave mLocation unchanged.
     */
    private static void initLocation(Activity activity)  {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if(isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION))   {
            try   {
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(location != null)    {
                    mLocation = location;
                }
            }catch (SecurityException | NullPointerException e) {
            }
            // If mLocation was already set by an earlier call, GPS is skipped even when the
            // network provider returned nothing now.
            if(mLocation == null)  {
                try   {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location != null)    {
                        mLocation = location;
                    }
                }catch (SecurityException | NullPointerException e) {
                }
            }
        }
    }
    /**
     * Reverse-geocodes at most one address and returns its upper-cased country code. It returns
     * null on no result, an I/O failure, or a missing code, because calling toUpperCase on a null
     * code throws and is caught.
     */
    private static String getCountryByGeo(Activity activity) {
        try   {
            Geocoder gcd = new Geocoder(activity, Locale.US);
            try{
                List<Address> addresses = gcd.getFromLocation(mLocation.getLatitude(),
                        mLocation.getLongitude(), 1);
                if (addresses.size() > 0) {
                    return addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                }
            } catch (IOException e) {
                return null;
            }catch (Exception e)   {
                return null;
            }
        }catch (Exception e)   {
        }

        return null;
    }
    private static String getCountryBySim(Activity activity){
        try   {
            TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();
            // A SIM value is accepted only at exactly two characters. Upper-casing with Locale.US
            // turns "ua" into "UA" whatever the default locale is.
            if(countryCodeValue != null && countryCodeValue.length() == 2)  {
                return countryCodeValue.toUpperCase(Locale.US);
            }else   {
                int phoneType = tm.getPhoneType();
                // у CDMA мережах код країни мережі ненадійний
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    return null;
                }else   {
                    // The network country is only consulted when the SIM value is unusable and the
                    // phone is not CDMA.
                    countryCodeValue = tm.getNetworkCountryIso();
                    if(countryCodeValue != null && countryCodeValue.length() == 2)  {
                        return countryCodeValue.toUpperCase(Locale.US);
                    }else   {
                        return null;
                    }
                }

            }
        }catch (NullPointerException e)   {
            return null;
        }catch (Exception e)   {
            return null;
        }
    }
}
