/*
 * Contract between the connect screen and its presenter: the listener types carry button and list
 * taps out, and the other methods let the caller update the list, progress bar, scan button,
 * dialogs and toasts.
 */
package me.ack.yackme.ota.view;

public interface ConnectViewAPI {

    interface OnButtonClickListener {
        void onClick();
    }

    interface OnListItemClickListener {
        void onClick(String name);        // device clicked
    }

    void addToList(String name);          // add line to list

    void startProgressBar();

    void stopProgressBar();

    void enableScanButton();

    void disableScanButton();

    void registerScanButtonHandler(OnButtonClickListener listener);
    void registerListClickHandler(OnListItemClickListener listener);

    void showErrorDialog(int message, boolean finishOnClose);

    void startLocationEnableIntent();

    void showLocationEnableDialog();

    void showConnectingDialog();

    void dismissConnectingDialog();

    void showPermissionsRationaleDialog();

    /**
     * ConnectActivity passes length straight to Toast.makeText.
     */
    void showToast(String text, int length);

    void showPairingDialog();
}
