/*
 * Tests the shopping-list screen against the stub server. Before each test, a ReceiverFragment
 * titled as the meal plan is opened first. Opening the list with clearBackStack false then puts
 * the list above a screen that records what the list hands back when it closes. Ticks are read
 * through fresh adapter views, and persistence is checked by reopening the list, which reloads it
 * from the server.
 */
package com.belvidex.gaiasportcenter.foodplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.TestSupport;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;

public class VirtualGymShoppingListTest extends TestSupport {

    private MainActivity mainActivity;
    private ReceiverFragment mealPlan;
    private ListView list;

    @Before
    public void signInAndOpenTheMealPlan() {
        mainActivity = signIn();
        mealPlan = new ReceiverFragment();
        // Not clearing the back stack keeps this screen below the list, so closing the list
        // delivers its data here.
        mainActivity.changeFragment("Plano alimentar", false, mealPlan);
    }

    /** Opens the shopping list over the meal plan, as it does, and waits for its items. */
    private View openList() {
        mainActivity.changeFragment("Lista de compras", false, new VirtualGymShoppingList());
        View screen = shown(mainActivity).getView();
        list = screen.findViewById(R.id.shoppingListView);
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String ticked() {
        StringBuilder ticked = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds one character per item, x for ticked and - for not. For example, "x--x--"
            // means items 0 and 3 are ticked.
            ticked.append(((CheckBox) row(i).findViewById(R.id.checkBoxComprado)).isChecked() ? "x" : "-");
        }
        return ticked.toString();
    }

    /** The toolbar's back arrow. */
    private void back() {
        ViewGroup toolbar = mainActivity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation icon set by changeFragment appears as an ImageButton child of the
            // toolbar. Clicking it runs the current go-back listener.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
    }

    @Test
    public void theMenuLoadsTheEvaluationAndTheItemsOfTheLatestPlan() {
        // The menu path clears the back stack, so no ReceiverFragment lies below the list here.
        View screen = openFromMenu(mainActivity, R.id.menu_shopping_list).getView();
        list = screen.findViewById(R.id.shoppingListView);
        waitFor(() -> list.getAdapter() != null);
        // The evaluation shown is dated seven days before today, matching the stub's data.
        assertEquals(LocalDate.now().minusDays(7).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(screen, R.id.textViewEvaluationDate));
        assertEquals("Dra. Ana Ribeiro", text(screen, R.id.textViewEvaluator));
        assertEquals("Nutricionista", text(screen, R.id.cargoPlanoAlimentar));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Aveia", text(row(0), R.id.textViewNomeAlimento));
        assertEquals("500 g", text(row(0), R.id.textViewQuantidade));
        assertEquals("Supermercado", text(row(0), R.id.textViewLocal));
    }

    @Test
    public void ticksAreKeptByTheServerAndBackHandsTheBoughtShareOn() throws Exception {
        openList();
        back();
        // Closing with no ticks changed leaves data null, so the list hands on nothing in that
        // case.
        assertNull("nothing changed, nothing handed on", mealPlan.data);

        openList();
        row(0).performClick();
        row(3).performClick();
        row(5).performClick();
        // Clicking row 5 twice unticks it again, leaving rows 0 and 3 ticked. That is 2 of 6
        // items, which the list reports as perc "33".
        row(5).performClick();
        // Waits in real time for the tick requests to reach the stub before the list is closed and
        // reloaded.
        Thread.sleep(1000);
        back();
        assertEquals("{\"comprados\":2,\"total\":6,\"perc\":\"33\"}", mealPlan.data);

        openList();
        assertEquals("x--x--", ticked());
    }

    @Test
    public void clearingAsksFirstThenUnticksEveryItemOnTheServer() throws Exception {
        View screen = openList();
        row(1).performClick();
        row(2).performClick();
        String title = mainActivity.getString(R.string.limpar_lista_compras_title);

        screen.findViewById(R.id.imageViewClear).performClick();
        // "Não" closes the confirmation and leaves the ticks as they were.
        press(dialog(title), "Não");
        assertNull(dialog(title));
        assertEquals("-xx---", ticked());

        screen.findViewById(R.id.imageViewClear).performClick();
        press(dialog(title), "Sim");
        assertNull(dialog(title));
        // After "Sim", every row shows unticked at once, and reopening the list below confirms
        // that the server holds the same state.
        assertEquals("------", ticked());
        Thread.sleep(1000);
        back();
        assertEquals("{\"comprados\":0,\"total\":6,\"perc\":\"0\"}", mealPlan.data);
        openList();
        assertEquals("------", ticked());
    }

    @Test
    public void withTheServerStoppedTheListSaysThereIsNoCommunicationAndClearingDoesNotCrash() throws Exception {
        // Stopping the server early makes the list's load fail. The @After call then stops a
        // process that has already ended.
        stopServer();
        mainActivity.changeFragment("Lista de compras", false, new VirtualGymShoppingList());
        waitFor(() -> dialog(mainActivity.getString(R.string.no_comunication_message)) != null);

        String title = mainActivity.getString(R.string.limpar_lista_compras_title);
        shown(mainActivity).getView().findViewById(R.id.imageViewClear).performClick();
        // Confirming a clear with no server running must still dismiss the dialog without an
        // exception.
        press(dialog(title), "Sim");
        assertNull(dialog(title));
    }
}
