/*
 * Shows the member's exercise catalogue in a searchable, filterable list and lets them tick
 * exercises to add to a training plan. getAllExercises fetches every category and the filter
 * definitions from the server, then setLayout builds the fav, gPT and musc filters, wires the
 * search box and filter icon, and calls filterAdapter to fill the list. filterAdapter is called
 * again on each search edit and on filter(), and each call builds a new adapter over the same
 * Exercise objects held in the exercises map, so ticks and favourites survive re-filtering.
 * Ticking an exercise toggles the apply button and the edit-parameters icon; receiveData stores
 * the shared parameter values; the apply button turns every ticked exercise into JSON and hands it
 * to MainActivity.closeCurrentFragment.
 */
package com.belvidex.gaiasportcenter.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.filters.Filter;
import com.belvidex.gaiasportcenter.filters.FilterArrayList;
import com.belvidex.gaiasportcenter.filters.FilterItem;
import com.belvidex.gaiasportcenter.filters.Filtrable;
import com.belvidex.gaiasportcenter.filters.VirtualGymFiltersFragment;
import com.belvidex.gaiasportcenter.library.Constants;
import com.belvidex.gaiasportcenter.library.LayoutUtilities;
import com.belvidex.gaiasportcenter.library.RestClient;
import com.belvidex.gaiasportcenter.login.VirtualGymMainLoginActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.Receiver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As Filtrable it is told through filter() that the filter selections changed, and as Receiver it
 * accepts parameter values through receiveData(String).
 */
public class VirtualGymAddExerciseFragment extends Fragment implements Filtrable, Receiver {

    /* Button */
    private Button buttonApply;

    /**
     * Holds the keyboard state seen on the previous layout pass, so the focus change below happens
     * only on the open-to-closed transition and not on every pass while the keyboard is closed.
     */
    boolean keyboardIsOpen = false;
    /**
     * Kept in a field so onDestroyView can pass the same instance to removeOnGlobalLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Keyed by the four category names "Treino Funcional", "Cardio", "Musculação" and
     * "Alongamentos"; getAllExercises creates all four keys before the request, so the lookups
     * elsewhere find a list even when the server sent no exercises for a category.
     */
    private HashMap<String, List<Exercise>> exercises;
    private ArrayList<String> exercisesTypes;
    /**
     * Result of the latest filterAdapter call; the adapter gets its own copy of this list, not
     * this instance.
     */
    List<Exercise> itemsFiltered;
    /**
     * muscularTypes and muscularId are parallel lists filled from getMuscleGroups: the description
     * at index k belongs to the id at the same index k.
     */
    private ArrayList<String> muscularTypes;
    private ArrayList<Integer> muscularId;
    /**
     * Replaced on every filterAdapter call and never reused across calls.
     */
    CustomAdapter adapter;
    private EditText editTextSearchFocus, editTextSearch;
    private ArrayList<Filter> filterArrayList;
    /**
     * Raw filter definitions from the server response; setLayout reads it and turns the entries
     * with ids 1, 2 and 3 into fav, gPT and musc.
     */
    JSONArray filters;

    /* Filters */
    Filter fav, gPT, musc;

