/*
 * JUnit runs this superclass's @Before method before a subclass's own, so every test's setUp
 * already sees the stub server and a signed-in user. The static helpers drive the app the way the
 * tests need: launch and next start real activities from intents, waitFor pumps the main looper
 * until asynchronous replies land, and call acts as a second client of the same server.
 */
package com.alpha.addme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import addme.server.StubServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests and Start: before each test, starts stubs/server, points the server setting
 * (ServerConfig's URL fields, set after App.onCreate ran ServerConfig.initialize) at it and signs
 * in as its first user; starts the app from its launcher.
 */
public abstract class LocalServer {
    /**
     * A fresh server for each test, stopped in stopServer.
     */
    StubServer server;

    @Before
    public void startServerAndSignIn() throws Exception {
        // The stub server's data directory is resolved against the working directory.
        server = new StubServer(new File("stubs/server"));
        String base = server.baseUrl();
        // Every URL field is overwritten before any activity starts, because requests read these
        // fields at the time they are sent.
        ServerConfig.baseUrl = base;
        ServerConfig.updateUrl = base + StubServer.UPDATE;
        ServerConfig.accountsUrl = base + StubServer.ACCOUNTS;
        ServerConfig.searchUrl = base + StubServer.SEARCH;
        ServerConfig.avatarUrl = base + StubServer.AVATAR;
        ServerConfig.profileUrl = base + StubServer.PROFILE;
        ServerConfig.chatUrl = base + StubServer.CHAT;
        ServerConfig.sendMessageUrl = base + StubServer.MESSAGE;
        signIn(server, "1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app has no sign-in screen: being signed in is the profile that LoginPrefs keeps. */
    static void signIn(StubServer server, String uid) {
        StubServer.User u = server.user(uid);
        LoginPrefs session = new LoginPrefs(RuntimeEnvironment.getApplication());
        session.saveProfile(u.uid, u.name, u.name.toLowerCase() + "@example.com", u.key, "1", u.country, u.gender, "", u.status);
        session.setLoggedIn(true);
    }

    /** Starts the activity that the manifest names as the launcher, as the device would. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest, so tests that cast the result to ProfileEdit
        // rely on it being the launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so onResume's showAccounts
        // has already run.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Starts the activity that the given one last asked for. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the most recently started intent and clears it, so each call sees a newer start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, where Volley and Glide answer, until done or five seconds pass. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds with a 20 ms sleep each give roughly five seconds, plus the time spent
        // idling.
        for (int i = 0; i < 250; i++) {
            // Runs the queued main-thread tasks, which is where Volley delivers its responses.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A request of another client of the server, outside the app. */
    static String call(String method, String url, String key, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", key);
        // A null form sends no body, as for the GET calls.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The caller must pass the form already URL-encoded.
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status, HttpURLConnection throws here, so a failed call fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
