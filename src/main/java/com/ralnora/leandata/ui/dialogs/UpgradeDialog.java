/*
 * Presents three purchase options (monthly subscription, yearly subscription, one-time unlock)
 * with the prices and free-trial lengths passed in newInstance. Each card click passes its fixed
 * SKU string to purchaseSku on the hosting SettingsActivity and then closes the dialog. The same
 * SKU strings are the keys for the price and trial lookups, so they must match the keys the caller
 * filled in.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.SettingsActivity;

import java.util.HashMap;

public class UpgradeDialog extends AppCompatDialogFragment {

    /**
     * Both maps are stored as Serializable arguments, which keeps them available when the fragment
     * is recreated.
     */
    public static UpgradeDialog newInstance(
            HashMap<String, String> skuPrices,
            HashMap<String, Integer> skuFreeTrials) {

        UpgradeDialog fragment = new UpgradeDialog();
        Bundle args = new Bundle();
        args.putSerializable("skuPrices", skuPrices);
        args.putSerializable("skuFreeTrial", skuFreeTrials);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get stored prices
        HashMap<String, String> skuPrices = (HashMap<String, String>) getArguments().getSerializable("skuPrices");
        HashMap<String, Integer> skuFreeTrials = (HashMap<String, Integer>) getArguments().getSerializable("skuFreeTrial");

        // A missing map becomes an empty one, so the lookups below yield null rather than
        // throwing.
        if(skuPrices == null) {
            skuPrices = new HashMap<>();
        }

        if(skuFreeTrials == null) {
            skuFreeTrials = new HashMap<>();
        }

        // Subscription prices go through suffix format strings and trial lengths through a count
        // format; the one-time unlock price is shown as given.
        View newView = View.inflate(getActivity(), R.layout.dialog_upgrade, null);

        ((TextView)newView.findViewById(R.id.textView_price_upgrade_1_month)).setText(getString(R.string.price_monthly_suffix, skuPrices.get("subscription_1_month_09062018")));
        ((TextView)newView.findViewById(R.id.textView_monthly_subscription_free_trial)).setText(getString(R.string.subscription_free_trial, skuFreeTrials.get("subscription_1_month_09062018")));

        ((TextView)newView.findViewById(R.id.textView_price_upgrade_1_year)).setText(getString(R.string.price_yearly_suffix, skuPrices.get("subscription_1_year_20190205")));
        ((TextView)newView.findViewById(R.id.textView_yearly_subscription_free_trial)).setText(getString(R.string.subscription_free_trial, skuFreeTrials.get("subscription_1_year_20190205")));

        ((TextView)newView.findViewById(R.id.textView_price_upgrade_forever)).setText(skuPrices.get("buy_unlock"));

        // Dismissing right after the hand-off leaves the rest of the purchase flow to the
        // activity.
        newView.findViewById(R.id.cardView_upgrade_1_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("subscription_1_month_09062018");

                dismiss();
            }});
        newView.findViewById(R.id.cardView_upgrade_1_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("subscription_1_year_20190205");

                dismiss();
            }});
        newView.findViewById(R.id.cardView_upgrade_forever).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("buy_unlock");

                dismiss();
            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(newView);

        AlertDialog dialog = builder.create();
        // Transparent so the layout's own background forms the visible dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
