/*
 * Drives the app under Robolectric as a device would and keeps tests apart from one another. A
 * static initialiser points the app's API and internet-check settings at localhost, on a port
 * fixed once per JVM. freshServer and freshInstall reset the app's process-wide state and restart
 * the server on that port. launch and follow build activities, pump the main looper and chase
 * every activity the app starts until it goes quiet. The other helpers tap dialog buttons and read
 * the visible texts of screens, dialogs and views.
 */
package com.selvelor.esoftlink.android.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvelor.esoftlink.android.ESoftLinkApplicationBase;
import com.selvelor.esoftlink.android.data.UserWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.HttpClientBuilderFactory;
import com.selvelor.esoftlink.android.data.repository.EslPeriodicCallRepository;
import com.selvelor.esoftlink.android.data.utils.OkHttpClientAuthenticationInterceptor;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.installation.InstallationViewModel;
import com.selvelor.esoftlink.stubs.ntp.NtpServerStandIn;
import com.selvelor.esoftlink.stubs.rest.RestServerStandIn;

import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.Interceptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as the host does: starts activities the way the app asks for them, lets the main looper
 * and the background tasks run, and follows the screens the app opens. The REST stand-in listens on one
 * port for the whole JVM (ConfigApi reads it once), with fresh state for each test.
 */
public final class AppFlow {

    /**
     * Fixed before the static block below runs, since static initialisers run in text order, and
     * that block then publishes it.
     */
    private static final int PORT = freePort();
    /**
     * The current test's server, stopped and replaced by every freshServer call.
     */
    private static RestServerStandIn server;
    private static NtpServerStandIn ntp;

    static {
        System.setProperty("esoftlink.api.scheme", "http");
        System.setProperty("esoftlink.api.host", "localhost");
        System.setProperty("esoftlink.api.port", String.valueOf(PORT));
        // the internet-reachability check asks this machine
        System.setProperty("esoftlink.internet.host", "localhost");
    }

    private AppFlow() {
    }

    /** The time server the app asks (ConfigApi reads the setting once): one for the JVM, started on first use. */
    public static synchronized NtpServerStandIn ntp() {
        if (ntp == null) {
            try {
                // Port 0 asks the system for a free port; the port actually chosen is read back
                // from the server and published below.
                ntp = NtpServerStandIn.start(0);
            } catch (SocketException e) {
                throw new IllegalStateException(e);
            }
            // Set only after a successful start and only once, so the app must first read these
            // properties after ntp() has been called.
            System.setProperty("esoftlink.ntp.host", "localhost");
            System.setProperty("esoftlink.ntp.port", String.valueOf(ntp.port()));
        }
        return ntp;
    }

    /**
     * A stand-in with the seed's state, on the port the app is pointed at, and the app's memory as in a
     * new process. Each test class also runs in a JVM of its own (surefire reuseForks=false).
     */
    public static synchronized RestServerStandIn freshServer() throws IOException {
        // The app's leftover state is cleared before the server restarts, so no thread from an
        // earlier test calls the new server with an old session.
        freshProcess();
        // a phone in France, where the stand-in's meters are (its seed's time zone)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Paris"));
        // The previous server holds PORT and must release it before a new one binds there.
        if (server != null) {
            server.stop();
        }
        server = RestServerStandIn.start(PORT);
        return server;
    }

