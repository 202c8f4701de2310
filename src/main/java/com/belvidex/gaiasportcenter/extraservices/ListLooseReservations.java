/*
 * Process-wide store of session payments used for the period-list header counts. Loose sessions
 * are kept in one list and other sessions are grouped by reservation type id. Callers fill it
 * through the add methods on the instance from getSingletonInstance. removeSingletonInstance drops
 * everything, so the next get starts empty.
 */
package com.belvidex.gaiasportcenter.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListLooseReservations {

    private static ListLooseReservations singletonInstance = null;
    private final ArrayList<PtPayment> looseReservations = new ArrayList<>();
    //Key: idTipoPeriodoReserva
    private final HashMap<Integer, ArrayList<PtPayment>> otherReservations = new HashMap<>();

    public static ListLooseReservations getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListLooseReservations();
        }
        return singletonInstance;
    }

    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public void addLooseReservation(PtPayment ptPayment) {
        looseReservations.add(ptPayment);
    }

    public ArrayList<PtPayment> getLooseReservations() {
        return looseReservations;
    }

    /**
     * Creates the type's list on first use, so entries for the same type accumulate in insertion
     * order.
     */
    public void addOtherReservation(Integer fkIdTipoPeriodoReserva, PtPayment ptPayment) {
        if (!otherReservations.containsKey(fkIdTipoPeriodoReserva)) {
            otherReservations.put(fkIdTipoPeriodoReserva, new ArrayList<>());
        }
        otherReservations.get(fkIdTipoPeriodoReserva).add(ptPayment);
    }

    /**
     * An unknown type gives a fresh empty list, not null, and adding to that list stores nothing.
     */
    public ArrayList<PtPayment> getOtherReservations(Integer fkIdTipoPeriodoReserva) {
        ArrayList<PtPayment> result = otherReservations.get(fkIdTipoPeriodoReserva);
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }
}
