package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ralnora.leandata.R;
import com.ralnora.leandata.utils.DeviceUtils;

public class RateAppDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View newView = View.inflate(getActivity(), R.layout.dialog_generic, null);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView message = newView.findViewById(R.id.textView_message);
        TextView negativeBtn = newView.findViewById(R.id.textView_button_negative);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);

        newView.findViewById(R.id.checkBox_do_not_show_again).setVisibility(View.GONE);
        newView.findViewById(R.id.textView_button_neutral).setVisibility(View.GONE);

        title.setText(R.string.menu_rate);
        message.setText(R.string.dialog_rate_reminder_message);
        negativeBtn.setText(R.string.dialog_button_no_thanks);
        positiveBtn.setText(R.string.menu_rate);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an installed app store handles the market scheme. With none present,
                // startActivity throws ActivityNotFoundException, which is logged instead of
                // crashing the dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnora.leandata"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DeviceUtils.logError("LeanData.RateAppDialog", "No app store to open");
                }

                // Dismisses whether or not a store opened, so a failed launch does not leave the
                // prompt on screen.
                dismiss();
            }});
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
