/*
 * Loads the member's reservation types, pay periods, payments and sessions from the server, stores
 * them, and lists the periods of the type chosen in the spinner under a header row.
 * getPTInfoByClientMobile sends the request. On a good reply, fillPeriods refills three static
 * stores: ListPayments, ListLooseReservations and reservationTypesIdsThatCanReserve. The period
 * details screen later reads all three. fillPeriods then calls showReservationType. Choosing a
 * type in the spinner rebuilds the list adapter, while the two check boxes and the two date fields
 * call filter, which narrows that adapter. Tapping a period opens its details by id.
 */
package com.belvidex.gaiasportcenter.extraservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.library.LayoutUtilities;
import com.belvidex.gaiasportcenter.library.RestClient;
import com.belvidex.gaiasportcenter.login.VirtualGymMainLoginActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's pay periods of the reservation type chosen on the screen, under a header row with
 * that type's loose or reserved sessions. Loading fills ListPayments and ListLooseReservations.
 */
public class VirtualGymPTInfoActivity extends Fragment {

    /**
     * The reservation types that the member can book.
     */
    public static ArrayList<Integer> reservationTypesIdsThatCanReserve = new ArrayList<>();

    /**
     * Type ids in spinner order, filled in the same loop as the spinner's names, so spinner
     * position i is reservationTypesIds.get(i).
     */
    private final ArrayList<Integer> reservationTypesIds = new ArrayList<>();
    /**
     * Every period of every type from the last reply; showReservationType picks one type's periods
     * out of it.
     */
    private final ArrayList<PtPeriod> periods = new ArrayList<>();
    /**
     * Reads what the user types in the date fields, day first, while the server's dates come year
     * first.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());
    /**
     * Null until the first reply has been shown, which filter() checks before using it.
     */
    private CustomListPeriodsAdapter adapter;
    private MainActivity mainActivity;
    private Spinner spinnerReservationTypes;
    private CheckBox checkBoxActive, checkBoxInactive;
    private EditText editTextDataInicial, editTextDataFinal;
    private ListView listViewPeriods;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pt_info, container, false);
        mainActivity = (MainActivity) getActivity();

        spinnerReservationTypes = view.findViewById(R.id.spinnerReservationTypes);
        checkBoxActive = view.findViewById(R.id.checkBoxActive);
        checkBoxInactive = view.findViewById(R.id.checkBoxInactive);
        editTextDataInicial = view.findViewById(R.id.editTextDataInicial);
        editTextDataFinal = view.findViewById(R.id.editTextDataFinal);
        listViewPeriods = view.findViewById(R.id.listViewPeriods);

        // Any change to either check box or either date field refilters the current list at once.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filter();
            }
        };
        checkBoxActive.setOnCheckedChangeListener(checkedChangeListener);
        checkBoxInactive.setOnCheckedChangeListener(checkedChangeListener);
        TextWatcher dateWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                filter();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        editTextDataInicial.addTextChangedListener(dateWatcher);
        editTextDataFinal.addTextChangedListener(dateWatcher);

        spinnerReservationTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // A spinner position is an index into reservationTypesIds.
                showReservationType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listViewPeriods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PtPeriod period = adapter.getItem(position);
                // The header row carries no period id, so a tap on it opens nothing.
                if (period.type == PtPeriod.HEADER_TYPE) {
                    return;
                }
                Fragment mFragment = new VirtualGymPeriodDetailsActivity();
                Bundle args = new Bundle();
                // The details screen reads this key and lists that period's sessions from
                // ListPayments.
                args.putInt("idPeriodo", period.id);
                mFragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, mFragment);
            }
        });

        // The data is fetched on every creation of the view, so returning to this screen reloads
        // and refills the shared stores.
        getPTInfoByClientMobile();
        return view;
    }

    private void getPTInfoByClientMobile() {
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // Shown as cancelable, so the user can dismiss it, and the reply is still handled whenever
        // it arrives.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        // The token is kept in a static field of RestClient, so it is set here before the request
        // goes out.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getPTInfoByClientMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Hidden before parsing so the dialog goes away on every outcome, a parse failure
                // included.
                customProgres.hideProgress();
                try {
                    JSONObject jsonObj = new JSONObject(new String(response, StandardCharsets.UTF_8));
                    // A flag other than 1 ends in the no-communication dialog. So does a reply
                    // that isn't JSON or lacks a key read in fillPeriods, because the
                    // JSONException it throws lands in the catch below.
                    if (jsonObj.getInt("successGetPTInfoByClientMobile") == 1) {
                        fillPeriods(jsonObj);
                    } else {
                        showNoCommunication();
                    }
                } catch (JSONException e) {
                    showNoCommunication();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                showNoCommunication();
            }
        });
    }

    /**
     * Refills the two stores and the types from a server reply, then shows the first type.
     */
    private void fillPeriods(JSONObject jsonObj) throws JSONException {
        // The stores are rebuilt from scratch on each reply, so a reload never adds the same
        // periods or sessions twice; the static list of bookable types is cleared for the same
        // reason.
        ListPayments.removeSingletonInstance();
        ListLooseReservations.removeSingletonInstance();
        reservationTypesIdsThatCanReserve.clear();
        reservationTypesIds.clear();
        periods.clear();

        ArrayList<String> reservationTypesNames = new ArrayList<>();
        // Each type adds to the id list and the name list together, keeping them index-aligned for
        // the spinner.
        JSONArray types = jsonObj.getJSONArray("reservationTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            reservationTypesIds.add(type.getInt("id"));
            reservationTypesNames.add(type.getString("descricao"));
            if (type.getInt("canReserve") == 1) {
                reservationTypesIdsThatCanReserve.add(type.getInt("id"));
            }
        }

        JSONArray periodsJson = jsonObj.getJSONArray("periods");
        for (int i = 0; i < periodsJson.length(); i++) {
            JSONObject p = periodsJson.getJSONObject(i);
            PtPeriod period = new PtPeriod();
            period.id = p.getInt("id");
            period.fk_idTipoPeriodoReserva = p.getInt("fk_idTipoPeriodoReserva");
            period.dataInicial = p.getString("dataInicial");
            period.dataFinal = p.getString("dataFinal");
            period.active = p.getInt("active");
            period.tipoDivisao = p.getInt("tipoDivisao");
            period.totalReservations = p.getInt("totalReservations");
            period.numTotalPagamentos = p.getInt("numTotalPagamentos");
            period.totalInactive = p.getInt("totalInactive");
            periods.add(period);
            // Each period id is registered in ListPayments here, before the payments loop below
            // adds payments under fk_idPeriodo.
            ListPayments.getSingletonInstance().addPeriod(period.id);
        }

        JSONArray payments = jsonObj.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = payments.getJSONObject(i);
            ListPayments.getSingletonInstance().addPayment(p.getInt("fk_idPeriodo"), new PtPayment(p.getString("dataSessao"), p.getInt("idPagamentoSessoes")));
        }

        JSONArray looseSessions = jsonObj.getJSONArray("looseSessions");
        for (int i = 0; i < looseSessions.length(); i++) {
            JSONObject s = looseSessions.getJSONObject(i);
            PtPayment session = new PtPayment(s.getString("dataSessao"), s.getInt("idPagamentoSessoes"));
            // Sessions of type 1 go to the loose list, which the details screen shows for
            // sessoesSoltas. Sessions of any other type are kept under their own type id for the
            // fk_idTipoPeriodoReserva view.
            if (s.getInt("fk_idTipoPeriodoReserva") == 1) {
                ListLooseReservations.getSingletonInstance().addLooseReservation(session);
            } else {
                ListLooseReservations.getSingletonInstance().addOtherReservation(s.getInt("fk_idTipoPeriodoReserva"), session);
            }
        }

        spinnerReservationTypes.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_dropdown_item, reservationTypesNames));
        // With no types there is nothing to show, and reservationTypesIds.get(0) would throw, so
        // the list is left as it was.
        if (!reservationTypesIds.isEmpty()) {
            showReservationType(0);
        }
    }

    /**
     * A header row and the periods of the type at selectedIndex, through the screen's filters.
     */
    private void showReservationType(int selectedIndex) {
        // A fresh list each time: the header first, then, in reply order, only the periods whose
        // type matches the chosen spinner position.
        ArrayList<PtPeriod> items = new ArrayList<>();
        PtPeriod header = new PtPeriod();
        header.type = PtPeriod.HEADER_TYPE;
        items.add(header);
        for (PtPeriod period : periods) {
            // The Integer taken from the list is unboxed, so the ids compare by value.
            if (period.fk_idTipoPeriodoReserva == reservationTypesIds.get(selectedIndex)) {
                items.add(period);
            }
        }
        // A new adapter for each type; filter() then applies the current check boxes and dates to
        // it straight away.
        adapter = new CustomListPeriodsAdapter(selectedIndex, reservationTypesIds, mainActivity, mainActivity, items);
        listViewPeriods.setAdapter(adapter);
        filter();
    }

    private void filter() {
        // The check box and text listeners can fire before the first reply arrives, when there is
        // nothing to filter yet.
        if (adapter == null) {
            return;
        }
        Date ini = parseDate(editTextDataInicial);
        Date fin = parseDate(editTextDataFinal);
        // The date range counts only when both fields parse; if one is empty or malformed, only
        // the active and inactive boxes apply.
        if (ini != null && fin != null) {
            adapter.filter(checkBoxActive.isChecked(), checkBoxInactive.isChecked(), ini, fin);
        } else {
            adapter.filter(checkBoxActive.isChecked(), checkBoxInactive.isChecked());
        }
    }

    private Date parseDate(EditText editText) {
        try {
            // Empty or unparseable text gives null, which filter() reads as no date.
            return dateFormat.parse(editText.getText().toString());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The dialog's one button has no listener, so a tap on it just closes the dialog.
     */
    private void showNoCommunication() {
        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                .showDialog();
    }
}
