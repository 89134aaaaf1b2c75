/*
 * Shows an alert with a continue button and a quit button, and forwards each click to the hosting
 * activity. The host is captured in onAttach, which runs before onCreateDialog, so the button
 * handlers can rely on the listener being set.
 */
package com.galvotix.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells that no network was found at start and lets the user go on or quit.
 */
public class NoticeDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NoticeDialogListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mListener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Ei verkkoyhteyttä");
        builder.setMessage("Verkkoyhteyttä ei löytynyt. Jatketaanko silti?");
        builder.setPositiveButton("Jatka", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The fragment itself is passed so the host can tell which dialog answered. What
                // happens next, such as loading the page or finishing, is up to the host.
                mListener.onDialogPositiveClick(NoticeDialogFragment.this);
            }
        });
        builder.setNegativeButton("Lopeta", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDialogNegativeClick(NoticeDialogFragment.this);
            }
        });
        return builder.create();
    }
}
