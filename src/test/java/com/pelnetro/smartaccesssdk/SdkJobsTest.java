package com.pelnetro.smartaccesssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import callbacks.ResultCallback;
import standin.AndroidKeyStoreProvider;
import standin.BackendStandIn;
import standin.HostSettings;

/** The SDK's jobs, from its provider as the platform starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkJobsTest {

    static final String PHONE = "+919876500001";

    BackendStandIn server;
    Application app;
    SmartAccessSdk sdk;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        server = BackendStandIn.start();
        app = RuntimeEnvironment.getApplication();
        HostSettings.pointAt(app, server.baseUrl());
        // a new process each test: the SDK's singletons start empty
        for (Class<?> c : new Class<?>[]{SmartAccessSdk.class, com.pelnetro.smartaccesssdk.storage.RenviniaAccessControlDatabase.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(RenviniaACServiceProviderInitializer.class);
        sdk = SmartAccessSdk.getInstance(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 750 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ref.get();
    }

    static ResultCallback<Void> into(AtomicReference<Object> ref) {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ref.set("ok");
            }

            @Override
            public void onFailure(Throwable error) {
                ref.set(error);
            }
        };
    }

    Object login() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        sdk.getSessionManager().login(server.idToken(PHONE), into(result));
        return await(result);
    }

    @Test
    public void loginWithTokenThenLogout() throws Exception {
        assertEquals("ok", login());
        assertTrue(sdk.getSessionManager().isLoggedIn());
        assertEquals("sub-0001", sdk.getSessionManager().getSubject());
        System.out.println("H1 mobileId=" + sdk.getSessionManager().getMobileId() + " requests=" + server.requests());
        sdk.getSessionManager().logout();
        assertFalse(sdk.getSessionManager().isLoggedIn());
    }
}
