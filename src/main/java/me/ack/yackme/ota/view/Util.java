/*
 * Builds and shows the screens' alert, progress and About dialogs. After each dialog is shown, its
 * title and buttons are recoloured with the app's red. The colouring has to run after show(),
 * because the title and button views are looked up on the dialog that is now on screen. Any view
 * that can't be found is skipped.
 */
package me.ack.yackme.ota.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.ack.yackme.ota.R;

/**
 * Dialogs of the two screens.
 */
public class Util {

    /**
     * Shows a message with an OK button that closes it, and finishes the activity when asked.
     */
    public static Dialog showErrorDialog(final Activity activity, int title, int message, final boolean finishOnClose) {
        // Not cancelable, so back or an outside tap can't close it. The OK button is the only way
        // out, and so the only place where finish can happen.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnClose) {
                            activity.finish();
                        }
                    }
                })
                .create();
        show(activity.getResources(), dialog);
        return dialog;
    }

    public static Dialog showProgressDialog(Activity activity, int title, int message) {
        // The title and message ids are resolved to strings first. The final true makes the
        // spinner indeterminate. Only the title is coloured, since this dialog has no alert
        // buttons.
        ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(title), activity.getString(message), true);
        applyDialogTitleColors(activity.getResources(), dialog);
        return dialog;
    }

    /**
     * Opens the About dialog of the screen whose root view is given.
     */
    public static Dialog makeAboutDialog(Activity activity, ViewGroup root) {
        TextView text = new TextView(activity);
        text.setText(R.string.about_msg);
        // Converts 16 dp to pixels: with a density of 2.0 this is 32 px on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setView(text)
                .setPositiveButton(R.string.ok, null)
                .create();
        show(activity.getResources(), dialog);
        return dialog;
    }

    private static void show(Resources resources, Dialog dialog) {
        dialog.show();
        applyDialogTitleColors(resources, dialog);
        applyDialogButtonColors(resources, dialog);
    }

    /**
     * Colours a shown dialog's title.
     */
    public static void applyDialogTitleColors(Resources resources, Dialog dialog) {
        // Looks up the platform's alertTitle id by name at run time. If the lookup or findViewById
        // comes up empty, the null check leaves the colour as it is.
        TextView title = dialog.findViewById(resources.getIdentifier("alertTitle", "id", "android"));
        if (title != null) {
            title.setTextColor(resources.getColor(R.color.telnetia_red));
        }
    }

    /**
     * Colours a shown alert dialog's buttons.
     */
    public static void applyDialogButtonColors(Resources resources, Dialog dialog) {
        // Only alert dialogs have getButton. The positive and negative buttons are coloured, and
        // any button the dialog lacks comes back null and is skipped.
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null) {
                    button.setTextColor(resources.getColor(R.color.telnetia_red));
                }
            }
        }
    }
}
