/*
 * Shows four donation options with prices supplied by the caller and forwards the chosen one to
 * SettingsActivity for purchase. The prices arrive as a map from SKU id to display price and
 * travel in the fragment arguments, so they survive re-creation. Each card click passes its SKU id
 * to purchaseSku and then closes the dialog.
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

public class DonateDialog extends AppCompatDialogFragment {
    public static DonateDialog newInstance(HashMap<String, String> skuPrices) {
        DonateDialog dialog = new DonateDialog();

        Bundle args = new Bundle();
        // HashMap is Serializable, which lets the whole map go into the Bundle, and onCreateDialog
        // reads it back with an unchecked cast.
        args.putSerializable("skuPrices", skuPrices);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HashMap<String, String> skuPrices = (HashMap<String, String>) getArguments().getSerializable("skuPrices");

        View view = View.inflate(getActivity(), R.layout.dialog_donate, null);

        // Without a map the price labels keep the layout's own text. A map missing a key gives
        // null, which setText shows as empty.
        if(skuPrices!=null) {
            ((TextView) view.findViewById(R.id.textView_donate_1)).setText(skuPrices.get("donate_one_dollar"));
            ((TextView) view.findViewById(R.id.textView_donate_2)).setText(skuPrices.get("donate_two_dollars"));
            ((TextView) view.findViewById(R.id.textView_donate_5)).setText(skuPrices.get("donate_five_dollars"));
            ((TextView) view.findViewById(R.id.textView_donate_10)).setText(skuPrices.get("donate_ten_dollars"));
        }

        view.findViewById(R.id.cardView_donate_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("donate_one_dollar");
                // Dismissal follows the purchase call, so the host activity has to be a
                // SettingsActivity or the cast fails before the dialog closes.
                dismiss();
            }
        });

        view.findViewById(R.id.cardView_donate_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("donate_two_dollars");
                dismiss();
            }
        });

        view.findViewById(R.id.cardView_donate_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("donate_five_dollars");
                dismiss();
            }
        });

        view.findViewById(R.id.cardView_donate_10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).purchaseSku("donate_ten_dollars");
                dismiss();
            }
        });

        // Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog customDialog = builder.create();
        // The transparent window background lets the layout's card styling show in place of the
        // default dialog frame.
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return customDialog;
    }
}
