/*
 * Builds one titled block of EditText fields for each selected plan group, pre-filled from the
 * fragment's arguments. When Save is pressed, it returns every parameter value as a JSON string to
 * the screen below. PARAMS, LABELS and TITLES are parallel arrays indexed by group id minus one.
 * Each field's tag holds its parameter key, which is how the save handler maps fields back to
 * keys.
 */
package com.belvidex.gaiasportcenter.trainningplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields for the parameters of the selected plan groups only, filled with the values given in
 * the arguments. Save closes it and hands every parameter back as JSON.
 */
public class VirtualGymEditExercisesParams extends Fragment {

    /**
     * The parameters of plan groups 1 (functional) to 4 (stretching), in the order of their labels.
     */
    private static final String[][] PARAMS = {
            {"tfSeries", "tfCarga", "tfDuracao", "tfReps", "tfIntervalo"},
            {"cardioTempo", "cardioValocidade", "cardioInclinacao", "cardioFCT"},
            {"muscCarga", "muscSeries", "muscReps", "muscIntervalo"},
            {"alongTempo", "alongSeries"}};
    /**
     * Each label array must have no more entries than its PARAMS row, because the label index also
     * indexes that row.
     */
    private static final int[] LABELS = {R.array.params_funcional, R.array.params_cardio, R.array.params_musculacao, R.array.params_alongamentos};
    private static final int[] TITLES = {R.string.treino_funcional, R.string.cardio, R.string.musculacao, R.string.alongamentos};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_exercises_params, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        final Bundle args = getArguments();
        LinearLayout linearLayoutParams = view.findViewById(R.id.linearLayoutParams);
        // The arguments must carry this list. Group ids are matched by Integer equality, and a
        // group missing from the list gets no block at all.
        ArrayList<Integer> selectedIdGruposPlanoTreino = args.getIntegerArrayList("selectedIdGruposPlanoTreino");

        final ArrayList<EditText> fields = new ArrayList<>();
        // Groups are visited from 1 to 4, so with the list [3, 1] the functional block still comes
        // before the weight-training block.
        for (int group = 1; group <= PARAMS.length; group++) {
            if (!selectedIdGruposPlanoTreino.contains(group)) {
                continue;
            }
            TextView textViewTitle = new TextView(mainActivity);
            textViewTitle.setText(TITLES[group - 1]);
            textViewTitle.setTextAppearance(android.R.style.TextAppearance_Medium);
            linearLayoutParams.addView(textViewTitle);
            String[] labels = getResources().getStringArray(LABELS[group - 1]);
            for (int i = 0; i < labels.length; i++) {
                EditText editText = new EditText(mainActivity);
                editText.setTag(PARAMS[group - 1][i]);
                editText.setHint(labels[i]);
                // A key missing from the arguments starts as an empty field.
                editText.setText(args.getString(PARAMS[group - 1][i], ""));
                linearLayoutParams.addView(editText);
                fields.add(editText);
            }
        }

        view.findViewById(R.id.buttonSaveParams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jobj = new JSONObject();
                try {
                    // Every key is copied from the arguments first so that unselected groups keep
                    // their values. For example, with only group 2 selected, the four cardio keys
                    // take the typed text and the other eleven keys keep their argument values, or
                    // empty strings.
                    for (String[] groupParams : PARAMS) {
                        for (String param : groupParams) {
                            jobj.put(param, args.getString(param, ""));
                        }
                    }
                    for (EditText editText : fields) {
                        jobj.put((String) editText.getTag(), editText.getText().toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A null title restores the title saved for the screen below, and that screen
                // receives the JSON if it is a Receiver.
                mainActivity.closeCurrentFragment(jobj.toString(), null);
            }
        });
        return view;
    }
}
