/*
 * Lists session dates from one of three sources, chosen by the arguments, all read from the static
 * stores that the PT info screen filled. Loose sessions come from ListLooseReservations and can be
 * narrowed by a date range. A type's other sessions come from the same store, and a period's
 * sessions come from ListPayments. The collected dates are sorted, turned from year first to day
 * first and shown in a plain list.
 */
package com.belvidex.gaiasportcenter.extraservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.library.ConstantsNew;
import com.belvidex.gaiasportcenter.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The sessions, by date as dd-MM-yyyy, that its arguments name: "sessoesSoltas" (the loose
 * sessions, within "dataInicial" and "dataFinal" when given), "fk_idTipoPeriodoReserva" (that
 * type's sessions, as the periods header counts them) or "idPeriodo" (that period's payments).
 */
public class VirtualGymPeriodDetailsActivity extends Fragment {

    /**
     * The stored form of session dates; dateFormat2 is the form shown on screen.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    private final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.period_details, container, false);
        Bundle args = getArguments();

        ArrayList<String> dates = new ArrayList<>();
        if (args.getBoolean("sessoesSoltas")) {
            for (PtPayment ptPayment : ListLooseReservations.getSingletonInstance().getLooseReservations()) {
                // Without dataInicial every loose session is kept; with it, dataFinal is read as
                // the other bound.
                if (!args.containsKey("dataInicial") || isBetween(ptPayment.dataSessao, args.getString("dataInicial"), args.getString("dataFinal"))) {
                    dates.add(ptPayment.dataSessao);
                }
            }
        } else if (args.containsKey("fk_idTipoPeriodoReserva")) {
            int fk_idTipoPeriodoReserva = args.getInt("fk_idTipoPeriodoReserva");
            for (PtPayment ptPayment : ListLooseReservations.getSingletonInstance().getOtherReservations(fk_idTipoPeriodoReserva)) {
                // For a bookable type only unpaid sessions are listed; for a type that can't be
                // booked, all of them are.
                if (ptPayment.idPagamentoSessoes == 0 || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                    dates.add(ptPayment.dataSessao);
                }
            }
        } else {
            for (PtPayment ptPayment : ListPayments.getSingletonInstance().getPayments(args.getInt("idPeriodo"))) {
                dates.add(ptPayment.dataSessao);
            }
        }

        // Year-first strings sort by date, so sorting must come before they are turned day first.
        // A December date of one year sorts before a January date of the next, which would not
        // hold once the day leads.
        Collections.sort(dates);
        for (int i = 0; i < dates.size(); i++) {
            try {
                // A date that doesn't parse keeps its original text in its sorted place.
                dates.set(i, dateFormat2.format(dateFormat.parse(dates.get(i))));
            } catch (ParseException ex) {
                // shown as it came
            }
        }
        ((ListView) view.findViewById(R.id.listViewSessions)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, dates));
        return view;
    }

    private boolean isBetween(String date, String ini, String fin) {
        try {
            // Mode 1 takes the session at the start of its day, so a session on either bound day
            // counts; a date that doesn't parse is kept in the list.
            return ConstantsNew.checkIfDateIsBetweenDates(dateFormat.parse(date), dateFormat.parse(ini), dateFormat.parse(fin), 1);
        } catch (ParseException ex) {
            return true;
        }
    }
}
