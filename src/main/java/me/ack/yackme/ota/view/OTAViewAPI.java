/*
 * Lists what the OTA presenter can do to its screen: titles, version labels, status, a progress
 * bar with a determinate or indeterminate mode, one button and several dialogs. ViewEventListener
 * carries the user's actions back to the presenter. Both listeners are registered through this
 * interface, so the screen calls out only through them.
 */
package me.ack.yackme.ota.view;

import android.os.Bundle;

import me.ack.yackme.ota.common.GenericActivityLifecycleMethods;
import me.ack.yackme.ota.common.Settings;

/**
 * The contract the OTA presenter uses to drive its screen, and the screen's events that the
 * presenter handles. Text, colour and dialog arguments are resource ids.
 */
public interface OTAViewAPI {

    /**
     * Screen events that go to the presenter. onSaveInstanceState passes the Bundle so the
     * presenter can store its own state in it.
     */
    interface ViewEventListener {
        void onButtonClick();
        void onBackPressed();
        void onSettingsMenuSelected();
        void onSettingsSave(Settings settings);
        void onSaveInstanceState(Bundle savedInstanceState);
        void onDialogPositiveButton();
        void onDialogNegativeButton();
    }

    void registerEventListener(ViewEventListener listener);
    void registerLifecycleListener(GenericActivityLifecycleMethods listener);

    void setWindowTitle(String title);
    void setCurrentVersion(String version);
    void setUpdateVersion(String version);
    void setStatus(int text, int colorId);

    void setProgressBar(int progress);
    void setProgressBarMax(int max);
    /**
     * Chooses between a bar that runs without an end and one that fills from setProgress up to
     * setProgressBarMax.
     */
    void setProgressBarMode(boolean isIndeterminate);
    void setProgressBarVisible(boolean visible);

    void setButtonText(int text);
    void setButtonEnabled(boolean enabled);

    void showDialog(int title, int msg);
    void showDialogWithButtons(int title, int msg, int posButton, int negButton);
    /**
     * When finishOnClose is true, closing the dialog also ends the screen.
     */
    void showErrorDialog(int messageId, boolean finishOnClose);
    void showConnectDialog();
    void dismissConnectDialog();
    void showDisconnectDialog();
    void dismissDisconnectDialog();
    void showSettingsMenu(Settings settings);
}
