package com.dallelix.sbsNextBus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import datamall.DataMallServer;

/** Starts the app as Android does and waits for its answers. */
class AppTest {

    private static HttpServer dataMall;

    /**
     * Runs one lookup against the DataMall stand-in on 127.0.0.1:80, where the hosts file of the
     * test run points the app, and waits until the lookup's progress dialog has closed.
     */
    static void lookup(Runnable action) throws Exception {
        if (dataMall == null) dataMall = DataMallServer.start(80, "stubs/datamall/timetable.txt");
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != before && latest instanceof ProgressDialog && !latest.isShowing();
        });
    }

    /**
     * Runs one lookup that gets the given body with status 200 in place of the DataMall stand-in,
     * which the next plain lookup starts again.
     */
    static void lookup(String reply, Runnable action) throws Exception {
        if (dataMall != null) dataMall.stop(0);
        dataMall = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        dataMall.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        dataMall.start();
        try {
            lookup(action);
        } finally {
            dataMall.stop(0);
            dataMall = null;
        }
    }

    /** Starts the app as Android does. No view has focus, as on a device after the pager brings back a page. */
    static ActivityController<MainScreenActivity> launch() {
        return Robolectric.buildActivity(MainScreenActivity.class).setup();
    }

    static MainScreenActivity start() {
        return launch().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the pager finish its move to another page. A device draws the scroll frame by frame and
     * then drops the pages beside it; Robolectric draws no frames, so the scroll is run out here.
     */
    static void settle(MainScreenActivity activity) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getPager().computeScroll();
        activity.getPager().computeScroll();
        idle();
    }

    static void showPage(MainScreenActivity activity, int page) {
        activity.getPager().setCurrentItem(page);
        settle(activity);
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive on it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
