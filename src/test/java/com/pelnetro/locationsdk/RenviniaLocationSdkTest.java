package com.pelnetro.locationsdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnetro.locationsdk.storage.RenviniaLocationDatabase;
import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import app.session.Constants;
import app.session.ResponseCallback;
import app.session.Session;
import exceptions.MockLocationException;
import standin.BackendStandIn;
import standin.HostSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RenviniaLocationSdkTest {
    private static final String GPS_HISTORY = "/organisationManagement/v3/organisations/gpsHistory";

    private BackendStandIn backend;
    private Application app;
    private RenviniaLocationSdk sdk;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        app = RuntimeEnvironment.getApplication();
        HostSettings.pointAt(app, backend.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the SDK and its database are process singletons: each test starts a fresh process
        for (Class<?> c : new Class<?>[] {RenviniaLocationSdk.class, RenviniaLocationDatabase.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        sdk = RenviniaLocationSdk.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void signIn() {
        sdk.tokenProvider.storeToken(backend.idToken("+919876500001"));
    }

    private void hostSetsLocation(double lat, double lon, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Asks for one fix as AllBarriersFragment does; returns the LocationRecord or the failure. */
    private Object request(Session session) {
        Object[] outcome = new Object[1];
        sdk.locationTracker.requestLocation(session, new ResponseCallback() {
            @Override
            public void onSuccess(LocationRecord result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(Exception e) {
                outcome[0] = e;
            }
        });
        return await(() -> outcome[0]);
    }

    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private List<RenviniaLocationResultData> stored() throws Exception {
        // Room refuses the main thread
        return Executors.newSingleThreadExecutor().submit(
                () -> RenviniaLocationDatabase.getInstance(app).getLocationDao().getPending("sub-0001")).get();
    }

    private Session session(boolean hidden) {
        return new Session.Builder().label("{\"direction\":\"entry\"}").code(1).secure(false).hidden(hidden).build();
    }

    @Test
    public void fixForSessionFromHostLocation_mockFlaggedOrRefused() {
        signIn();
        hostSetsLocation(12.9716, 77.5946, false);
        Session session = session(true);
        LocationRecord record = (LocationRecord) request(session);
        assertEquals(12.9716, record.getLatitude(), 1e-9);
        assertEquals(77.5946, record.getLongitude(), 1e-9);
        assertEquals(session, record.getSession());
        assertFalse(record.isMockLocation());

        hostSetsLocation(1.5, 2.5, true);
        assertTrue(((LocationRecord) request(session(true))).isMockLocation());
        assertTrue(request(session(false)) instanceof MockLocationException);
    }

    @Test
    public void requestFailsWithoutTokenOrFix() {
        assertEquals("Token not set", ((Exception) request(session(true))).getMessage());

        signIn();
        Object[] outcome = new Object[1];
        sdk.locationTracker.requestLocation(session(true), new ResponseCallback() {
            @Override
            public void onSuccess(LocationRecord result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(Exception e) {
                outcome[0] = e;
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof TimeoutException);
    }

    @Test
    public void logLocationUploadsToGpsHistoryAndDeletesRow() throws Exception {
        signIn();
        hostSetsLocation(12.9716, 77.5946, false);
        Session session = session(true);
        LocationRecord record = (LocationRecord) request(session);
        sdk.locationTracker.postLocation(record);

        JsonArray history = await(() -> backend.data().getAsJsonArray("gpsHistory").size() > 0
                ? backend.data().getAsJsonArray("gpsHistory") : null);
        JsonObject sent = history.get(0).getAsJsonObject();
        assertEquals(1, sent.get("orgUserId").getAsInt());
        assertEquals(12.9716, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(77.5946, sent.get("longitude").getAsDouble(), 1e-9);
        assertFalse(sent.get("mocked").getAsBoolean());
        assertEquals("{\"direction\":\"entry\"}", sent.get("customParameter").getAsString());
        assertEquals(record.getTimestamp(), sent.get("accessTime").getAsLong());
        assertEquals(session.getId(), sent.get("requestId").getAsString());
        assertNotNull(sent.get("apiCalledMobileTime"));
        assertFalse(sent.get("delayed").getAsBoolean());
        await(() -> {
            try {
                return stored().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void refusedUploadStaysStoredAndTheJobSendsItDelayed() throws Exception {
        signIn();
        backend.refuse(GPS_HISTORY, 503);
        hostSetsLocation(12.9716, 77.5946, false);
        sdk.locationTracker.postLocation((LocationRecord) request(session(true)));
        await(() -> backend.requests().stream().anyMatch(r -> r.path.equals(GPS_HISTORY)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, stored().size());
        assertNotNull(shadowOf(app.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(Constants.CODE));

        backend.accept(GPS_HISTORY);
        RenviniaLocationJobService job = Robolectric.setupService(RenviniaLocationJobService.class);
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        JsonObject sent = backend.data().getAsJsonArray("gpsHistory").get(0).getAsJsonObject();
        assertTrue(sent.get("delayed").getAsBoolean());
        assertTrue(stored().isEmpty());
    }
}
