/*
 * Tests the periods screen against the stub server's data, whose dates sit at fixed offsets from
 * today. Each test signs in, opens the screen from the menu (which clears the back stack) and
 * waits for the first adapter. Rows are read by asking the adapter for fresh views, header first,
 * and filters are changed through the screen's own widgets. The tests cover the per-type header
 * count, filtering by state and by date, the sessions opened from the header and from a row, and
 * the info and participant dialogs.
 */
package com.belvidex.gaiasportcenter.extraservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.TestSupport;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class VirtualGymPTInfoActivityTest extends TestSupport {

    private MainActivity mainActivity;
    private View screen;
    private ListView listViewPeriods;

    @Before
    public void openPeriods() {
        mainActivity = signIn();
        screen = openFromMenu(mainActivity, R.id.menu_periods).getView();
        listViewPeriods = screen.findViewById(R.id.listViewPeriods);
        waitFor(() -> listViewPeriods.getAdapter() != null);
    }

    private static String day(int offset) {
        // Formats the date offset days from today as the screen shows it. For example, day(-30) is
        // thirty days ago in dd-MM-yyyy form.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row bound to the current data, so no
        // layout pass is needed.
        return listViewPeriods.getAdapter().getView(position, null, listViewPeriods);
    }

    /** The state of each period row, after the header's label and count. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Row 0 is the header: its label and its count joined by a space, as in "Sessões soltas
        // 3".
        rows.add(text(row(0), R.id.textViewStateHeader) + " " + text(row(0), R.id.textViewVagasHeader));
        for (int i = 1; i < listViewPeriods.getAdapter().getCount(); i++) {
            rows.add(text(row(i), R.id.textViewState));
        }
        return rows;
    }

    private void chooseType(int index) {
        ListAdapter before = listViewPeriods.getAdapter();
        ((Spinner) screen.findViewById(R.id.spinnerReservationTypes)).setSelection(index);
        // This waits for a different adapter object, so it relies on the screen setting a new
        // adapter for the chosen type. If the adapter stays the same, the wait times out.
        waitFor(() -> listViewPeriods.getAdapter() != before);
    }

    private List<String> sessionsShown() {
        // The sessions screen is on top once the header or row click has opened it.
        ListView sessions = shown(mainActivity).getView().findViewById(R.id.listViewSessions);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
            dates.add((String) sessions.getAdapter().getItem(i));
        }
        return dates;
    }

    @Test
    public void showsEachPeriodOfTheChosenTypeUnderItsHeaderAndFillsTheStoresOnce() {
        assertEquals(Arrays.asList("Sessões soltas 3", "Ativo", "Inativo", "Expirado", "Futuro"), rows());
        View active = row(1);
        assertEquals(day(-30), text(active, R.id.textViewPeriodDates));
        assertEquals(day(60), text(active, R.id.textViewPeriodDatesEnd));
        // Counts in a period row are padded to two digits.
        assertEquals("03", text(active, R.id.textViewVagas));
        assertEquals("04", text(active, R.id.textViewVagasTotal));
        assertEquals("3", text(row(4), R.id.textViewNumberOfPeople));

        // a bookable type counts its unpaid sessions; one that can't be booked, all of them
        chooseType(1);
        assertEquals(Arrays.asList("Sessões soltas 2", "Ativo"), rows());
        chooseType(2);
        assertEquals(Arrays.asList("Sessões reservadas 2", "Ativo"), rows());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.imageViewInfo).getVisibility());
        assertEquals("1", text(row(1), R.id.textViewVagasTotal));

        // opening the screen again refills the stores instead of adding to them
        screen = openFromMenu(mainActivity, R.id.menu_periods).getView();
        waitFor(() -> screen.<ListView>findViewById(R.id.listViewPeriods).getAdapter() != null);
        // Each size matches a single load, so reopening must have replaced the stores' contents
        // rather than adding to them. getPayments returns null, not an empty list, for a key it
        // does not hold.
        assertEquals(3, ListLooseReservations.getSingletonInstance().getLooseReservations().size());
        assertEquals(3, ListLooseReservations.getSingletonInstance().getOtherReservations(2).size());
        assertEquals(4, ListPayments.getSingletonInstance().getPayments(11).size());
        assertNull(ListPayments.getSingletonInstance().getPayments(99));
    }

    @Test
    public void filtersByStateAndByADateRangeThatTheHeaderFollows() {
        CheckBox checkBoxActive = screen.findViewById(R.id.checkBoxActive);
        CheckBox checkBoxInactive = screen.findViewById(R.id.checkBoxInactive);
        checkBoxInactive.setChecked(false);
        // Unchecking a state removes its rows but not the header, whose count stays at 3.
        assertEquals(Arrays.asList("Sessões soltas 3", "Ativo", "Expirado", "Futuro"), rows());
        checkBoxActive.setChecked(false);
        assertEquals(Arrays.asList("Sessões soltas 3"), rows());
        checkBoxInactive.setChecked(true);
        assertEquals(Arrays.asList("Sessões soltas 3", "Inativo"), rows());
        checkBoxActive.setChecked(true);

        // a period stays when it starts or ends in the range, its ends included
        ((EditText) screen.findViewById(R.id.editTextDataInicial)).setText(day(-30));
        // With only a start date set, all four periods and the header remain.
        assertEquals(5, rows().size());
        ((EditText) screen.findViewById(R.id.editTextDataFinal)).setText(day(-20));
        assertEquals(Arrays.asList("Sessões soltas 0", "Ativo", "Inativo"), rows());
        ((EditText) screen.findViewById(R.id.editTextDataInicial)).setText(day(-100));
        assertEquals(Arrays.asList("Sessões soltas 1", "Ativo", "Inativo", "Expirado"), rows());
        ((EditText) screen.findViewById(R.id.editTextDataInicial)).setText("");
        // An empty start date turns the range off even though the end date is still set, so every
        // row and the full count of 3 come back.
        assertEquals(Arrays.asList("Sessões soltas 3", "Ativo", "Inativo", "Expirado", "Futuro"), rows());
    }

    @Test
    public void theHeaderOpensItsSessionsAndARowItsPayments() {
        ((EditText) screen.findViewById(R.id.editTextDataInicial)).setText(day(-60));
        ((EditText) screen.findViewById(R.id.editTextDataFinal)).setText(day(-1));
        row(0).findViewById(R.id.linearLayoutLooseReservations).performClick();
        assertEquals(Arrays.asList(day(-50), day(-5)), sessionsShown());
        // Back runs the current go-back listener, which closes the sessions screen and shows the
        // periods again.
        mainActivity.onBackPressed();

        // Clicking the active period at position 1 opens its sessions, here a weekly series with
        // dates seven days apart.
        listViewPeriods.performItemClick(row(1), 1, 1);
        assertEquals(Arrays.asList(day(-25), day(-18), day(-11), day(-4)), sessionsShown());
        mainActivity.onBackPressed();

        chooseType(1);
        row(0).findViewById(R.id.linearLayoutLooseReservations).performClick();
        assertEquals(Arrays.asList(day(-3), day(-2)), sessionsShown());
    }

    @Test
    public void theInfoButtonAndTheParticipantsShowTheirDialogs() {
        row(0).findViewById(R.id.imageViewInfo).performClick();
        // Pressing the button dismisses the dialog, so the same lookup then finds nothing.
        press(dialog(mainActivity.getString(R.string.loose_sessions_explanation)), "Compreendi");
        assertNull(dialog(mainActivity.getString(R.string.loose_sessions_explanation)));

        row(2).findViewById(R.id.viewParticipantes).performClick();
        // Row 2, the inactive period, is shared by two participants, so the plural message carries
        // that number. Row 1 uses the single-participant string instead.
        assertNotNull(dialog("Este período é partilhado por 2 participantes."));
        row(1).findViewById(R.id.viewParticipantes).performClick();
        assertTrue(dialog(mainActivity.getString(R.string.numero_participantes_single)).isShowing());
    }
}
