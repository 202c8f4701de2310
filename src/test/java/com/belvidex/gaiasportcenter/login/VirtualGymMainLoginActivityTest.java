/*
 * Robolectric tests of the login activity. A successful sign-in stores the member number and an
 * access token in the "com.virtualgym" preferences and reaches MainActivity, whose drawer menu
 * opens each screen. A relaunch after that finishes at once and forwards to MainActivity. An empty
 * field or a refused password shows a dialog and stores nothing.
 */
package com.belvidex.gaiasportcenter.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.TestSupport;
import com.belvidex.gaiasportcenter.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.gaiasportcenter.foodplan.VirtualGymShoppingList;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;
import com.belvidex.gaiasportcenter.trainningplan.VirtualGymAddExerciseFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VirtualGymMainLoginActivityTest extends TestSupport {

    /**
     * Returns the application's preferences under the same name and mode each time, so assertions
     * see what the activity wrote.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
    }

    @Test
    public void signInStoresTheMemberAndOpensTheMainScreenWhoseMenuOpensEachScreen() {
        MainActivity mainActivity = signIn();
        assertEquals("1001", prefs().getString("numSocio", null));
        // Only presence is checked for the token, since its value is not fixed.
        assertNotNull(prefs().getString("accessToken", null));

        // The menu result's class shows which screen opened.
        assertTrue(openFromMenu(mainActivity, R.id.menu_periods) instanceof VirtualGymPTInfoActivity);
        assertTrue(openFromMenu(mainActivity, R.id.menu_shopping_list) instanceof VirtualGymShoppingList);
        assertTrue(openFromMenu(mainActivity, R.id.menu_add_exercise) instanceof VirtualGymAddExerciseFragment);
        // the menu closes what was open before: back leaves the main screen empty
        mainActivity.onBackPressed();
        assertNull(shown(mainActivity));

        // a member already signed in goes straight to the main screen
        VirtualGymMainLoginActivity again = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        // setup() runs the relaunch through resume; with the stored values it finishes itself and
        // starts MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsADialogAndStoresNothing() {
        // The empty password is caught before any request, so the dialog is there at once; the
        // wrong password needs waitFor because the refusal comes later.
        VirtualGymMainLoginActivity empty = login("1001", "");
        assertNotNull(dialog(empty.getString(R.string.login_empty_fields)));

        VirtualGymMainLoginActivity login = login("1001", "wrong");
        waitFor(() -> dialog(login.getString(R.string.login_refused)) != null);
        assertFalse(login.isFinishing());
        // contains() is used, so any stored value, even an empty one, fails the test.
        assertFalse(prefs().contains("numSocio"));
        assertFalse(prefs().contains("accessToken"));
    }
}
