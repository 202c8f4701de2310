/*
 * Shows a member's shopping list for a meal plan and lets them reset what they have bought. On
 * view creation it reads the member number from shared preferences and the plan id and description
 * from the fragment arguments, then fetches the list and the latest plan evaluation and binds the
 * items to a list adapter. The clear button confirms through a dialog, unchecks every row locally,
 * then asks the server to mark the plan's items as not bought, reloading the list when that fails.
 * The static update flag, reset on each view creation and set by clearing, decides whether the
 * back button hands a purchase summary back to the activity.
 */
package com.belvidex.gaiasportcenter.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymShoppingList extends Fragment {

    private TextView evaluationDate, evaluationDescription, evaluator;
    private ListView listViewShopping;
    /**
     * Replaced with a new empty list at the start of every fetch, so until a response arrives the
     * clear action and back handler work on zero items.
     */
    private List<ListViewItem> items;
    private CustomListViewShoppingListNewAdapter adapter;
    String descricao;
    /**
     * Static, so one value is shared by every instance of this fragment rather than kept per
     * screen.
     */
    static boolean update;
    /**
     * Stays 0 when no arguments are given; the fetch then sends no plan id at all.
     */
    int idPlanoAlimentar;
    private String numSocio, idPlanoAlimentarSuplementacao;
    private TextView cargoPlanoAlimentar;
    ImageView imageViewClear;
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;

    /**
     * Must run before the fetch is started, because its callbacks write straight into these views.
     */
    public void importarAssets(View view)
    {
        cargoPlanoAlimentar = view.findViewById(R.id.cargoPlanoAlimentar);
        evaluationDate = view.findViewById(R.id.textViewEvaluationDate);
        evaluationDescription = view.findViewById(R.id.textViewEvaluationDescription);
        listViewShopping = view.findViewById(R.id.shoppingListView);
        evaluator = view.findViewById(R.id.textViewEvaluator);
        imageViewClear = view.findViewById(R.id.imageViewClear);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reset so that a summary is returned only when something changes while this view is
        // showing.
        update = false;
        View view = inflater.inflate(R.layout.shopping_list, container, false);

        mainActivity = (MainActivity) getActivity();

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        importarAssets(view);

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Falls back to an empty string when no member number has been stored.
        numSocio = prefs.getString("numSocio", "");

        if (getArguments() != null) {
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar", 0);
            descricao = getArguments().getString("descricao", "");
        }

        // Runs asynchronously, so the listeners below are attached before any items arrive.
        getShoppingListOfClientMealPlanMobileNewVersion();

        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three lists below are parallel by index: entry 0 is the red confirm button
                // that clears the list, entry 1 the black one that only closes the dialog.
                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.limpar_lista_compras_title), mainActivity.getSafeString(R.string.limpar_lista_compras_message));

                // Cria array de botões
                ArrayList<String> buttonTitles = new ArrayList<>();
                ArrayList<Integer> buttonBackgrounds = new ArrayList<>();
                ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

                buttonTitles.add(mainActivity.getSafeString(R.string.yes));
                buttonBackgrounds.add(R.drawable.solid_button_background_red);
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local rows are cleared and the request sent before the dialog
                        // closes.
                        clearChecked();
                        dialog.hideDialog();
                    }
                });

                buttonTitles.add(mainActivity.getSafeString(R.string.no));
                buttonBackgrounds.add(R.drawable.solid_button_background_black);
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });

                dialog._construct(mainActivity, mainActivity.getSafeString(R.string.limpar_lista_compras_title), mainActivity.getSafeString(R.string.limpar_lista_compras_message), null, null, null, null, 0, buttonTitles, buttonBackgrounds, onClickListeners);
                dialog.showDialog();
            }
        });

        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Java's float division means an empty list gives 0/0f, which is NaN, and (int)
                // NaN is 0, so the percentage is then "0".
                int totalNumItems = 0, purchasedItems = 0;
                String purchasePercentage;
                JSONObject purchasePercentageJsonObject = new JSONObject();

                for (ListViewItem listViewItemChecked : items) {
                    if (listViewItemChecked.selected)
                        purchasedItems += 1;
                }

                totalNumItems = items.size();
                // Float division avoids integer truncation to zero; the int cast then drops the
                // fraction, e.g. 3 of 4 bought gives 75.0 and "75", while 2 of 3 gives 66.66 and
                // "66".
                purchasePercentage = String.valueOf((int) (purchasedItems / (float) totalNumItems * 100));

                // The summary carries the bought count, the total and the percentage as a string,
                // and is only handed back when update is true.
                try {
                    purchasePercentageJsonObject.put("comprados", purchasedItems);
                    purchasePercentageJsonObject.put("total", totalNumItems);
                    purchasePercentageJsonObject.put("perc", purchasePercentage);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                // Result is only handed back when the list was changed
                mainActivity.closeCurrentFragment(update ? purchasePercentageJsonObject.toString() : null, null);
            }
        });

        return view;
    }

    /**
     * Works optimistically: the rows are unchecked and redrawn at once, and the server reply only
     * matters when it reports failure, which triggers a full reload to restore the server's state.
     */
    private void clearChecked() {

        update = true;

        RequestParams params = new RequestParams();
        // Unlike the fetch, the member number is sent as an integer here, together with comprado=0
        // and the plan id, so the whole plan's list is reset in one call.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("comprado", 0);
        params.put("fk_idPlanoAlimentar", idPlanoAlimentar);

        for (ListViewItem listViewItem : items)
            listViewItem.selected = false;

        // The adapter is only built after a successful fetch, so before that only the item list is
        // touched.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Any outcome other than a success value of 1, including unparsable JSON or a network
        // failure, ends in a reload that replaces the locally cleared rows.
        RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody, StandardCharsets.UTF_8);
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Reload the list when the update did not succeed
                    if (jsonObj.getInt("successUpdateBuyStatusShoppingList") != 1) {
                        getShoppingListOfClientMealPlanMobileNewVersion();
                    }

                    // A title and message pair from the server is shown whether or not the update
                    // succeeded.
                    if (jsonObj.has("title") && jsonObj.has("message")){
                        LayoutUtilities.CustomDialog alert = new LayoutUtilities.CustomDialog(mainActivity, jsonObj.getString("title"), jsonObj.getString("message"));
                        alert.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        alert.showDialog();
                    }
                } catch (JSONException j) {
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    getShoppingListOfClientMealPlanMobileNewVersion();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                getShoppingListOfClientMealPlanMobileNewVersion();
            }
        });
    }

    /**
     * Each call starts from an empty list and shows a progress dialog; a success value of 0 just
     * hides it and leaves the list empty, while 1 fills the header from the evaluation and
     * rebuilds the rows and adapter.
     */
    private void getShoppingListOfClientMealPlanMobileNewVersion() {
        this.items = new ArrayList<>();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        if (this.idPlanoAlimentar != 0)
            params.put("idPlanoAlimentar", idPlanoAlimentar);

        // The static token is set before the request so the client sends this member's stored
        // token; the literal "accessToken" is used when none is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getShoppingListOfClientMealPlanMobileNewVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseString = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject apiResponse = new JSONObject(responseString);

                    // The flag is read as a string and parsed, since org.json's getString also
                    // returns a numeric field as text.
                    if (Integer.parseInt(apiResponse.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 0) {
                        customProgres.hideProgress();

                    } else if (Integer.parseInt(apiResponse.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 1) {

                        JSONArray evaluation = apiResponse.getJSONArray("getLastFoodPlanEvaluation");

                        // Stays "0" when the evaluation array is empty.
                        idPlanoAlimentarSuplementacao = "0";

                        // Every entry overwrites the same header views, so with several entries
                        // the last one's date, evaluator and id are what remain.
                        for (int i = 0; i < evaluation.length(); i++) {
                            JSONObject evaluations = evaluation.getJSONObject(i);

                            // The stored timestamp is reformatted to day-month-year, dropping the
                            // time, using the app's chosen locale.
                            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
                            SimpleDateFormat spf1 = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

                            Date newDate = null;
                            try {
                                newDate = spf.parse(evaluations.getString("dateRegisto"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String date = spf1.format(newDate);

                            idPlanoAlimentarSuplementacao = evaluations.getString("id");

                            evaluationDate.setText(date);
                            evaluationDescription.setText(descricao);
                            evaluator.setText(evaluations.getString("nickname"));
                            cargoPlanoAlimentar.setText(R.string.label_nutricionista);
                        }

                        customProgres.hideProgress();

                        // Recreated again here so that only rows from this response end up in the
                        // list.
                        items = new ArrayList<>();

                        JSONArray dataArray = apiResponse.getJSONArray("getShoppingListOfClientMealPlanMobile");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject d = dataArray.getJSONObject(i);

                            int fk = d.getInt("fk_idAlimentos");
                            String nome = d.getString("nome");
                            String local = d.getString("local");
                            String q = d.getString("quantidade");
                            String a = d.getString("abreviatura");
                            Boolean buy;

                            // Only a value of exactly 1 counts as bought; any other integer leaves
                            // the row unchecked.
                            if (d.getInt("comprado") == 1) {
                                buy = true;
                            } else {
                                buy = false;
                            }

                            items.add(new ListViewItem(fk, nome, local, q, a, buy));
                        }

                        // The adapter is handed the same list object as items, so clearChecked's
                        // loop changes the rows it shows and notifyDataSetChanged redraws them.
                        adapter = new CustomListViewShoppingListNewAdapter(mainActivity, items, idPlanoAlimentar);
                        listViewShopping.setAdapter(adapter);
                    }

                } catch (JSONException e) {
                    // Malformed JSON also hides the progress dialog before the communication error
                    // is shown, so it is never left spinning on this path.
                    customProgres.hideProgress();
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * One shopping-list row; inner rather than static, so each instance holds a reference to the
     * fragment that created it.
     */
    public class ListViewItem {

        public int fk_idAlimentos;
        public String nomeAlimento;
        public String local;
        public String quantidade;
        public String abreviatura;
        /**
         * The default is always overwritten by the constructor argument.
         */
        public Boolean selected = false;

        public ListViewItem(int fk_idAlimentos, String nomeAlimento, String local, String quantidade, String abreviatura, Boolean selected) {
            this.fk_idAlimentos = fk_idAlimentos;
            this.nomeAlimento = nomeAlimento;
            this.local = local;
            this.quantidade = quantidade;
            this.abreviatura = abreviatura;
            this.selected = selected;
        }
    }

    /**
     * Shows a one-button dialog whose button, labelled from a string resource, has no listener
     * attached.
     */
    public void showAlertDialogMessage(String title, String message) {
        LayoutUtilities.CustomDialog alert = new LayoutUtilities.CustomDialog(mainActivity, title, message);
        alert.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
        alert.showDialog();
    }
}
