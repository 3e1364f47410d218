/*
 * Builds a warning dialog from a custom layout and picks its message, buttons and actions from the
 * integer "id" argument. The id decides three things independently: which message and positive
 * label appear, which of the negative and neutral buttons are shown, and which settings screen the
 * positive button opens before it dismisses. For ids 1 to 3, a "do not show again" checkbox writes
 * a warn flag through the multi-process preferences on every click.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.utils.PreferencesProvider;

public class WarningDialogFragment extends AppCompatDialogFragment {

    /**
     * Assigned fresh on each checkbox click, not when the dialog is created.
     */
    private PreferencesProvider.MultiProcessPreferences preferences;
    private PreferencesProvider.PreferencesEditor editor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read without a null check, so the fragment must be given arguments. A missing "id" key
        // yields 0, which matches no branch and gets the default cellular text with no checkbox
        // and no extra buttons.
        final int id = getArguments().getInt("id");

        // Create the dialog
        View layout =  View.inflate(getActivity(), R.layout.dialog_generic, null);
        final CheckBox dontShowAgainBox = layout.findViewById(R.id.checkBox_do_not_show_again);
        final TextView titleView = layout.findViewById(R.id.textView_title);
        final TextView messageView = layout.findViewById(R.id.textView_message);
        final TextView positiveButton = layout.findViewById(R.id.textView_button_positive);
        final TextView negativeButton = layout.findViewById(R.id.textView_button_negative);
        final TextView neutralButton = layout.findViewById(R.id.textView_button_neutral);

        /*
        *  List of dialog ids:
        * 1- Cellular radio warning
        * 2- Wifi scanning warning
        * 3- Network type warning
        * 4- Usage Stats Permission needed
        * 5- Root needed
        * 6- Battery Optimization warning
        * */

        if(id == 1 || id == 2 || id == 3) {
            // Runs after the checked state has flipped, so the stored flag is the inverse of the
            // box: checking it saves false (stop warning) and unchecking saves true again. Each
            // click commits at once.
            dontShowAgainBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    preferences = PreferencesProvider.getPreferences(getContext().getApplicationContext());
                    editor = preferences.edit();

                    if(id == 1) {
                        editor.putBoolean("warnCellularRadio", !dontShowAgainBox.isChecked()).commit();
                    } else if (id == 2) {
                        editor.putBoolean("warnWifiScanning", !dontShowAgainBox.isChecked()).commit();
                    } else if(id == 3) {
                        editor.putBoolean("warnNetworkMode", !dontShowAgainBox.isChecked()).commit();
                    }
                }
            });
        } else {
            dontShowAgainBox.setVisibility(View.GONE);
        }

        // These defaults cover id 1 and any id not listed below.
        int textResource = R.string.dialog_warning_cellular_radio;
        int textPositive = R.string.dialog_button_OK;
        if(id == 2 ) {
            // For example, id 2 on API 23 or newer gets the Marshmallow text and a "yes" positive
            // label. Its positive button later opens location source settings rather than Wi-Fi IP
            // settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textResource = R.string.dialog_warning_wifi_scanning_always_available_marshmallow;
            } else {
                textResource = R.string.dialog_warning_wifi_scanning_always_available;
            }
            textPositive = R.string.dialog_button_yes;
        } else if (id == 3 ) {
            textResource = R.string.dialog_warning_network_type;
        } else if (id == 4 ) {
            textResource = R.string.dialog_warning_usage_stats_permission;
        } else if (id == 5 ) {
            textResource = R.string.dialog_warning_root_required;
        } else if (id == 6 ) {
            textResource = R.string.dialog_warning_battery_optimization;
            textPositive = R.string.dialog_button_battery_optimization;
        }

        titleView.setText(R.string.dialog_warning_title);
        messageView.setText(textResource);

        positiveButton.setText(textPositive);
        negativeButton.setText(R.string.dialog_button_no);
        neutralButton.setText(R.string.dialog_button_OK);

        // Only id 2 offers a "no" choice, and that button just closes the dialog.
        if(id != 2) { negativeButton.setVisibility(View.GONE); }
        else {
            negativeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }

        // The neutral OK button appears only for id 6, beside the battery optimisation button, and
        // it only dismisses.
        if(id != 6) { neutralButton.setVisibility(View.GONE); }
        else {
            neutralButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ids 1, 3 and 5 open no screen here, so the button only dismisses.
                if(id == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } else {
                        startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                    }
                } else if (id == 4 ) {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } else if (id == 6 ) {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }

                // Dismisses after starting the settings activity. The checkbox preference was
                // already saved on its own click.
                dismiss();
            }
        });

        // Create the actual dialog and return it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only the inflated layout is set, so the builder adds no title or buttons of its own and
        // every control comes from the layout.
        builder.setView(layout);
        // Create an instance to be able to customize (currently for background transparency)
        AlertDialog dialog = builder.create();
        // Only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
