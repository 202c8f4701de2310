/*
 * Base class for Robolectric tests that talk to a real local stub server. Before each test it
 * starts a Python process on a free port and points Constants.BASE_URL at it, and after each test
 * it stops that process. The static helpers drive the app through its own views. They then let the
 * paused main looper run, so fragment commits and HTTP callbacks posted to it take effect before a
 * test reads the screen.
 */
package com.belvidex.gaiasportcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;

import com.belvidex.gaiasportcenter.library.Constants;
import com.belvidex.gaiasportcenter.login.VirtualGymMainLoginActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.Receiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts stubs/server.py on a free port for each test and drives the app as a member would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected Process server;

    @Before
    public void startServer() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket closes before the script starts, so
        // the script can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port)).redirectErrorStream(true).start();
        // Reading the first line blocks until the script reports that it is listening. Because
        // error output is merged into the same stream, a start-up failure shows here as a
        // mismatch.
        assertEquals("listening on " + port, new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        // BASE_URL is static, so every request built from it after this line goes to this test's
        // server.
        Constants.BASE_URL = "http://localhost:" + port + "/";
    }

    @After
    public void stopServer() throws Exception {
        // A test may stop the server early. Calling destroy and waitFor again on an ended process
        // returns at once.
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until condition holds, failing after 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor advances the paused main looper's clock and runs whatever is due, which lets
            // the HTTP client's posted callbacks run. The real sleep below gives the network
            // threads time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is measured in wall time and checked after the condition, so a
            // condition met on the last pass still succeeds.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher with both fields filled and its button pressed. */
    protected static VirtualGymMainLoginActivity login(String numSocio, String password) {
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Signs member 1001 in through the launcher and starts the main screen that it opens. */
    protected static MainActivity signIn() {
        VirtualGymMainLoginActivity login = login("1001", "gaia2026");
        // A successful login finishes the launcher, so isFinishing means the reply was handled.
        // The next started intent then targets MainActivity.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Opens a screen from the main screen's menu. */
    protected static Fragment openFromMenu(MainActivity mainActivity, int menuItemId) {
        ((Toolbar) mainActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItemId, 0);
        return shown(mainActivity);
    }

    protected static Fragment shown(MainActivity mainActivity) {
        // Fragment transactions are committed asynchronously, so the looper is idled before the
        // content frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The CustomDialog showing with that title or message, or null. */
    protected static Dialog dialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View root = dialog.getWindow().getDecorView();
            // Only dialogs still showing and built from the CustomDialog layout count, so a
            // dismissed dialog makes this return null.
            if (dialog.isShowing() && root.findViewById(R.id.textViewDialogTitle) != null
                    && (text(root, R.id.textViewDialogTitle).equals(text) || text(root, R.id.textViewDialogMessage).equals(text))) {
                return dialog;
            }
        }
        return null;
    }

    /** Presses the dialog's button with that label. */
    protected static void press(Dialog dialog, String label) {
        ViewGroup buttons = dialog.findViewById(R.id.linearLayoutDialogButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen that opens the one under test and takes back what it hands on. */
    public static class ReceiverFragment extends Fragment implements Receiver {
        /**
         * Stays null until a screen closed above it hands on data.
         */
        public String data;

        @Override
        public void receiveData(String data) {
            this.data = data;
        }
    }
}
