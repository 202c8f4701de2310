/*
 * Robolectric tests of the add-exercise screen, opened from a signed-in main screen over a
 * ReceiverFragment that shows as the training plan and receives the screen's result in its data
 * field. Helpers open the screen and wait for its adapter, bind rows straight through the adapter,
 * tick options on the filters screen and selected rows for the parameters screen, and read the
 * filtered list. The tests cover loading, search, filters, the expanded image, stars kept across
 * reloads, per-group parameters and the JSON handed back.
 */
package com.belvidex.gaiasportcenter.trainningplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.TestSupport;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VirtualGymAddExerciseFragmentTest extends TestSupport {

    private MainActivity mainActivity;
    private ReceiverFragment trainingPlan;
    private VirtualGymAddExerciseFragment screen;

    /**
     * Every test starts signed in with the training plan shown, so screens open over it and apply
     * has somewhere to hand data.
     */
    @Before
    public void signInAndOpenTheTrainingPlan() {
        mainActivity = signIn();
        trainingPlan = new ReceiverFragment();
        mainActivity.changeFragment("Plano de treino", false, trainingPlan);
    }

    /** Opens the add-exercise screen over the training plan, as it does, and waits for the list. */
    private void open() {
        mainActivity.changeFragment("Adicionar exercícios", false, new VirtualGymAddExerciseFragment());
        screen = (VirtualGymAddExerciseFragment) shown(mainActivity);
        // The adapter exists only once the list has loaded, so after this wait itemsFiltered can
        // be read.
        waitFor(() -> screen.adapter != null);
    }

    /** The list's row at position, bound as the list binds it. */
    private View row(int position) {
        RecyclerView recyclerView = screen.getView().findViewById(R.id.recyclerView);
        // Each call makes a new holder of view type 0 and binds it, so a row can be clicked even
        // if the RecyclerView has not laid it out.
        RecyclerView.ViewHolder holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        recyclerView.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // itemsFiltered holds what search and filters leave, in display order.
        for (VirtualGymAddExerciseFragment.Exercise exercise : screen.itemsFiltered) {
            names.add(exercise.nome);
        }
        return names;
    }

    /** Ticks the options given, and unticks the others, on the filters screen, then applies. */
    private void applyFilters(String... options) {
        screen.getView().findViewById(R.id.imageViewFilter).performClick();
        ViewGroup filters = shown(mainActivity).getView().findViewById(R.id.linearLayoutFilters);
        for (int i = 0; i < filters.getChildCount(); i++) {
            // Non-CheckBox children are skipped; an option ends ticked only when its label is an
            // argument, so no arguments clears every filter.
            if (filters.getChildAt(i) instanceof CheckBox) {
                CheckBox option = (CheckBox) filters.getChildAt(i);
                option.setChecked(Arrays.asList(options).contains(option.getText().toString()));
            }
        }
        shown(mainActivity).getView().findViewById(R.id.buttonApplyFilters).performClick();
        // Applying must return to the same screen instance, so its state carries over.
        assertSame(screen, shown(mainActivity));
    }

    /** Ticks the rows given and edits the parameters of their plan groups. */
    private View editParams(int... rows) {
        for (int position : rows) {
            row(position).performClick();
        }
        screen.getView().findViewById(R.id.imageViewEditParams).performClick();
        return shown(mainActivity).getView();
    }

    @Test
    public void loadsTheFourKindsThenSearchesFiltersAndOpensAnImage() {
        openFromMenu(mainActivity, R.id.menu_add_exercise);
        screen = (VirtualGymAddExerciseFragment) shown(mainActivity);
        waitFor(() -> screen.adapter != null);
        // 14 rows in all; position 3 is typePlan 2 and position 10 typePlan 4, as the apply test
        // shows.
        assertEquals(14, screen.adapter.getItemCount());
        assertEquals(Arrays.asList("Burpees", "Passadeira", "Supino Plano com Barra", "Alongamento de Peito"),
                Arrays.asList(names().get(0), names().get(3), names().get(6), names().get(10)));

        EditText search = screen.getView().findViewById(R.id.editTextSearch);
        // Word order and case do not matter: "barra supino" still finds "Supino Plano com Barra",
        // while "supino remo" finds nothing, so every word must match.
        search.setText("barra supino");
        assertEquals(Arrays.asList("Supino Plano com Barra"), names());
        search.setText("supino remo");
        assertEquals(0, screen.adapter.getItemCount());
        search.setText("");

        View indicator = screen.getView().findViewById(R.id.imageViewFilterAtive);
        // Only the row at position 6 starts starred, so Favoritos leaves that one.
        applyFilters("Favoritos");
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(Arrays.asList("Supino Plano com Barra"), names());
        applyFilters("Peito");
        // Cardio rows such as Passadeira also pass Peito, and the kept rows stay in full-list
        // order.
        assertEquals(Arrays.asList("Flexões de Braços", "Passadeira", "Bicicleta", "Elíptica", "Supino Plano com Barra", "Alongamento de Peito"), names());
        // No options unticks all, hiding the indicator and restoring all 14 rows.
        applyFilters();
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(14, screen.adapter.getItemCount());

        row(3).findViewById(R.id.imageViewExercise).performClick();
        Dialog expanded = ShadowDialog.getLatestDialog();
        assertTrue(expanded.isShowing());
        assertNotNull(((ImageView) expanded.findViewById(R.id.imageViewExpanded)).getDrawable());
    }

    @Test
    public void theStarIsKeptByTheServerAndShownAfterAReload() throws Exception {
        open();
        // The star on row 6 comes from loaded data, not from this test.
        assertTrue(screen.itemsFiltered.get(6).favorite);
        row(3).findViewById(R.id.imageViewFav).performClick();
        row(6).findViewById(R.id.imageViewFav).performClick();
        // The two star clicks are given time to reach the server before the reload reads them
        // back.
        Thread.sleep(1000);
        open();
        // Each click toggled its star: row 3 gained one, row 6 lost it.
        assertTrue(screen.itemsFiltered.get(3).favorite);
        assertFalse(screen.itemsFiltered.get(6).favorite);
    }

    @Test
    public void theParametersScreenEditsTheSelectedGroupsOnlyAndHandsThemBack() {
        open();
        // Rows 3 and 10 are cardio and stretching, so the parameters screen shows only those
        // groups and has no tf or musc fields.
        View params = editParams(3, 10);
        assertNull(params.findViewWithTag("tfSeries"));
        assertNull(params.findViewWithTag("muscCarga"));
        ((EditText) params.findViewWithTag("cardioTempo")).setText("20");
        ((EditText) params.findViewWithTag("alongSeries")).setText("3");
        // Saving returns to the same screen and copies the values into its cardioTempo and
        // alongSeries fields.
        params.findViewById(R.id.buttonSaveParams).performClick();
        assertSame(screen, shown(mainActivity));
        assertEquals("20", screen.cardioTempo);
        assertEquals("3", screen.alongSeries);

        screen.getView().findViewById(R.id.imageViewEditParams).performClick();
        // Reopening the parameters screen fills it from those saved fields.
        assertEquals("20", ((EditText) shown(mainActivity).getView().findViewWithTag("cardioTempo")).getText().toString());
    }

    @Test
    public void applyHandsTheSelectedExercisesWithTheirParametersBack() throws Exception {
        open();
        // Apply with no rows ticked leaves the screen shown and hands nothing back.
        screen.getView().findViewById(R.id.buttonApply).performClick();
        assertSame(screen, shown(mainActivity));

        View params = editParams(3, 10);
        ((EditText) params.findViewWithTag("cardioValocidade")).setText("8");
        ((EditText) params.findViewWithTag("alongTempo")).setText("30");
        params.findViewById(R.id.buttonSaveParams).performClick();
        screen.getView().findViewById(R.id.buttonApply).performClick();

        // The data is JSON with one object per ticked row in list order, each carrying typePlan,
        // nome and its group's parameters: velocidade 8 for Passadeira, tempo 30 for the stretch.
        JSONArray exercises = new JSONObject(trainingPlan.data).getJSONArray("exercises");
        assertEquals(2, exercises.length());
        assertEquals(2, exercises.getJSONObject(0).getInt("typePlan"));
        assertEquals("Passadeira", exercises.getJSONObject(0).getString("nome"));
        assertEquals("8", exercises.getJSONObject(0).getString("velocidade"));
        assertEquals(4, exercises.getJSONObject(1).getInt("typePlan"));
        assertEquals("Alongamento de Peito", exercises.getJSONObject(1).getString("nome"));
        assertEquals("30", exercises.getJSONObject(1).getString("tempo"));
    }
}
