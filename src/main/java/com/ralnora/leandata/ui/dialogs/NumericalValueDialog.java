/*
 * Edits one stored number, or two when the dialog id is 2, and reports the results to the host
 * activity, which must implement OnValuesSetListener. onCreateDialog reads the arguments "id",
 * "originalValue" and "originalValue2" and uses the id to pick the title, the units and a display
 * form of the value. applyValues turns the typed text back into stored units, with floors and caps
 * that depend on the id. OK and the keyboard's Done action both run applyValues and then dismiss;
 * Cancel only dismisses.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnora.leandata.R;

public class NumericalValueDialog extends AppCompatDialogFragment implements TextView.OnEditorActionListener {

    /**
     * Selects the title, units, conversions and clamps; ids 1 to 5 have cases, and ids 1 and 2
     * both store milliseconds.
     */
    private int dialogId;
    long originalValue, originalSecondValue;
    private EditText valueEdit, secondValueEdit;

    public interface OnValuesSetListener {
        void onValuesSet(int dialogId, long value1, long value2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dialogId = args.getInt("id");
        originalValue = args.getLong("originalValue");
        originalSecondValue = args.getLong("originalValue2");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int titleStringResourceId;
        // Any id without a case here, including 1, falls back to the disable-interval title.
        switch (dialogId){
            case 2:
                titleStringResourceId = R.string.dialog_edit_sync_details_title;
                break;
            case 3:
                titleStringResourceId = R.string.dialog_edit_significant_transfer_title;
                break;
            case 4:
                titleStringResourceId = R.string.dialog_edit_except_below_battery_level;
                break;
            case 5:
                titleStringResourceId = R.string.dialog_edit_wait_for_wifi_seconds;
                break;
            default:
                titleStringResourceId = R.string.dialog_edit_disable_interval_title;
                break;
        }
        View newView = View.inflate(getActivity(), R.layout.dialog_edit_numerical_values, null);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView negativeBtn = newView.findViewById(R.id.textView_button_negative);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);

        title.setText(titleStringResourceId);
        negativeBtn.setText(R.string.dialog_button_cancel);
        positiveBtn.setText(R.string.dialog_button_OK);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyValues();
                dismiss();
            }});
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }});

        builder.setView(newView);

        TextView units = newView.findViewById(R.id.textView_edit_dialog_units);
        valueEdit = newView.findViewById(R.id.editText_value);
        secondValueEdit = newView.findViewById(R.id.editText_second_value);

        // Only id 2 shows the second field together with its "every" label and second units.
        if(dialogId != 2){
            newView.findViewById(R.id.textView_every).setVisibility(View.GONE);
            newView.findViewById(R.id.textView_edit_dialog_second_units).setVisibility(View.GONE);
            secondValueEdit.setVisibility(View.GONE);
        }

        switch (dialogId){
            case 2:
                // Stored values are milliseconds, truncated for display: 300000 shows as 5 minutes
                // and a second value of 45000 as 45 seconds.
                valueEdit.setText(String.valueOf(originalValue / (60 * 1000)));
                secondValueEdit.setText(String.valueOf(originalSecondValue / 1000));
                secondValueEdit.setOnEditorActionListener(this);
                break;
            case 3:
                units.setText(getString(R.string.text_kBs));
                // Stored bytes per second are shown as kB/s by integer division, so 3000 shows as
                // 2.
                valueEdit.setText(String.valueOf(originalValue / 1024));
                break;
            case 4:
                units.setText("%");
                valueEdit.setText(String.valueOf(originalValue));
                break;
            case 5:
                units.setText(getString(R.string.text_seconds));
                valueEdit.setText(String.valueOf(originalValue));
                break;
            case 1:
                units.setText(getString(R.string.text_minutes) + " " + getString(R.string.text_disable_after_time_range));
                // Same milliseconds-to-minutes truncation as id 2, so 90000 shows as 1.
                valueEdit.setText(String.valueOf((originalValue / 60) / 1000));
                break;
        }
        valueEdit.setOnEditorActionListener(this);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // valueEdit is assigned in onCreateDialog, which the fragment runs before this method;
        // focus goes to the first field and the soft keyboard is asked to open.
        valueEdit.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done from either field applies the values; any other editor action returns false so
        // default handling continues.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            applyValues();
            dismiss();

            return true;
        }
        return false;
    }

    /**
     * Starts from the original values, so an empty field leaves its value unchanged, converts
     * typed numbers back to stored units, and reports both values to the host even when only one
     * changed.
     */
    private void applyValues()
    {
        String valueStr = valueEdit.getText().toString();
        String secondValueStr = ""; // only avail for dialog id 2

        if(dialogId == 2) {
            secondValueStr = secondValueEdit.getText().toString();
        }
        long newValue1 = originalValue;
        long newValue2 = originalSecondValue;

        if(valueStr != null && !valueStr.equals("")) {
            int value = Integer.parseInt(valueStr);

            switch (dialogId){
                case 2:
                    //Minutes
                    newValue1 = (value != 0 ? (value * 60L * 1000) : 60 * 1000);
                    break;
                case 3:
                    //kB/s
                    newValue1 = (value != 0 ? (value * 1024L) : 1024);
                    break;
                case 4:
                    //percents
                    newValue1 = (value > 100 ? 100 : (value != 0 ? value : 1));
                    break;
                case 5:
                    //seconds
                    newValue1 = (value > 60 ? 60 : (value != 0 ? value : 1));
                    break;
                case 1:
                    //minutes, 0 means 5 seconds
                    newValue1 = (value != 0 ? (value * 60L * 1000) : 5000);
                    break;
            }
        }

        if (dialogId == 2) {
            // An empty or "0" entry keeps the original second value.
            if(secondValueStr != null && !secondValueStr.equals("") && !secondValueStr.equals("0")) {
                // Values under 30 seconds are raised to 30, so 20 gives 30000 ms and 45 gives
                // 45000 ms.
                int value2 = Integer.parseInt(secondValueStr);
                //seconds
                newValue2 = (value2 < 30 ? 30000 : value2 * 1000L);
            }
        }

        ((OnValuesSetListener) getActivity()).onValuesSet(dialogId, newValue1, newValue2);
    }
}
