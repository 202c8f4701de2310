/*
 * Builds the filters screen by hand: for each filter in the argument, a title line and one check
 * box per option, each box tied to its FilterItem. Apply copies every box's state into its item
 * and closes this screen. It then asks the fragment in content_frame to filter again, if that
 * fragment implements Filtrable.
 */
package com.belvidex.gaiasportcenter.filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Each filter of the argument "filterArrayList" with its options as check boxes. Apply keeps the
 * new selections, closes this screen and has the screen below, a Filtrable, filter again.
 */
public class VirtualGymFiltersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filters, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        LinearLayout linearLayoutFilters = view.findViewById(R.id.linearLayoutFilters);
        FilterArrayList filterList = (FilterArrayList) getArguments().getSerializable("filterArrayList");

        // Maps each box to the option it shows, so Apply can write back without finding options by
        // position.
        final HashMap<CheckBox, FilterItem> checkBoxes = new HashMap<>();
        for (Filter filter : filterList.filterArrayList) {
            TextView textViewFilter = new TextView(mainActivity);
            textViewFilter.setText(filter.desc);
            textViewFilter.setTextAppearance(android.R.style.TextAppearance_Medium);
            linearLayoutFilters.addView(textViewFilter);
            for (FilterItem filterItem : filter.filterItems) {
                CheckBox checkBox = new CheckBox(mainActivity);
                checkBox.setText(filterItem.desc);
                // Starts from the option's current selection, not from the one the server sent.
                checkBox.setChecked(filterItem.selected);
                linearLayoutFilters.addView(checkBox);
                checkBoxes.put(checkBox, filterItem);
            }
        }

        view.findViewById(R.id.buttonApplyFilters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Map.Entry<CheckBox, FilterItem> entry : checkBoxes.entrySet()) {
                    // Only selected changes; selectedOriginal keeps what the server sent.
                    entry.getValue().selected = entry.getKey().isChecked();
                }
                // Closing comes first; the lookup then takes whatever fragment content_frame
                // holds, and one that isn't Filtrable is left alone.
                mainActivity.closeCurrentFragment(null, null);
                Fragment shown = mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (shown instanceof Filtrable) {
                    ((Filtrable) shown).filter();
                }
            }
        });
        return view;
    }
}