    /**
     * Taken from getInstance(); it is shown at request start and hidden in both request callbacks.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;

    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    private ImageView imageViewEditParams, imageViewFilter, imageViewFilterAtive, imageViewClearText;

    /**
     * Parameter values applied to every ticked exercise of the matching category; they stay empty
     * until receiveData sets them, and they are sent to the edit screen and written into the
     * exercise JSON.
     */
    String tfSeries = "", tfCarga = "", tfDuracao = "", tfReps = "", tfIntervalo = "";
    String cardioTempo = "", cardioValocidade = "", cardioInclinacao = "", cardioFCT = "";
    String muscCarga = "", muscSeries = "", muscReps = "", muscIntervalo = "";
    String alongTempo = "", alongSeries = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_exercise_tp, container, false);

        mainActivity = (MainActivity) getActivity();

        // importarAssets runs before getAllExercises because it sets prefs and customProgres,
        // which the request uses at once.
        importarAssets(v);
        /*
         * Get all data
         */
        getAllExercises();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener went to the window's observer when the view was attached.
        mainActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }


    /*
     * Inicializar componetes e eventos
     *
     */
    public void importarAssets(View v) {

        // customProgres and prefs must be set here, before getAllExercises, which uses both as
        // soon as it starts.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        recyclerView = v.findViewById(R.id.recyclerView);

        editTextSearchFocus = v.findViewById(R.id.editTextSearchFocus);
        editTextSearch = v.findViewById(R.id.editTextSearch);
        buttonApply = v.findViewById(R.id.buttonApply);
        imageViewEditParams = v.findViewById(R.id.imageViewEditParams);

        imageViewFilter = v.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = v.findViewById(R.id.imageViewFilterAtive);
        imageViewClearText = v.findViewById(R.id.imageViewClearText);

        // Watches each layout pass to detect the soft keyboard opening and closing, which Android
        // does not report directly.
        v.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    v.getWindowVisibleDisplayFrame(r);
                    int screenHeight = v.getRootView().getHeight();

                    // The part of the root view's height that lies below the visible window frame
                    // is taken to be the keyboard.
                    int keypadHeight = screenHeight - r.bottom;

                    // Example: a root height of 2000 px and a visible-frame bottom of 1200 px give
                    // 800 px, above the 300 px threshold, so the keyboard counts as open; a gap of
                    // 100 px (such as a navigation bar) stays below the threshold and counts as
                    // closed.
                    if (keypadHeight > screenHeight * 0.15) {
                        // keyboard is opened
                        keyboardIsOpen = true;
                    } else {
                        // keyboard is closed
                        if (keyboardIsOpen) {
                            // When the keyboard closes with an empty search, focus moves to the
                            // hidden editTextSearchFocus; the search box then loses focus, so its
                            // focus listener calls toggleExpand(false) and the field shrinks back.
                            // Text that was typed keeps the field expanded.
                            if (editTextSearch.getText().length() == 0) {
                                editTextSearch.clearFocus();
                                editTextSearchFocus.requestFocus();
                            }
                        }
                        keyboardIsOpen = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /*
     * Ativar o buttao
     */
    private void activateButton() {
        // Turning the button on only swaps its background and installs the click handler; calling
        // this again just replaces the handler with an equivalent one.
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        buttonApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds {"exercises":[...]}, with the ticked exercises grouped by category in the
                // fixed order functional, cardio, weight training, stretching, whatever the
                // on-screen order was.
                JSONObject jobj = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                // The second argument of convertExerciseToJson is the plan type code: 1
                // functional, 2 cardio, 3 weight training, 4 stretching, matching the
                // idGruposPlanoTreino values set while parsing.
                for (Exercise i : exercises.get("Treino Funcional")) {
                    if (i.add) {
                        jsonArray.put(convertExerciseToJson(i, 1));
                    }
                }

                for (Exercise i : exercises.get("Cardio")) {
                    if (i.add) {
                        jsonArray.put(convertExerciseToJson(i, 2));
                    }
                }

                for (Exercise i : exercises.get("Musculação")) {
                    if (i.add) {
                        jsonArray.put(convertExerciseToJson(i, 3));
                    }
                }

                for (Exercise i : exercises.get("Alongamentos")) {
                    if (i.add) {
                        jsonArray.put(convertExerciseToJson(i, 4));
                    }
                }

                try {
                    jobj.put("exercises", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON string is handed back through MainActivity, which closes this fragment.
                mainActivity.closeCurrentFragment(jobj.toString(), null);
            }
        });
    }

    /*
     * Desativar o buttao
     */
    private void deActivateButton() {
        // The button is disabled by giving it a no-op click listener, not through setEnabled, so
        // it still takes clicks but does nothing.
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_deactive);
        buttonApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void receiveData(String data) {

        // Every key is read with getString, which throws when a key is missing; the fields read
        // before the missing key keep their new values, and the ones after it keep their previous
        // values.
        try {
            JSONObject jobj = new JSONObject(data);

            tfSeries = jobj.getString("tfSeries");
            tfCarga = jobj.getString("tfCarga");
            tfDuracao = jobj.getString("tfDuracao");
            tfReps = jobj.getString("tfReps");
            tfIntervalo = jobj.getString("tfIntervalo");
            cardioTempo = jobj.getString("cardioTempo");
            cardioValocidade = jobj.getString("cardioValocidade");
            cardioInclinacao = jobj.getString("cardioInclinacao");
            cardioFCT = jobj.getString("cardioFCT");
            muscCarga = jobj.getString("muscCarga");
            muscSeries = jobj.getString("muscSeries");
            muscReps = jobj.getString("muscReps");
            muscIntervalo = jobj.getString("muscIntervalo");
            alongTempo = jobj.getString("alongTempo");
            alongSeries = jobj.getString("alongSeries");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Recebe valores dos filtros
     */
    @Override
    public void filter() {

        // The indicator is updated first and then the list is rebuilt with the new selections.
        updateFilterIndicator();

        filterAdapter();
    }

    /*
     * Mostra se os filtros estão ou não selecionados
     */
    private void updateFilterIndicator() {
        // A filter counts as changed when any option's current selection differs from the
        // selection the server sent; the checks of gPT, fav and musc stop at the first difference.
        boolean filtersDiff = false;

        for (FilterItem j : gPT.filterItems) {
            if (j.selectedOriginal != j.selected) {
                filtersDiff = true;
                break;
            }
        }

        if (!filtersDiff) {
            for (FilterItem j : fav.filterItems) {
                if (j.selectedOriginal != j.selected) {
                    filtersDiff = true;
                    break;
                }
            }
        }

        if (!filtersDiff) {
            for (FilterItem j : musc.filterItems) {
                if (j.selectedOriginal != j.selected) {
                    filtersDiff = true;
                    break;
                }
            }
        }

        // The "filters active" badge is shown only while at least one option differs from its
        // server default, not merely while any option is selected.
        if (filtersDiff) {
            imageViewFilterAtive.setVisibility(View.VISIBLE);
        } else {
            imageViewFilterAtive.setVisibility(View.GONE);
        }
    }

    /*
     * Aplica os filtros
     */
    public void filterAdapter() {
        // searchText stays null for an empty box, and the null is what turns the text check off
        // below.
        String searchText = null;
        if (!editTextSearch.getText().toString().equals("")) {
            searchText = editTextSearch.getText().toString();
        }

        // Step one gathers the candidates by category from the gPT options; step two keeps those
        // that pass the search, favourite and muscle checks.
        List<Exercise> items = new ArrayList<Exercise>();
        int gptSelected = 0;
        // Option ids 1 to 4 map to the four categories; each selected option appends that
        // category's whole list, so two selected options give both categories in the order the
        // options appear.
        for (FilterItem f : gPT.filterItems) {

            if (f.selected) {

                Log.d("RESTCLIENT", "id: " + f.id);
                Log.d("RESTCLIENT", "desc: " + f.desc);

                if (f.id.equals(1)) {
                    for (Exercise ei : exercises.get("Treino Funcional")) {
                        items.add(ei);
                    }
                }

                if (f.id.equals(2)) {
                    for (Exercise ei : exercises.get("Cardio")) {
                        items.add(ei);
                    }
                }

                if (f.id.equals(3)) {
                    for (Exercise ei : exercises.get("Musculação")) {
                        items.add(ei);
                    }
                }

                if (f.id.equals(4)) {
                    for (Exercise ei : exercises.get("Alongamentos")) {
                        items.add(ei);
                    }
                }
                gptSelected++;
            }
        }
        // No category option selected means no restriction on category, so all four categories are
        // included.
        if (gptSelected == 0) {
            for (Exercise ei : exercises.get("Treino Funcional")) {
                items.add(ei);
            }
            for (Exercise ei : exercises.get("Cardio")) {
                items.add(ei);
            }
            for (Exercise ei : exercises.get("Musculação")) {
                items.add(ei);
            }
            for (Exercise ei : exercises.get("Alongamentos")) {
                items.add(ei);
            }
        }

        // Each call starts a new list, so no result of an earlier call carries over.
        itemsFiltered = new ArrayList<Exercise>();

        for (Exercise ei : items) {

            // searchFilter starts true so an empty search lets every candidate pass.
            boolean searchFilter = true;

            if (searchText != null) {

                // Name and query are upper-cased with the same locale so the match ignores case.
                String title = ei.nome.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());
                String search = searchText.toUpperCase(VirtualGymMainLoginActivity.getMyLocale());

                // every typed word must appear somewhere in the name, in any order
                StringBuilder sb = new StringBuilder();
                sb.append("^");
                // Example: "supino reto" gives ^(?=.*\QSUPINO\E)(?=.*\QRETO\E).*$, which matches
                // both "SUPINO RETO" and "RETO SUPINO". Pattern.quote makes characters such as "("
                // or "+" literal. Two spaces in a row give an empty token, whose lookahead always
                // matches; trailing spaces give no token at all.
                for (String s : search.split(" ")) {
                    sb.append("(?=.*" + Pattern.quote(s) + ")");
                }
                sb.append(".*$");

                // From here the candidate passes only if the pattern matches; a pattern error
                // leaves it excluded, since the empty catch keeps false.
                searchFilter = false;
                try {
                    if (title.matches(sb.toString())) {
                        searchFilter = true;
                    }
                } catch (Exception exc) {
                }
            }

            // Option id 1 keeps favourites and id 2 keeps non-favourites; selecting both keeps
            // everything, and selecting neither lets the favSelected check below pass everything.
            boolean favFilter = false;
            int favSelected = 0;
            for (FilterItem i : fav.filterItems) {
                if (i.selected) {
                    favSelected++;
                }

                // Example: with only option 2 selected, a favourite exercise matches neither
                // condition, the loop finishes with favFilter false and favSelected 1, so the
                // exercise is dropped.
                if ((i.id == 1 && i.selected && ei.favorite) || (i.id == 2 && i.selected && !ei.favorite)) {
                    favFilter = true;
                    break;
                }
            }
            // favSelected counts only the options seen before the break, but a break already set
            // favFilter to true, so reaching this line with 0 means no option was selected.
            if (favSelected == 0) {
                favFilter = true;
            }

            boolean muscFilter = false;
            // Cardio exercises (plan type 2) have no muscle group, so the muscle filter never
            // excludes them.
            if (ei.idGruposPlanoTreino != 2) {

                int muscSelected = 0;
                for (FilterItem i : musc.filterItems) {
                    if (i.selected) {
                        muscSelected++;
                    }

                    // The exercise's muscle group id is kept as a string, so the option's numeric
                    // id is converted to text before the comparison; "05" would not equal "5".
                    if (ei.idGrupoMuscular.equals(String.valueOf(i.id)) && i.selected) {
                        muscFilter = true;
                        break;
                    }
                }
                if (muscSelected == 0) {
                    muscFilter = true;
                }
            } else {
                muscFilter = true;
            }

            // A candidate is kept only when it passes all three checks.
            if (searchFilter && favFilter && muscFilter) {
                itemsFiltered.add(ei);
            }
        }

        // A new layout manager and adapter are made on every call, and the adapter receives the
        // filtered list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager, itemsFiltered);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }


    /*
     * Get os exercicios
     */
    private void getAllExercises() {
        // All collections are recreated before the request, so a second call starts from empty
        // lists.
        exercises = new HashMap<String, List<Exercise>>();
        exercisesTypes = new ArrayList<String>();
        muscularTypes = new ArrayList<String>();
        muscularId = new ArrayList<Integer>();

        // The four map keys must be spelled exactly as in activateButton, filterAdapter,
        // setEditButton and onBindViewHolder, which look categories up by these strings.
        exercises.put("Treino Funcional", new ArrayList<Exercise>());
        exercises.put("Cardio", new ArrayList<Exercise>());
        exercises.put("Musculação", new ArrayList<Exercise>());
        exercises.put("Alongamentos", new ArrayList<Exercise>());

        exercisesTypes.add("Treino Funcional");
        exercisesTypes.add("Cardio");
        exercisesTypes.add("Musculação");
        exercisesTypes.add("Alongamentos");
        exercisesTypes.add("Aulas de Grupo");

        // The progress dialog is shown before the request and hidden as the first step of both
        // onSuccess and onFailure.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.add_exercise_3), true);

        RequestParams rp = new RequestParams();
        // The member number comes from SharedPreferences, with "0" when none is stored.
        rp.put("numFuncionario", 0);
        rp.put("numSocio", prefs.getString("numSocio", "0"));
        // The access token is stored in a static field of RestClient just before the request.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getExercisesByClientMobile", rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();

                // The response body is decoded as UTF-8 before it is parsed as JSON.
                String s = new String(response, StandardCharsets.UTF_8);

                try {
                    JSONObject jsnobject = new JSONObject(s);
                    // Only successGetExercisesMobile == 1 counts as success; any other value shows
                    // the no-communication dialog and the list stays empty.
                    if (jsnobject.getInt("successGetExercisesMobile") == 1) {

                        if (jsnobject.has("filters")) {
                            filters = jsnobject.getJSONArray("filters");
                        }

                        // Each array defaults to empty when its key is absent, so a missing
                        // category only leaves that category empty.
                        JSONArray muscularGroupJsonArray = new JSONArray();
                        if (jsnobject.has("getMuscleGroups")) {
                            muscularGroupJsonArray = jsnobject.getJSONArray("getMuscleGroups");
                        }

                        JSONArray CardioJsonArray = new JSONArray();
                        if (jsnobject.has("getExercisesCardio")) {
                            CardioJsonArray = jsnobject.getJSONArray("getExercisesCardio");
                        }

                        JSONArray MusculacaoJsonArray = new JSONArray();
                        if (jsnobject.has("getExercisesMusculacao")) {
                            MusculacaoJsonArray = jsnobject.getJSONArray("getExercisesMusculacao");
                        }

                        JSONArray TreinoFuncionalJsonArray = new JSONArray();
                        if (jsnobject.has("getExercisesTreinoFuncional")) {
                            TreinoFuncionalJsonArray = jsnobject.getJSONArray("getExercisesTreinoFuncional");
                        }

                        JSONArray AlongamentosJsonArray = new JSONArray();
                        if (jsnobject.has("getExercisesAlongamentos")) {
                            AlongamentosJsonArray = jsnobject.getJSONArray("getExercisesAlongamentos");
                        }

                        // Muscle groups are loaded first because the stretching and functional
                        // loops below resolve their muscle names from them.
                        for (int i = 0; i < muscularGroupJsonArray.length(); i++) {
                            JSONObject jsonObject = muscularGroupJsonArray.getJSONObject(i);
                            muscularTypes.add(jsonObject.getString("descricao"));
                            muscularId.add(jsonObject.getInt("idGruposMusculares"));
                        }

                        // Cardio items use the five-argument constructor, so they carry no muscle
                        // group id and musculoAgonista is "".
                        for (int i = 0; i < CardioJsonArray.length(); i++) {
                            JSONObject jsonObject = CardioJsonArray.getJSONObject(i);
                            Exercise e = new Exercise("Cardio", jsonObject.getString("idMaq"), jsonObject.getString("nome"), jsonObject.getString("especificacao"), jsonObject.optString("imageUrl", ""));
                            e.idGruposPlanoTreino = 2;
                            // The server's favorito flag is a string; any value other than "0"
                            // means favourite.
                            e.favorite = !jsonObject.getString("favorito").equals("0");
                            // ultimaAlteracaoMedia stays "default" when the key is absent, and it
                            // becomes the image cache signature in onBindViewHolder.
                            if(jsonObject.has("ultimaAlteracaoMedia")) {
                                e.ultimaAlteracaoMedia = jsonObject.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Cardio").add(e);
                        }

                        // Stretching is parsed before weight training because the weight-training
                        // loop looks up stretching exercises by muscle group.
                        for (int i = 0; i < AlongamentosJsonArray.length(); i++) {
                            JSONObject jsonObject = AlongamentosJsonArray.getJSONObject(i);

                            int index = 0;
                            String musculoAgonista = "";
                            // Searches the parallel lists for the entry whose id equals
                            // fk_idGruposMusculares; without a break, the last matching entry
                            // wins, and with no match the name stays "".
                            for (String muscularType : muscularTypes) {
                                if (muscularId.get(index) == jsonObject.getInt("fk_idGruposMusculares")) {
                                    musculoAgonista = muscularType;
                                }
                                index++;
                            }

                            Exercise e = new Exercise("Alongamentos", jsonObject.getString("idMaq"), jsonObject.getString("nome"), jsonObject.getString("especificacao"), jsonObject.getString("fk_idGruposMusculares"), musculoAgonista, jsonObject.optString("imageUrl", ""));
                            e.idGruposPlanoTreino = 4;
                            e.favorite = !jsonObject.getString("favorito").equals("0");
                            if(jsonObject.has("ultimaAlteracaoMedia")) {
                                e.ultimaAlteracaoMedia = jsonObject.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Alongamentos").add(e);
                        }

                        // For weight training, musculoAgonista is taken from the name of the first
                        // stretching exercise that has the same muscle group, not from the muscle
                        // group list; with no such stretch it stays "".
                        for (int i = 0; i < MusculacaoJsonArray.length(); i++) {
                            JSONObject jsonObject = MusculacaoJsonArray.getJSONObject(i);

                            String musculoAgonista = "";
                            int idGrupoMuscular = jsonObject.getInt("fk_idGruposMusculares");
                            // Integer.parseInt reads the group id back from its text, which the
                            // stretching loop stored as a string.
                            for (Exercise al : exercises.get("Alongamentos")) {
                                if (Integer.parseInt(al.idGrupoMuscular) == idGrupoMuscular) {
                                    musculoAgonista = al.nome;
                                    break;
                                }
                            }

                            Exercise e = new Exercise("Musculação", jsonObject.getString("idMaq"), jsonObject.getString("nome"), jsonObject.getString("especificacao"), jsonObject.getString("fk_idGruposMusculares"), musculoAgonista, jsonObject.optString("imageUrl", ""));
                            e.idGruposPlanoTreino = 3;
                            e.favorite = !jsonObject.getString("favorito").equals("0");
                            if(jsonObject.has("ultimaAlteracaoMedia")) {
                                e.ultimaAlteracaoMedia = jsonObject.getString("ultimaAlteracaoMedia");
                            }
                            // Only weight-training exercises carry a machine number; the others
                            // keep the empty numMaq set in their constructor.
                            e.setNumMaq(jsonObject.getString("numeroMaq"));
                            exercises.get("Musculação").add(e);
                        }

                        for (int i = 0; i < TreinoFuncionalJsonArray.length(); i++) {
                            JSONObject jsonObject = TreinoFuncionalJsonArray.getJSONObject(i);

                            int index = 0;
                            String musculoAgonista = "";
                            for (String muscularType : muscularTypes) {
                                if (muscularId.get(index) == jsonObject.getInt("fk_idGruposMusculares")) {
                                    musculoAgonista = muscularType;
                                }
                                index++;
                            }

                            Exercise e = new Exercise("Treino Funcional", jsonObject.getString("idMaq"), jsonObject.getString("nome"), jsonObject.getString("especificacao"), jsonObject.getString("fk_idGruposMusculares"), musculoAgonista, jsonObject.optString("imageUrl", ""));
                            e.idGruposPlanoTreino = 1;
                            e.favorite = !jsonObject.getString("favorito").equals("0");
                            if(jsonObject.has("ultimaAlteracaoMedia")) {
                                e.ultimaAlteracaoMedia = jsonObject.getString("ultimaAlteracaoMedia");
                            }
                            exercises.get("Treino Funcional").add(e);
                        }

                        // setLayout runs only after every category has been parsed, because its
                        // final filterAdapter call reads all four lists.
                        setLayout();
                    } else {
                        // The same dialog is shown for a server-side failure flag, for a JSON
                        // parse error and for an HTTP failure.
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable error) {

                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }

    /*
     * Set filtro
     */
    private void setLayout() {

        // Runs once per successful load; the filter views' listeners are set here and not in
        // importarAssets, so they do nothing until data has arrived.
        filterArrayList = new ArrayList<Filter>();

        for (int h = 0; h < filters.length(); h++) {

            try {
                JSONObject oneObject = filters.getJSONObject(h);

                JSONArray filterOptions = oneObject.getJSONArray("listOptions");
                int id_filter = oneObject.getInt("id");

                // Only filters 1 (favourites), 2 (category) and 3 (muscle group) are used; other
                // ids are skipped, and an entry that fails to parse is logged and skipped while
                // the loop goes on.
                if (id_filter == 1 || id_filter == 2 || id_filter == 3) {
                    ArrayList<FilterItem> items = new ArrayList<FilterItem>();
                    for (int i = 0; i < filterOptions.length(); i++) {
                        JSONObject jsonObject = filterOptions.getJSONObject(i);
                        items.add(new FilterItem(jsonObject.getInt("id"), jsonObject.getString("desc"), jsonObject.getBoolean("selected")));
                    }

                    if (id_filter == 1) {
                        fav = new Filter(id_filter, oneObject.getString("desc"), oneObject.getInt("type"), items, oneObject.getInt("order"));
                        filterArrayList.add(fav);
                    }

                    if (id_filter == 2) {
                        gPT = new Filter(id_filter, oneObject.getString("desc"), oneObject.getInt("type"), items, oneObject.getInt("order"));
                        filterArrayList.add(gPT);
                    }

                    if (id_filter == 3) {
                        musc = new Filter(id_filter, oneObject.getString("desc"), oneObject.getInt("type"), items, oneObject.getInt("order"));
                        filterArrayList.add(musc);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The list is ordered with Filter's natural ordering before it is wrapped and passed on.
        Collections.sort(filterArrayList);
        final FilterArrayList filterList = new FilterArrayList(filterArrayList);

        // The filter screen gets the sorted list as a Serializable argument under
        // "filterArrayList".
        imageViewFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("filterArrayList", filterList);
                    fragment.setArguments(bundle);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                } catch (Exception e) {/* EMPTY */}

            }
        });

        // Each edit re-runs filterAdapter with the new text and shows the clear icon only while
        // the box has text.
        editTextSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                imageViewClearText.setVisibility(editTextSearch.length() > 0 ? View.VISIBLE : View.GONE);
                filterAdapter();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Focus decides whether the search box is expanded; see toggleExpand.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                toggleExpand(hasFocus);

            }
        });

        // Setting the text to "" fires afterTextChanged, which re-runs the filter with an empty
        // search.
        imageViewClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageViewClearText.setVisibility(View.GONE);
                editTextSearch.setText("");
            }
        });

        // por deafult o botão fica desativado (só ativa qdo algum for selecionado)
        deActivateButton();

        // The list first shows the data with the server's default filter selections and an empty
        // search.
        filterAdapter();
    }

    /**
     * Expands the search box while it has focus and collapses it to a fixed 55 dp width when it
     * loses focus.
     */
    private void toggleExpand(boolean hasFocus) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();

        int visibilityForGoneDeletebutton = View.GONE;
        // Expanded, the field fills the width up to the edit-parameters icon, and the clear icon
        // shows only if text is already present.
        if (hasFocus) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.LEFT_OF, R.id.imageViewEditParams);
            visibilityForGoneDeletebutton = editTextSearch.length() > 0 ? View.VISIBLE : View.GONE;
        } else {
            // Collapsed, the LEFT_OF rule is removed and the clear icon is always hidden.
            params.width = LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 55);
            params.removeRule(RelativeLayout.LEFT_OF);
        }

        imageViewClearText.setVisibility(visibilityForGoneDeletebutton);
        editTextSearch.setLayoutParams(params);
    }

    /**
     * Holds one catalogue entry plus the UI state that rides on it: add is its tick and favorite
     * its star; both are shared by every adapter built over the same instance.
     */
    public class Exercise {
        public String type, id, nome, esp, hora, prof, musculoAgonista, idGrupoMuscular, gasto_calorico, localAtividade, lotacaoTotal, url;
        /**
         * Used as Glide's cache signature, so a new value from the server makes the image reload
         * instead of coming from cache.
         */
        public String ultimaAlteracaoMedia = "default";
        /**
         * True while the exercise is ticked for adding; read by the apply button, setEditButton
         * and the row binding.
         */
        public Boolean add = false;
        /**
         * Plan type code: 1 functional, 2 cardio, 3 weight training, 4 stretching; 0 until parsing
         * sets it.
         */
        public Integer diaSemana, duracao, idGruposPlanoTreino = 0;
        public Boolean filter = true;
        public String numMaq;
        public Boolean favorite = false;

        /**
         * Used for cardio exercises, which have no muscle group; musculoAgonista and numMaq start
         * empty and idGrupoMuscular stays null.
         */
        public Exercise(String type, String id, String nome, String esp, String url) {
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.musculoAgonista = "";
            this.numMaq = "";
            this.url = url;
        }

        /**
         * Used for functional, weight-training and stretching exercises, which carry a muscle
         * group id and a muscle name.
         */
        public Exercise(String type, String id, String nome, String esp, String idGrupoMuscular, String musculoAgonista, String url) {
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.idGrupoMuscular = idGrupoMuscular;
            this.musculoAgonista = musculoAgonista;
            this.numMaq = "";
            this.url = url;
        }

        /**
         * Builds an entry with scheduling fields (hour, instructor, weekday, duration, calories,
         * place, capacity) and no description.
         */
        public Exercise(String type, String id, String nome, String hora, String prof, Integer diaSemana, Integer duracao, String gasto_calorico, String localAtividade, String lotacaoTotal, String url) {
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.hora = hora;
            this.prof = prof;
            this.diaSemana = diaSemana;
            this.duracao = duracao;
            this.gasto_calorico = gasto_calorico;
            this.localAtividade = localAtividade;
            this.lotacaoTotal = lotacaoTotal;
            this.url = url;
        }

        public void setNumMaq(String numMaq) {
            this.numMaq = numMaq;
        }

        public void setAdd(Boolean add) {
            this.add = add;
        }
    }

    /**
     * Caches the row's views so onBindViewHolder does not look them up for each bind; vi is the
     * whole row, used as the tick target.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewExercise;
        CheckBox checkBox;
        ImageView imageViewFav, imageViewExercise;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            imageViewFav = v.findViewById(R.id.imageViewFav);
            imageViewExercise = v.findViewById(R.id.imageViewExercise);
            textViewExercise = v.findViewById(R.id.textViewExercise);
            checkBox = v.findViewById(R.id.checkBox);
        }
    }

    /**
     * Adapter for one snapshot of the filtered list; it never changes its list after construction.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<Exercise> items, itemsFiltered;

        /**
         * Both lists are new ArrayLists holding the same Exercise references as the argument, so
         * later changes to the caller's list do not reach the adapter, while changes to an
         * Exercise do.
         */
        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Exercise> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = new ArrayList<Exercise>();
            this.items.addAll(items);
            this.itemsFiltered = new ArrayList<Exercise>();
            this.itemsFiltered.addAll(items);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.add_exercise_tp_row, parent, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, int position) {
            // Rows are bound from itemsFiltered; items is a second copy that binding does not
            // read.
            final Exercise item = itemsFiltered.get(position);

            holder.textViewExercise.setText(item.nome);

            // Chooses the placeholder image by category; a type outside the four keeps the generic
            // no_exercise image.
            int noExerciseId = R.drawable.no_exercise;
            if (item.type.equals("Cardio")) {
                noExerciseId = R.drawable.sem_imagem_cardio;
            } else if (item.type.equals("Musculação")) {
                noExerciseId = R.drawable.sem_imagem_musc;
            } else if (item.type.equals("Alongamentos")) {
                noExerciseId = R.drawable.sem_imagem_along;
            } else if (item.type.equals("Treino Funcional")) {
                noExerciseId = R.drawable.sem_imagem_func;
            }

            Log.d("RESTCLIENT", item.url);
            // fitCenter scales the image inside the view, and the signature ties the cached copy
            // to ultimaAlteracaoMedia.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .signature(new ObjectKey(item.ultimaAlteracaoMedia));
            LayoutUtilities.loadImageWithGlide(mainActivity, noExerciseId, item.url, holder.imageViewExercise, options);

            // Copied into a final local so the click listener can use it.
            final int finalNoExerciseId = noExerciseId;
            holder.imageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExpandImageDialog(mainActivity, item.url, "", finalNoExerciseId).showDialog();
                }
            });

            // The checkbox only shows the tick; taps are handled by the row click listener below,
            // which flips item.add.
            holder.checkBox.setChecked(item.add);
            holder.checkBox.setOnCheckedChangeListener(null);

            // Toggles the tick and then re-checks every exercise in all four categories to decide
            // whether the apply button should be active.
            View.OnClickListener checkLis = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tick is stored on the Exercise itself, so it survives when filterAdapter
                    // builds a new adapter.
                    item.setAdd(!item.add);
                    holder.checkBox.setChecked(item.add);

                    // All four categories are checked, as in setEditButton, so a selection hidden
                    // by the current filter keeps the apply button active.
                    boolean btnEnabled = false;
                    for (List<Exercise> category : exercises.values()) {
                        for (Exercise e : category) {
                            if (e.add) {
                                btnEnabled = true;
                            }
                        }
                    }

                    if (btnEnabled) {
                        activateButton();
                    } else {
                        deActivateButton();
                    }

                    setEditButton();
                }
            };

            // The listener is set on the whole row, so tapping anywhere on it toggles the tick.
            holder.vi.setOnClickListener(checkLis);

            if (item.favorite) {
                holder.imageViewFav.setImageResource(R.drawable.fav_black);
            } else {
                holder.imageViewFav.setImageResource(R.drawable.fav_grey);
            }

            // The favourite star changes locally at once and is sent to the server; if saving
            // fails, the change is undone.
            holder.imageViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favourite status is stored on the shared Exercise, so the fav filter sees
                    // the new value on the next filterAdapter call.
                    item.favorite = !item.favorite;

                    if (item.favorite) {
                        holder.imageViewFav.setImageResource(R.drawable.fav_black);
                    } else {
                        holder.imageViewFav.setImageResource(R.drawable.fav_grey);
                    }

                    // Body for updateExerciseFavByClient: the new flag as 1 or 0, the member
                    // number from prefs and the exercise id.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("fav", item.favorite ? 1 : 0);
                        json.put("fk_numSocio", prefs.getString("numSocio", "0"));
                        json.put("id", item.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The JSON body is sent as a UTF-8 string entity.
                    StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                    // The access token is read again from SharedPreferences before each favourite
                    // update.
                    RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                    RestClient.postJson(mainActivity.getApplicationContext(), Constants.BASE_URL, "api.php?method=updateExerciseFavByClient", entity, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            String s = new String(response, StandardCharsets.UTF_8);
                            int success = 0;
                            try {
                                JSONObject response1 = new JSONObject(s);
                                // The flag arrives as a string and is parsed to an int; any parse
                                // error leaves success at 0, which counts as not saved.
                                success = Integer.parseInt(response1.getString("successUpdateExerciseFavByClient"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Not saved: the star goes back to what the server holds.
                            if (success != 1) {
                                onFailure(statusCode, headers, response, null);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] arg2,
                                              Throwable error) {
                            // Flips favorite back and redraws every row, since the bound holder
                            // may by now show a different exercise.
                            item.favorite = !item.favorite;
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count is the size of the adapter's own copy, fixed at construction.
            return itemsFiltered.size();
        }
    }

    /**
     * Builds one plan entry: the plan type code and name, then the shared parameters for that
     * type, then the exercise's own fields. An op outside 1 to 4 gets no parameter fields.
     */
    private JSONObject convertExerciseToJson(Exercise i, int op) {
        JSONObject result = new JSONObject();
        try {
            result.put("typePlan", op);
            result.put("nome", i.nome);

            // Each type sends its own set of keys; only weight training sends musculoAgonista,
            // only cardio sends velocidade, inclinacaoNivel and FCT, and every type gets an empty
            // obs.
            if (op == 3) {
                result.put("musculoAgonista", i.musculoAgonista);
                result.put("series", muscSeries);
                result.put("carga", muscCarga);
                result.put("repeticoes", muscReps);
                result.put("intervalo", muscIntervalo);
                result.put("obs", "");
            } else if (op == 2) {
                result.put("tempo", cardioTempo);
                result.put("velocidade", cardioValocidade);
                result.put("inclinacaoNivel", cardioInclinacao);
                result.put("FCT", cardioFCT);
                result.put("obs", "");
            } else if (op == 4) {
                result.put("series", alongSeries);
                result.put("tempo", alongTempo);
                result.put("obs", "");
            } else if (op == 1) {
                result.put("series", tfSeries);
                result.put("carga", tfCarga);
                result.put("repeticoes", tfReps);
                result.put("intervalo", tfIntervalo);
                result.put("tempo", tfDuracao);
                result.put("obs", "");
            }

            result.put("especificacao", i.esp);
            result.put("id", i.id);
            // id_along carries the exercise's muscle group id; for cardio, idGrupoMuscular is
            // null, and org.json's put with a null value leaves the key out.
            result.put("id_along", i.idGrupoMuscular);
            result.put("numeroMaq", i.numMaq);
            result.put("url", i.url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Enables the edit-parameters icon only while at least one exercise in any category is ticked,
     * and disables it again when the last tick is removed.
     */
    private void setEditButton() {
        List<Exercise> list = new ArrayList<Exercise>();
        list.addAll(exercises.get("Treino Funcional"));
        list.addAll(exercises.get("Cardio"));
        list.addAll(exercises.get("Musculação"));
        list.addAll(exercises.get("Alongamentos"));

        // Counts ticks across all four categories, not just the visible rows, so a tick hidden by
        // the current filter still counts.
        int add = 0;
        for (Exercise k : list) {
            if (k.add) {
                add++;
            }
        }

        // With no ticks the icon is greyed and its click listener removed.
        if (add == 0) {
            imageViewEditParams.setImageResource(R.drawable.editar_grey);
            imageViewEditParams.setOnClickListener(null);
        } else {
            imageViewEditParams.setImageResource(R.drawable.editar_new);

            imageViewEditParams.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selected plan types are collected when the icon is tapped, not when it
                    // is enabled. Example: two ticked cardio exercises and one ticked
                    // weight-training exercise give [2, 3].
                    ArrayList<Integer> selectedIdGruposPlanoTreino = new ArrayList<Integer>();

                    List<Exercise> items = new ArrayList<Exercise>();
                    items.addAll(exercises.get("Treino Funcional"));
                    items.addAll(exercises.get("Cardio"));
                    items.addAll(exercises.get("Musculação"));
                    items.addAll(exercises.get("Alongamentos"));
                    // Each plan type is added once, in the order it is first met while walking
                    // functional, cardio, weight training and stretching.
                    for (Exercise k : items) {
                        if (k.add) {
                            if (!selectedIdGruposPlanoTreino.contains(k.idGruposPlanoTreino)) {
                                selectedIdGruposPlanoTreino.add(k.idGruposPlanoTreino);
                            }
                        }
                    }

                    // The edit screen receives the current value of every parameter and the list
                    // of selected plan types.
                    Fragment fragment = new VirtualGymEditExercisesParams();
                    Bundle bundle = new Bundle();
                    bundle.putString("tfSeries", tfSeries);
                    bundle.putString("tfCarga", tfCarga);
                    bundle.putString("tfDuracao", tfDuracao);
                    bundle.putString("tfReps", tfReps);
                    bundle.putString("tfIntervalo", tfIntervalo);
                    bundle.putString("cardioTempo", cardioTempo);
                    bundle.putString("cardioValocidade", cardioValocidade);
                    bundle.putString("cardioInclinacao", cardioInclinacao);
                    bundle.putString("cardioFCT", cardioFCT);
                    bundle.putString("muscCarga", muscCarga);
                    bundle.putString("muscSeries", muscSeries);
                    bundle.putString("muscReps", muscReps);
                    bundle.putString("muscIntervalo", muscIntervalo);
                    bundle.putString("alongTempo", alongTempo);
                    bundle.putString("alongSeries", alongSeries);
                    bundle.putIntegerArrayList("selectedIdGruposPlanoTreino", selectedIdGruposPlanoTreino);

                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_exercises_params_label), false, fragment);
                }
            });
        }
    }
}
