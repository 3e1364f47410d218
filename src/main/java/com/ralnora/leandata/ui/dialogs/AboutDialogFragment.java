/*
 * Builds the About box from the shared generic dialog layout. It hides the parts of the layout
 * that other dialogs use and fills in the title, the app name followed by its version string, and
 * an OK button that dismisses the fragment. The view is then wrapped in an AlertDialog.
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

public class AboutDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View newView = View.inflate(getActivity(), R.layout.dialog_generic, null);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView message = newView.findViewById(R.id.textView_message);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);

        // Only the title, the version and an OK button are used.
        newView.findViewById(R.id.checkBox_do_not_show_again).setVisibility(View.GONE);
        newView.findViewById(R.id.textView_button_negative).setVisibility(View.GONE);
        newView.findViewById(R.id.textView_button_neutral).setVisibility(View.GONE);

        title.setText(R.string.menu_about);
        // The app name and the version are two separate string resources joined with one space.
        message.setText(getString(R.string.app_name) + " " + getString(R.string.dialog_about_version_number));
        positiveBtn.setText(R.string.dialog_button_OK);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(newView);

        AlertDialog dialog = builder.create();
        // The inflated layout is the dialog's whole content, so the window background is made
        // transparent and only the layout is drawn, without the default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
