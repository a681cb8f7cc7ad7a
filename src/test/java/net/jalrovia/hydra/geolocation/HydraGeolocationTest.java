/*
 * Checks the Geolocation module's permission flow, its location and heading replies, and its
 * choice of provider for each accuracy. The shared helper takes the module through init, activate
 * and the permission prompt before each test asserts on the replies the page got.
 */
package net.jalrovia.hydra.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import net.jalrovia.paperplanes.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager.ProviderProperties;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class HydraGeolocationTest {

    private Page page;

    /**
     * Expects the prompt to use request code 123 and answers it after a pause. A grant is also
     * recorded in the shadow application, because the result array alone does not change what
     * permission checks report there. The request is returned so a later test can check that no
     * new prompt replaced it.
     */
    private PermissionsRequest activateAndAnswer(int result) throws Exception {
        page = Page.launch(null);
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"init\"}");
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"activate\"}");
        PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The person answers the prompt later; answers within 10 ms count as automatic.
        Thread.sleep(20);
        page.activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{result});
        Page.settle();
        return request;
    }

    /**
     * Wraps a Criteria into provider properties, so the shadow location manager can rank providers
     * by accuracy and power cost.
     */
    private static ProviderProperties properties(int accuracy, int power) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(power);
        return new ProviderProperties(criteria);
    }

    @Test
    public void aGrantStartsUpdatesAndTheHeadingFollowsTheSensors() throws Exception {
        activateAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals("ALLOWED", page.last("authorization").getString("status"));

        LocationManager locations = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf(locations).simulateLocation(here);
        Page.settle();
        // The simulated fix reaches the page as an "update" message whose lat and lng keep the
        // exact values set above.
        assertEquals(51.5, page.last("update").getDouble("lat"), 1e-9);
        assertEquals(-0.12, page.last("update").getDouble("lng"), 1e-9);

        // As on a device, GPS is fine and costly, the network coarse and cheap.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setProviderProperties(LocationManager.GPS_PROVIDER, properties(Criteria.ACCURACY_FINE, Criteria.POWER_HIGH));
        shadowOf(locations).setProviderProperties(LocationManager.NETWORK_PROVIDER, properties(Criteria.ACCURACY_COARSE, Criteria.POWER_LOW));
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"setAccuracy\", \"accuracy\": \"ACCURACY_NEAREST_TEN\"}");
        // With both providers described, "ACCURACY_NEAREST_TEN" must pick the fine, costly GPS
        // provider. Expecting exactly one listener means a registration made twice would show up
        // as 2.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"setAccuracy\", \"accuracy\": \"ACCURACY_HUNDRED\"}");
        // "ACCURACY_HUNDRED" moves the listener to the coarse, cheap network provider.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        ShadowSensorManager sensors = shadowOf((SensorManager) page.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(magnetic);
        sensors.addSensor(accelerometer);
        // The sensors are added before heading is turned on, so the module can find them when it
        // registers its listeners.
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"activateHeading\"}");
        // Lying flat, with magnetic north to the device's right: its top points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{30, 0, -40}).build());
        Page.settle();
        // The heading is expected within half a degree of -90, so west is reported as a negative
        // angle rather than as 270.
        assertEquals(-90, page.last("updateHeading").getDouble("trueHeading"), 0.5);
    }

    @Test
    public void aRefusalIsReportedAndNoLaterPromptIsMade() throws Exception {
        PermissionsRequest request = activateAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals("DENIED", page.last("authorization").getString("status"));

        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"activate\"}");
        page.post("{\"nativeModule\": \"Geolocation\", \"fn\": \"requestPermission\"}");
        assertSame(request, shadowOf(page.activity).getLastRequestedPermission());
    }
}
