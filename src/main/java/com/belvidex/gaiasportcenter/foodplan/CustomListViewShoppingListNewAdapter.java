/*
 * Shows one row per shopping-list item: its name, its quantity with unit, its place and a bought
 * check box. Tapping a row flips the item's selected flag, shows it on the box and sets the static
 * VirtualGymShoppingList.update flag. It then sends the new bought state for that food and food
 * plan to the server. Nothing is done on success, and a failed request shows the no-communication
 * dialog.
 */
package com.belvidex.gaiasportcenter.foodplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.library.LayoutUtilities;
import com.belvidex.gaiasportcenter.library.RestClient;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * A row a shopping-list item. A tap ticks or unticks it, tells the server and marks the list as
 * changed.
 */
public class CustomListViewShoppingListNewAdapter extends BaseAdapter {

    private final MainActivity mainActivity;
    private final List<VirtualGymShoppingList.ListViewItem> items;
    /**
     * Sent with every update, together with the food id, to name the food plan the item belongs
     * to.
     */
    private final int idPlanoAlimentar;

    public CustomListViewShoppingListNewAdapter(MainActivity mainActivity, List<VirtualGymShoppingList.ListViewItem> items, int idPlanoAlimentar) {
        this.mainActivity = mainActivity;
        this.items = items;
        this.idPlanoAlimentar = idPlanoAlimentar;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VirtualGymShoppingList.ListViewItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field and the click listener below are set again for each
        // position, or a reused row would show or change the previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_list_row, parent, false);
        }
        final VirtualGymShoppingList.ListViewItem item = items.get(position);
        final CheckBox checkBox = convertView.findViewById(R.id.checkBoxComprado);
        ((TextView) convertView.findViewById(R.id.textViewNomeAlimento)).setText(item.nomeAlimento);
        ((TextView) convertView.findViewById(R.id.textViewQuantidade)).setText(item.quantidade + " " + item.abreviatura);
        ((TextView) convertView.findViewById(R.id.textViewLocal)).setText(item.local);
        // Set from the item, not left over from the recycled row's last state.
        checkBox.setChecked(item.selected);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips locally before the request, so the box changes at once without
                // waiting for the server.
                item.selected = !item.selected;
                checkBox.setChecked(item.selected);
                VirtualGymShoppingList.update = true;
                updateBuyStatusShoppingList(item);
            }
        });
        return convertView;
    }

    private void updateBuyStatusShoppingList(VirtualGymShoppingList.ListViewItem item) {
        RequestParams params = new RequestParams();
        params.put("numSocio", mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("numSocio", ""));
        params.put("fk_idAlimentos", item.fk_idAlimentos);
        // The bought state is sent as 1 or 0, for example 1 right after a tap that ticks the box.
        params.put("comprado", item.selected ? 1 : 0);
        params.put("fk_idPlanoAlimentar", idPlanoAlimentar);

        // No progress dialog is shown here, so taps stay responsive and several updates can be in
        // flight at once.
        RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });
    }
}
