/*
 * Process-wide map from period id to its payments, reached through getSingletonInstance and reset
 * by removeSingletonInstance.
 */
package com.belvidex.gaiasportcenter.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListPayments {

    private static ListPayments singletonInstance = null;
    private final HashMap<Integer, ArrayList<PtPayment>> payments = new HashMap<>();

    public static ListPayments getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListPayments();
        }
        return singletonInstance;
    }

    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    /**
     * Replaces any existing list, discarding payments already added for that id.
     */
    public void addPeriod(Integer idPeriodo) {
        payments.put(idPeriodo, new ArrayList<>());
    }

    /**
     * The period must be registered with addPeriod first; otherwise get yields null and this call
     * throws.
     */
    public void addPayment(Integer idPeriodo, PtPayment ptPayment) {
        payments.get(idPeriodo).add(ptPayment);
    }

    /**
     * Returns null, not an empty list, for unregistered ids.
     */
    public ArrayList<PtPayment> getPayments(Integer idPeriodo) {
        if (payments.containsKey(idPeriodo)) {
            return payments.get(idPeriodo);
        } else {
            return null;
        }
    }
}
