/*
 * Backs a list of personal-training periods. The constructor keeps the given list as the visible
 * rows and a copy as the full set. The filter methods rebuild the visible rows from that copy and
 * notify the list, and getView draws each row through a cached ViewHolder. Header rows show a
 * session count from the ListLooseReservations singleton for the type chosen by selectedIndex,
 * narrowed to the range set by the last filter call. Period rows show dates, a status colour,
 * booking counts and group size.
 */
package com.belvidex.gaiasportcenter.extraservices;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belvidex.gaiasportcenter.R;
import com.belvidex.gaiasportcenter.library.ConstantsNew;
import com.belvidex.gaiasportcenter.library.LayoutUtilities;
import com.belvidex.gaiasportcenter.login.VirtualGymMainLoginActivity;
import com.belvidex.gaiasportcenter.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomListPeriodsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Visible rows. This is the same list object passed to the constructor, so each filter clears
     * and refills the caller's list as well.
     */
    private List<PtPeriod> items;
    /**
     * Unfiltered copy taken at construction. Every filter starts from it, so later changes to the
     * caller's list are not seen by filter.
     */
    private List<PtPeriod> allItems;
    MainActivity mainActivity;

    Boolean ative;
    Boolean inative;
    /**
     * Date range from the last date filter. Both are set to null by the flag-only filter, which
     * makes configHeader count sessions without a range.
     */
    Date ini;
    Date fin;
    /**
     * Format of the dates stored in PtPeriod and PtPayment; dateFormat2 is only used to display
     * period dates.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy", VirtualGymMainLoginActivity.getMyLocale());

    /**
     * Index into reservationTypesIds that picks the reservation type summarised in the header.
     */
    Integer selectedIndex;
    private ArrayList<Integer> reservationTypesIds;

    public CustomListPeriodsAdapter(Integer selectedIndex, ArrayList<Integer> reservationTypesIds,
                                    MainActivity mainActivity, Context context,
                                    List<PtPeriod> items) {
        this.context = context;
        this.items = items;
        this.mainActivity = mainActivity;
        this.reservationTypesIds = reservationTypesIds;
        this.selectedIndex = selectedIndex;

        // A separate copy, so clearing items during filtering does not empty the source set.
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public PtPeriod getItem(int position) {
        return items.get(position);
    }

    /**
     * Holds a row's child views so recycled rows skip the lookups. The card is made transparent
     * and flat once, when the row is inflated.
     */
    public static class ViewHolder {
        private TextView textViewSeparator;
        private CardView cardView;
        private RelativeLayout linearLayoutLooseReservations;
        private TextView textViewState;
        private TextView textViewVagas;
        private TextView textViewNumberOfPeople;
        private View viewStateColor;
        private TextView textViewVagasTotal;
        private ImageButton imageViewInfo;
        private TextView textViewStateHeader;
        private TextView textViewVagasHeader;
        private TextView textViewPeriodDates;
        private TextView textViewPeriodDatesEnd;
        private LinearLayout mainContent;
        private ImageView imageViewArrow;
        private LinearLayout linearLayoutHeader;
        private ImageView imageViewLooseReservationArrow;
        private ImageView imageViewNumberOfPeople;
        private View viewParticipantes;

        ViewHolder(View v) {
            this.cardView = v.findViewById(R.id.cardView);
            this.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            this.cardView.setCardElevation(0);
            this.textViewSeparator = v.findViewById(R.id.textViewSeparator);
            this.textViewPeriodDates = v.findViewById(R.id.textViewPeriodDates);
            this.textViewPeriodDatesEnd = v.findViewById(R.id.textViewPeriodDatesEnd);
            this.textViewState = v.findViewById(R.id.textViewState);
            this.textViewVagas = v.findViewById(R.id.textViewVagas);
            this.textViewVagasTotal = v.findViewById(R.id.textViewVagasTotal);
            this.viewStateColor = v.findViewById(R.id.viewStateColor);
            this.imageViewArrow = v.findViewById(R.id.imageViewArrow);
            this.mainContent = v.findViewById(R.id.mainContent);
            this.linearLayoutLooseReservations = v.findViewById(R.id.linearLayoutLooseReservations);
            this.textViewStateHeader = v.findViewById(R.id.textViewStateHeader);
            this.textViewVagasHeader = v.findViewById(R.id.textViewVagasHeader);
            this.imageViewInfo = v.findViewById(R.id.imageViewInfo);
            this.imageViewLooseReservationArrow = v.findViewById(R.id.imageViewLooseReservationArrow);
            this.linearLayoutHeader = v.findViewById(R.id.linearLayoutHeader);
            this.imageViewNumberOfPeople = v.findViewById(R.id.imageViewNumberOfPeople);
            this.textViewNumberOfPeople = v.findViewById(R.id.textViewNumberOfPeople);
            this.viewParticipantes = v.findViewById(R.id.viewParticipantes);
        }
    }

    /**
     * Fills the header row: wires both tooltip views, picks the reservation type, counts its
     * sessions within ini..fin, and makes the row open the details screen only when the count is
     * positive.
     */
    private void configHeader(final ViewHolder holder) {
        View.OnClickListener tooltipClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.info_label),
                        mainActivity.getSafeString(R.string.loose_sessions_explanation),
                        mainActivity.getSafeString(R.string.Compreendi_label), null,
                        null, null).showDialog();
            }
        };
        holder.imageViewInfo.setOnClickListener(tooltipClick);
        holder.textViewVagasHeader.setOnClickListener(tooltipClick);

        // Throws if selectedIndex is outside reservationTypesIds.
        final int fk_idTipoPeriodoReserva = reservationTypesIds.get(selectedIndex);

        // Type 1 counts from the general loose-session list; every other type uses its own list,
        // keyed by type id.
        if (fk_idTipoPeriodoReserva == 1) {
            holder.textViewStateHeader.setText(R.string.sessoes_soltas_label);
            holder.imageViewInfo.setVisibility(View.VISIBLE);
            ArrayList<PtPayment> looseReservationsArrayList = ListLooseReservations.getSingletonInstance().getLooseReservations();
            int looseReservations = 0;
            // No range set, so every loose session counts.
            if (ini == null && fin == null) {
                looseReservations = looseReservationsArrayList.size();
            } else if (ini != null && fin != null) {
                for (final PtPayment ptPayment : looseReservationsArrayList) {
                    try {
                        Date startReserva = dateFormat.parse(ptPayment.dataSessao);
                        Date endReserva = dateFormat.parse(ptPayment.dataSessao);
                        // A session counts if its date passes either range check. A session whose
                        // date cannot be parsed is still counted, in the catch below.
                        if (ConstantsNew.checkIfDateIsBetweenDates(startReserva, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(endReserva, ini, fin, 2)) {
                            looseReservations++;
                        }
                    } catch (ParseException ex) {
                        looseReservations++;
                    }
                }
            }
            holder.textViewVagasHeader.setText(String.valueOf(looseReservations));

            // Recycled views keep old listeners, so the else branch clears the listener and hides
            // the arrow when there is nothing to open.
            if (looseReservations > 0) {
                holder.imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                holder.linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment mFragment = new VirtualGymPeriodDetailsActivity();
                        Bundle args = new Bundle();
                        args.putBoolean("sessoesSoltas", true);
                        // The range is passed as yyyy-MM-dd strings only when both bounds are set.
                        if (ini != null && fin != null) {
                            args.putString("dataInicial", dateFormat.format(ini));
                            args.putString("dataFinal", dateFormat.format(fin));
                        }
                        mFragment.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, mFragment);
                    }
                });
            } else {
                holder.linearLayoutLooseReservations.setOnClickListener(null);
                holder.imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            // Bookable types reuse the loose-sessions label and tooltip; other types are labelled
            // as reserved sessions.
            if (VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                holder.textViewStateHeader.setText(R.string.sessoes_soltas_label);
                holder.imageViewInfo.setVisibility(View.VISIBLE);
            } else {
                holder.textViewStateHeader.setText(R.string.sessoes_reservadas_label);
                holder.imageViewInfo.setVisibility(View.INVISIBLE);
            }

            ArrayList<PtPayment> looseReservationsArrayList = ListLooseReservations.getSingletonInstance().getOtherReservations(fk_idTipoPeriodoReserva);
            int looseReservations = 0;
            if (looseReservationsArrayList != null) {
                for (final PtPayment ptPayment : looseReservationsArrayList) {
                    // Paid sessions of bookable types are not counted as loose
                    if (ini == null && fin == null) {
                        // A session counts when it has no payment id (0) or the type is not
                        // bookable. For a bookable type with entries whose idPagamentoSessoes are
                        // 0 and 5, the count is 1.
                        if (ptPayment.idPagamentoSessoes == 0 || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                            looseReservations++;
                        }
                    } else {
                        // Same payment rule, then also narrowed by the date range as for type 1.
                        // Unparseable dates still count.
                        if (ptPayment.idPagamentoSessoes == 0 || !VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(fk_idTipoPeriodoReserva)) {
                            try {
                                Date startReserva = dateFormat.parse(ptPayment.dataSessao);
                                Date endReserva = dateFormat.parse(ptPayment.dataSessao);
                                if (ConstantsNew.checkIfDateIsBetweenDates(startReserva, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(endReserva, ini, fin, 2)) {
                                    looseReservations++;
                                }
                            } catch (ParseException ex) {
                                looseReservations++;
                            }
                        }
                    }
                }
                holder.textViewVagasHeader.setText(String.valueOf(looseReservations));
            } else {
                holder.textViewVagasHeader.setText(String.valueOf(0));
            }
            if (looseReservations > 0) {
                holder.imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                holder.linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment mFragment = new VirtualGymPeriodDetailsActivity();
                        Bundle args = new Bundle();
                        // Only the type id is passed to the details screen; the date range is not
                        // forwarded for these types.
                        args.putInt("fk_idTipoPeriodoReserva", fk_idTipoPeriodoReserva);
                        mFragment.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), false, mFragment);
                    }
                });
            } else {
                holder.linearLayoutLooseReservations.setOnClickListener(null);
                holder.imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reuses convertView when one is given and renders either a header or a period row. Headers
     * return early, so period fields are never set on them.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PtPeriod item = items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_list_periods, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item.type == PtPeriod.HEADER_TYPE) {
            holder.linearLayoutHeader.setVisibility(View.VISIBLE);
            holder.mainContent.setVisibility(View.GONE);
            configHeader(holder);
            return convertView;
        } else {
            // Only the last row gets 30px of bottom padding. Other rows are reset to 0 because a
            // recycled view may still carry it.
            if (position == items.size() - 1) {
                convertView.setPadding(0, 0, 0, 30);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            holder.linearLayoutHeader.setVisibility(View.GONE);
            holder.mainContent.setVisibility(View.VISIBLE);
        }

        // Both flags stay false if a date fails to parse. The raw strings are then displayed and
        // the status ignores dates.
        boolean isExpired = false;
        boolean isNewPeriod = false;
        try {
            String date = dateFormat2.format(dateFormat.parse(item.dataInicial));
            String endDate = dateFormat2.format(dateFormat.parse(item.dataFinal));
            holder.textViewPeriodDates.setText(date);
            holder.textViewPeriodDatesEnd.setText(endDate);

            // Today is round-tripped through dateFormat to drop the time. So a period ending today
            // is not expired, and one starting today is not future.
            isExpired = dateFormat.parse(item.dataFinal).before(dateFormat.parse(dateFormat.format(new Date())));
            isNewPeriod = dateFormat.parse(item.dataInicial).after(dateFormat.parse(dateFormat.format(new Date())));
        } catch (ParseException ex) {
            holder.textViewPeriodDates.setText(item.dataInicial);
            holder.textViewPeriodDatesEnd.setText(item.dataFinal);
        }

        holder.viewParticipantes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message uses the group size; a size of exactly 1 switches to the singular
                // text.
                String message = String.format(mainActivity.getSafeString(R.string.numero_participantes), item.tipoDivisao);
                if (item.tipoDivisao == 1) {
                    message = mainActivity.getSafeString(R.string.numero_participantes_single);
                }

                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.info_label),
                        message,
                        mainActivity.getSafeString(R.string.Compreendi_label), null,
                        null, null).showDialog();
            }
        });

        // The inactive flag takes precedence over dates: red for inactive, then grey for expired,
        // blue for future and green for current.
        if (item.active == 0) {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_red));
            holder.textViewState.setText(context.getString(R.string.inativated));
        } else {
            if (isExpired) {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_grey));
                holder.textViewState.setText(R.string.expired_period_label);
            } else if (isNewPeriod) {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_blue));
                holder.textViewState.setText(R.string.future_period_label);
            } else {
                holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.extra_services_green));
                holder.textViewState.setText(context.getString(R.string.active));
            }

        }

        // Type 1 and bookable types show used and available counts, zero-padded to two digits. For
        // example, totalReservations 7 shows 07, and numTotalPagamentos 12 minus totalInactive 3
        // shows 09. Values of 10 or more print as they are.
        if (item.fk_idTipoPeriodoReserva == 1 || VirtualGymPTInfoActivity.reservationTypesIdsThatCanReserve.contains(item.fk_idTipoPeriodoReserva)) {
            holder.imageViewArrow.setVisibility(View.VISIBLE);
            holder.textViewSeparator.setVisibility(View.VISIBLE);
            holder.textViewVagas.setText((item.totalReservations < 10 ? "0" : "") + item.totalReservations);
            holder.textViewVagasTotal.setText((item.numTotalPagamentos - item.totalInactive < 10 ? "0" : "") + (item.numTotalPagamentos - item.totalInactive));
        } else {
            // Other types show only the total payment count, with no separator or arrow.
            holder.imageViewArrow.setVisibility(View.INVISIBLE);
            holder.textViewSeparator.setVisibility(View.GONE);
            holder.textViewVagas.setText("");
            holder.textViewVagasTotal.setText(String.valueOf(item.numTotalPagamentos));
        }

        // Group icon for more than one participant, single-user icon otherwise.
        holder.imageViewNumberOfPeople.setImageResource(item.tipoDivisao > 1 ? R.drawable.group_180
                : R.drawable.user_180);
        holder.textViewNumberOfPeople.setText(String.valueOf(item.tipoDivisao));

        return convertView;
    }

    /**
     * Rebuilds the visible rows by active flag, always keeping headers, and clears the date range.
     * Returns the new row count, headers included. With both flags true every row is copied; with
     * both false only headers remain.
     */
    public int filter(final Boolean ative, final Boolean inative) {
        this.ative = ative;
        this.inative = inative;
        this.ini = null;
        this.fin = null;
        items.clear();
        if (ative && inative) {
            items.addAll(allItems);
        } else {
            for (final PtPeriod item : allItems) {
                if (item.type == PtPeriod.HEADER_TYPE) {
                    items.add(item);
                    continue;
                }

                // An active value of 1 matches the active flag and 0 matches the inactive flag.
                // Any other value is dropped unless both flags are true.
                if (ative && item.active == 1) {
                    items.add(item);
                } else if (inative && item.active == 0) {
                    items.add(item);
                }
            }
        }
        // Redrawing calls configHeader again, so headers recount against the range just set.
        notifyDataSetChanged();
        return items.size();
    }

    /**
     * Like the flag filter, but a period must also start or end inside ini..fin according to
     * ConstantsNew.checkIfDateIsBetweenDates. A period with unparseable dates is kept, and headers
     * are kept even when no period matches. Stores the range for the header count.
     */
    public int filter(final Boolean ative, final Boolean inative, final Date ini, final Date fin) {
        this.ini = ini;
        this.fin = fin;
        items.clear();
        for (final PtPeriod item : allItems) {
            if (item.type == PtPeriod.HEADER_TYPE) {
                items.add(item);
                continue;
            }

            if (ative && item.active == 1) {
                try {
                    Date startReserva = dateFormat.parse(item.dataInicial);
                    Date endReserva = dateFormat.parse(item.dataFinal);
                    if (ConstantsNew.checkIfDateIsBetweenDates(startReserva, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(endReserva, ini, fin, 2)) {
                        items.add(item);
                    }
                } catch (ParseException ex) {
                    items.add(item);
                }
            } else if (inative && item.active == 0) {
                try {
                    Date startReserva = dateFormat.parse(item.dataInicial);
                    Date endReserva = dateFormat.parse(item.dataFinal);
                    if (ConstantsNew.checkIfDateIsBetweenDates(startReserva, ini, fin, 1) || ConstantsNew.checkIfDateIsBetweenDates(endReserva, ini, fin, 2)) {
                        items.add(item);
                    }
                } catch (ParseException ex) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
        return items.size();
    }

}
