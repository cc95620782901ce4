package net.sytavio.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import mobileapi.MobileApiServer;
import net.cnb.cardmanager.R;
import net.sytavio.bolt.services.ApiUrls;
import net.sytavio.bolt.services.SessionManager;
import net.sytavio.bolt.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens under Robolectric as a user would, against the stubs/ replacement. */
public final class AppDriver {
    private static MobileApiServer server;
    private static Object application;
    private static RequestQueue queue;
    private static AtomicInteger inFlight;
    private static ActivityController<? extends Activity> current;

    private AppDriver() {
    }

    /**
     * Starts each test as a fresh process (each test has its own application): the app's statics
     * are cleared, the last test's requests are cancelled so that no reply of theirs lands in this
     * test, and this application's requests are counted so that idleUntil can wait for them.
     */
    private static synchronized void fresh() {
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        application = RuntimeEnvironment.getApplication();
        SessionManager.resetInstance();
        AppConfig.loginPrefs = null;
        AppConfig.appPrefs = null;
        AppConfig.sessionPrefs = null;
        AtomicInteger count = new AtomicInteger();
        inFlight = count;
        queue = BOLTApplication.getInstance().getRequestQueue();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                count.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                count.decrementAndGet();
            }
        });
    }

    /** The mobile API replacement, started afresh from its seed data for each test, with ApiUrls pointed at it. */
    public static synchronized MobileApiServer server() {
        fresh();
        if (server == null) {
            server = MobileApiServer.start();
        }
        ApiUrls.wsdlUrl = server.wsdlUrl();
        ApiUrls.imageBaseUrl = server.imageBaseUrl();
        return server;
    }

    /** Starts an activity; the one started before it is paused, as on a device. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        fresh();
        if (current != null && current.get().getApplication() == RuntimeEnvironment.getApplication()
                && !current.get().isFinishing()) {
            current.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller;
        return controller.get();
    }

    /** Rebuilds the current activity from its saved state, as turning the device does. */
    public static void recreate() {
        current.recreate();
    }

    /**
     * Runs the main looper until no request of the app is awaiting its reply and the condition
     * holds (10 s at most), advancing its clock with real time so that delayed tasks run too. A
     * user acts on a settled screen: while a reply is due, a progress dialog covers it.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        fresh();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (inFlight.get() == 0 && condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity and returns its intent. */
    public static Intent awaitStarted() {
        Intent[] found = new Intent[1];
        idleUntil(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    /** Opens the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Opens Login, types a username and password and taps Sign In. */
    public static Login typeSignIn(String user, String password) {
        server();
        Login login = launch(Login.class, new Intent().putExtra("appLaunch", true));
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Signs in through Login and returns the screen it requests. */
    public static Intent signInIntent(String user, String password) {
        typeSignIn(user, password);
        return awaitStarted();
    }

    /** Signs in through Login and opens the screen the app goes to (the main menu). */
    public static Activity signIn(String user, String password) throws ClassNotFoundException {
        return open(signInIntent(user, password));
    }

    /** Swipes a finger up over a view. */
    public static void swipeUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {400, 300, 200, 100};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 50, ys[i], 0));
        }
    }

    /** The view tree under a view, one line per view with its id and text. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // Ids made at run time have no resource name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** The view tree of the dialog shown last, or "" when none shows. */
    public static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : dump(dialog.getWindow().getDecorView());
    }

    /** The text shown anywhere in an activity's window. */
    public static String screenText(Activity activity) {
        return dump(activity.getWindow().getDecorView());
    }

    /** Waits until the app starts an activity of this class and returns its intent. */
    public static Intent expect(Class<?> type) {
        Intent intent = awaitStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the app starts an activity of this class and opens it. */
    public static Activity next(Class<?> type) throws ClassNotFoundException {
        return open(expect(type));
    }

    /** Signs alice in and waits until the menu shows her cards. */
    public static NavigationMenu signInToCards() throws ClassNotFoundException {
        NavigationMenu menu = (NavigationMenu) signIn("alice", "Passw0rd1");
        assertTrue(idleUntil(() -> shown(menu) instanceof CardAccountsFragment));
        return menu;
    }

    /** The screen (fragment) the menu's content_frame shows once no request awaits its reply. */
    public static Fragment shown(NavigationMenu menu) {
        idleUntil(() -> true);
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until content_frame shows a screen of this type and returns its view. */
    public static View await(NavigationMenu menu, Class<? extends Fragment> type) {
        assertTrue(idleUntil(() -> type.isInstance(shown(menu)) && shown(menu).getView() != null));
        return shown(menu).getView();
    }

    /** Taps a drawer item and returns the screen of this type it shows. */
    public static View open(NavigationMenu menu, int item, Class<? extends Fragment> type) {
        menu.navigationView.getMenu().performIdentifierAction(item, 0);
        return await(menu, type);
    }

    /** Chooses the spinner entry with this text, once it is there. */
    public static void pick(View screen, int spinner, String label) {
        Spinner s = screen.findViewById(spinner);
        assertTrue(label, idleUntil(() -> position(s, label) >= 0));
        s.setSelection(position(s, label));
        idleUntil(() -> true);
    }

    /** The position of the spinner entry with this text, or -1. */
    public static int position(Spinner s, String label) {
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
            if (label.equals(s.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Types text into a field of a screen's view. */
    public static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The text a view of a screen's view shows. */
    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until a dialog shows this text. */
    public static void awaitDialog(String text) {
        assertTrue(text, idleUntil(() -> dialogText().contains(text)));
    }

    /** Taps a button of the dialog shown last. */
    public static void tapDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Waits for a dialog showing this text and taps its button. */
    public static void dialog(String text, int button) {
        assertTrue(dialogText(), idleUntil(() -> dialogText().contains(text)));
        tapDialog(button);
    }

    /** Steps on the screens (fragments) an activity shows in one frame, for tests that follow them. */
    public abstract static class FragmentScreens {
        /** The activity whose screens the steps act on. */
        protected FragmentActivity activity;
        /** The id of the frame the screens show in. */
        protected int frame = R.id.content_frame;

        /** The screen the frame shows. */
        protected Fragment screen() {
            return activity.getSupportFragmentManager().findFragmentById(frame);
        }

        /** Waits until the frame shows a screen of this type with its view. */
        protected void await(Class<?> type) {
            assertTrue(type.getSimpleName(), idleUntil(() -> type.isInstance(screen()) && screen().getView() != null));
        }

        /** The view with this id on the screen shown. */
        protected View view(int id) {
            return screen().getView().findViewById(id);
        }

        /** Taps a view of the screen shown and runs the main looper for 100 ms. */
        protected void click(int id) {
            view(id).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        /** Types text into a field of the screen shown. */
        protected void type(int id, String text) {
            AppDriver.type(screen().getView(), id, text);
        }

        /** Signs in through Login and waits until the menu shows the cards screen. */
        protected void signIn(String user, String password) throws ClassNotFoundException {
            activity = (FragmentActivity) AppDriver.signIn(user, password);
            await(CardAccountsFragment.class);
        }
    }
}