    /**
     * A fresh install: the stand-in's seed state, no stored preferences (the sandbox keeps them from the
     * class's previous test) and no pairing state in the process-wide InstallationViewModel.
     */
    public static RestServerStandIn freshInstall() throws IOException, IllegalAccessException {
        RestServerStandIn fresh = freshServer();
        Context app = RuntimeEnvironment.getApplication();
        // listFiles gives null while no shared_prefs folder exists yet, which is treated as no
        // files.
        File[] stored = new File(app.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : stored == null ? new File[0] : stored) {
            // The file name without .xml is the preferences name; commit writes synchronously, so
            // the clearing is complete before the app reads them again.
            app.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Every instance field of the singleton goes back to a default: false for booleans and
        // null for everything else. Enum constants and statics are skipped, so INSTANCE itself
        // stays in place.
        for (Field field : InstallationViewModel.class.getDeclaredFields()) {
            if (!field.isEnumConstant() && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(InstallationViewModel.INSTANCE, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        return fresh;
    }

    /**
     * A new process's memory: Robolectric gives each test fresh stored preferences, but an earlier
     * test's periodic calls (EslPeriodicCallRepository, the app's HandlerThreads) keep running, the app
     * keeps the first Application and HTTP client it made, and its in-memory
     * preference caches (statics of PreferencesUtils) would still hold that test's session.
     */
    private static void freshProcess() {
        try {
            // the app's own background loopers (ConsumptionService's refresh...) would go on calling
            // the server, and re-login, with the earlier test's session
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().matches("(Connection|Consumption|WaitEligibility)UpdateThread|ResetCheckerThread")) {
                    ((HandlerThread) thread).quit();
                    // quit drops the looper's pending messages, and join waits up to five seconds;
                    // if the thread has not ended by then, the loop moves on anyway.
                    thread.join(5_000);
                }
            }
            // field() reads private members by name, so renaming any of them in the app makes this
            // method throw IllegalStateException wrapping NoSuchFieldException.
            Object periodic = field(EslPeriodicCallRepository.class, "instance").get(null);
            if (periodic != null) {
                ExecutorService executor =
                        (ExecutorService) field(EslPeriodicCallRepository.class, "scheduleExecutor").get(periodic);
                if (executor != null) {
                    // shutdownNow interrupts running tasks and drops queued ones; instance is
                    // cleared only afterwards, so the stopped repository is no longer reachable
                    // through that field.
                    executor.shutdownNow();
                    executor.awaitTermination(5, TimeUnit.SECONDS);
                }
                field(EslPeriodicCallRepository.class, "instance").set(null, null);
            }
            // Nulling these statics drops the earlier test's cached PreferencesUtils instance,
            // subscription and eligibility result.
            for (String name : new String[] {"instance", "cacheSubscription", "cacheEligibilityResult"}) {
                field(PreferencesUtils.class, name).set(null, null);
            }
            // the application the app's statics hold (the first one only) and the one HTTP client's
            // re-sign-in: a new process has the new application
            field(ESoftLinkApplicationBase.class, "singleton").set(null, RuntimeEnvironment.getApplication());
            // The HTTP client itself is kept; its authentication interceptor is pointed at the
            // current application and its retry counter is reset to 0, so refusals from an earlier
            // test do not count against this one.
            for (Interceptor interceptor : HttpClientBuilderFactory.INSTANCE.getClient().interceptors()) {
                if (interceptor instanceof OkHttpClientAuthenticationInterceptor) {
                    field(OkHttpClientAuthenticationInterceptor.class, "context").set(interceptor, RuntimeEnvironment.getApplication());
                    field(OkHttpClientAuthenticationInterceptor.class, "nbRetryRefreshToken").set(interceptor, 0);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        UserWebServiceClientAdapter.reset();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A port given in esoftlink.api.port is used as is; otherwise a socket bound to port 0 gets a
     * free port from the system and is closed before returning, leaving the port for the server to
     * bind.
     */
    private static int freePort() {
        String given = System.getProperty("esoftlink.api.port");
        if (given != null) {
            return Integer.parseInt(given);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches an activity and follows the screens it opens until the app settles. */
    public static Activity launch(Class<? extends Activity> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible in that order, so the first
        // screen is resumed before follow looks at what it started.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        return follow(controller.get());
    }

    /** Lets the app run (main looper and background work) and follows every screen it starts. */
    public static Activity follow(Activity current) {
        // Follows for at most 20 seconds in all, and stops earlier once 3 seconds pass without a
        // new activity.
        long end = System.currentTimeMillis() + 20_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The first call runs what is due now; the second advances the looper clock by one
            // second, so delayed posts such as timers and retries also run on each pass.
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // Starts made from the application context are recorded on the application's shadow
            // and starts made from the screen on its own shadow, so both are polled; each
            // getNextStartedActivity consumes the intent it returns.
            Intent next = Shadows.shadowOf(current.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(current).getNextStartedActivity();
            }
            // An intent without a component cannot be turned into an activity class, so it is
            // consumed and ignored.
            if (next != null && next.getComponent() != null) {
                if (current.isResumed()) {
                    // as Android does, the screen that the new one covers is paused
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
                }
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type =
                            (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    // The new screen is built from the started intent itself, so its extras reach
                    // it; the quiet period then restarts and the loop goes round again without
                    // sleeping.
                    current = Robolectric.buildActivity(type, next).setup().get();
                    quietSince = System.currentTimeMillis();
                    continue;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Example: a screen that starts nothing is returned after about 3 seconds; one that
            // opens another screen 2.5 seconds in keeps the loop going until 3 seconds after that.
            if (System.currentTimeMillis() - quietSince > 3_000) {
                break;
            }
            try {
                // The short real-time sleep lets background threads post their results to the main
                // looper before the next pass.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the screen reached so far is returned.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current;
    }

    /** Taps a button of the dialog shown last (platform or AppCompat AlertDialog). */
    public static void tapDialogButton(int which) {
        // which is a DialogInterface.BUTTON_* constant; a null latest dialog, or one that is not
        // an AlertDialog, makes the call below throw.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // AppCompat's AlertDialog does not extend the platform AlertDialog, so each kind needs its
        // own cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    /** The texts of the dialog shown last, or of nothing when none is showing. */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        // A dismissed dialog remains the latest one, so isShowing keeps its texts out of the
        // result.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts a user sees in one view and its children. */
    public static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so the walk stops there, and its
        // visible children are never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews as well; the hint is used only when the text is
        // empty, matching what the screen shows.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add(hint.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in index order, which gives the list its layout
            // order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
