/*
 * Lets the user choose which apps count as exceptions, starting from a JSON list passed in
 * newInstance. The stored list is bound at once. A background task then merges in launchable apps,
 * sorts them by name, marks which ones run in the foreground or background, and swaps the result
 * in. OK keeps only the enabled entries, serializes them back to JSON and hands them to the
 * hosting DisableExceptActivity; Cancel discards changes.
 */
package com.ralnora.leandata.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.leandata.R;
import com.ralnora.leandata.ui.DisableExceptActivity;
import com.ralnora.leandata.ui.adapters.RunningAppExceptionAdapter;
import com.ralnora.leandata.ui.models.RunningAppExceptionListItem;
import com.ralnora.leandata.utils.DeviceUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RunningAppExceptionsDialog extends AppCompatDialogFragment {

    private List<RunningAppExceptionListItem> exceptions;

    /**
     * The JSON travels in the fragment arguments, so it is available again when the fragment is
     * recreated.
     */
    public static RunningAppExceptionsDialog newInstance(String runningAppExceptions) {
        Bundle args = new Bundle();
        args.putString("runningAppExceptions", runningAppExceptions);
        RunningAppExceptionsDialog fragment = new RunningAppExceptionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        View newView = View.inflate(context, R.layout.dialog_progressbar_listview, null);
        final ListView listView = newView.findViewById(R.id.listView);
        final View progressBar = newView.findViewById(R.id.progressBar);
        TextView title = newView.findViewById(R.id.textView_title);
        TextView negativeBtn = newView.findViewById(R.id.textView_button_negative);
        TextView positiveBtn = newView.findViewById(R.id.textView_button_positive);

        title.setText(R.string.dialog_title_running_app_exceptions);
        negativeBtn.setText(R.string.dialog_button_cancel);
        positiveBtn.setText(R.string.dialog_button_OK);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the exceptions field at click time: before loading ends it holds the
                // deserialized list, afterwards the merged and sorted one.
                List<RunningAppExceptionListItem> exceptionsFilteredEnabled = new ArrayList<>();

                // only save app exceptions which are enabled
                for (RunningAppExceptionListItem exception : exceptions) {
                    if (exception.isEnabled()) {
                        exceptionsFilteredEnabled.add(exception);
                    }
                }

                Gson gson = new Gson();
                String json = gson.toJson(exceptionsFilteredEnabled);

                ((DisableExceptActivity) context).setRunningAppExceptions(json);

                dismiss();
            }});
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }});

        String exceptionsJSON = getArguments().getString("runningAppExceptions");
        Gson gson = new Gson();
        Type type = new TypeToken<List<RunningAppExceptionListItem>>(){}.getType();
        exceptions = gson.fromJson(exceptionsJSON, type);

        // Gson returns null for a null or empty JSON string, so a missing argument yields an empty
        // list rather than a crash in the adapter.
        if(exceptions == null) {
            exceptions = new ArrayList<>();
        }

        // Binds the stored exceptions at once, so OK has a list to filter even if it is pressed
        // before the task finishes.
        listView.setAdapter(new RunningAppExceptionAdapter(context, exceptions));

        // App lookup runs off the main thread, on a copy of the list, so that OK never reads a
        // list the worker is changing. onPostExecute puts the copy in place and swaps the
        // progress bar for the list once loading ends.
        final List<RunningAppExceptionListItem> loadedExceptions = new ArrayList<>(exceptions);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread, so package queries and label loading stay off the main
                // thread.
                List<ApplicationInfo> launchableApps = DeviceUtils.getLaunchableApps(context);

                RunningAppExceptionListItem appItem;
                PackageManager packageManager = context.getPackageManager();

                // add launchable apps to exceptions, skipping ones already in the list
                for(ApplicationInfo appInfo : launchableApps) {
                    appItem = new RunningAppExceptionListItem(appInfo.packageName,
                            appInfo.loadLabel(packageManager).toString(),
                            false, false, false, false);

                    // contains relies on the item's equals; an app equal to one already stored is
                    // not added again, so the stored entry and its flags are kept.
                    if(!loadedExceptions.contains(appItem)) {
                        loadedExceptions.add(appItem);
                    }
                }

                Comparator<RunningAppExceptionListItem> appNameComparator;

                appNameComparator = new Comparator<RunningAppExceptionListItem>() {
                    public int compare(RunningAppExceptionListItem left, RunningAppExceptionListItem right) {
                        // Case-insensitive, so "alpha" sorts before "Beta".
                        return left.getAppName().compareToIgnoreCase(right.getAppName());
                    }
                };

                Collections.sort(loadedExceptions, appNameComparator);

                // Returns items for apps found running; indexOf matches each one back to its entry
                // in the merged list through equals.
                List<RunningAppExceptionListItem> runningApps = DeviceUtils.getRunningExceptionApps(context, loadedExceptions);

                // copy the running state onto the matching list items
                for(RunningAppExceptionListItem runningApp : runningApps) {
                    loadedExceptions.get(loadedExceptions.indexOf(runningApp)).setRunningForeground(runningApp.isRunningForeground());
                    loadedExceptions.get(loadedExceptions.indexOf(runningApp)).setRunningBackground(runningApp.isRunningBackground());

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, so the field swap, the new adapter
                // and the visibility changes all happen where UI work is allowed.
                exceptions = loadedExceptions;
                listView.setAdapter(new RunningAppExceptionAdapter(context, exceptions));
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }.execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(newView);

        AlertDialog dialog = builder.create();
        // Transparent so the layout's own background forms the visible dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
