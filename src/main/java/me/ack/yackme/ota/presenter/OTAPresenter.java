/*
 * Drives the firmware update screen by reacting to model events and view events. onCreate restores
 * model state, settings and the saved error message id. onStart binds the service, and onStop
 * unbinds and cancels each timeout, disconnecting and deinitialising only when the activity is
 * finishing. After onConnected calls initOTA, state changes go through onOTAStateChanged, which
 * maps each state to status text, colour, progress bar and button label, and the button's action
 * is chosen from the current state. Errors set errorMessageId, which is shown in the status box
 * and a dialog and saved across configuration changes under "ERROR_DIALOG_SHOWING".
 */
package me.ack.yackme.ota.presenter;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import me.ack.yackme.ota.R;
import me.ack.yackme.ota.common.GenericActivityLifecycleMethods;
import me.ack.yackme.ota.common.Settings;
import me.ack.yackme.ota.model.OTAModelAPI;
import me.ack.yackme.ota.model.OTAModelStateManager;
import me.ack.yackme.ota.view.OTAViewAPI;

/**
 * Responds to user interactions and model events by updating the model and view.
 */
public class OTAPresenter implements GenericActivityLifecycleMethods,
        OTAModelAPI.ModelEventListener, OTAViewAPI.ViewEventListener {
    private static final String TAG = OTAPresenter.class.getSimpleName();

    // This keeps track of whether the error dialog is showing, and if so what message it contains.
    // It is saved in the instance state bundle to allow it to survive configuration changes.
    private int errorMessageId = 0;

    // The activity being run by this OTAPresenter and model
    private WeakReference<Activity> activityRef;

    // Interfaces to model and view
    private OTAModelAPI model;
    private OTAViewAPI view;

    public OTAPresenter(Activity activity, OTAModelAPI model, OTAViewAPI view) {
        activityRef = new WeakReference<Activity>(activity);

        this.model = model;
        this.view = view;
        // The view reports both lifecycle calls and user events to this presenter.
        this.view.registerLifecycleListener(this);
        this.view.registerEventListener(this);

        this.model.init(activity);
        this.model.registerEventListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The model should load and check the settings, and set the initial state
        model.loadState(savedInstanceState);
        // Settings load after state is restored, and the state is read only after both calls have
        // run.
        model.loadSettings(activityRef.get());

        // Get the new state from the model, and load the errorMessageId if saved.
        OTAModelStateManager.State state = model.getState();
        if (savedInstanceState != null) {
            // The key matches the putInt in onSaveInstanceState; 0 is used when nothing was saved.
            errorMessageId = savedInstanceState.getInt("ERROR_DIALOG_SHOWING", 0);

            // Check for error on resume, update the view with the error msg if an error occurred
            if (state == OTAModelStateManager.State.ERROR) {
                // Only the red status and button are restored here; the error dialog itself is not
                // reopened by this method.
                showErrorStatus(errorMessageId);
            }
        } else {
            errorMessageId = R.string.empty;
        }
    }

    @Override
    public void onStart() {
        // Binding here pairs with the unbind in onStop.
        model.bindService(activityRef.get());
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // Cancel any pending disconnect timeout
        model.cancelDisconnectTimeout();
    }

    @Override
    public void onStop() {
        final Activity activity = activityRef.get();
        // Clearing reconnect first means any later onDisconnected finishes the activity instead of
        // calling reconnect.
        model.setReconnect(false);
        model.unbindService(activity);
        model.cancelCommandTimeout();
        model.cancelDisconnectTimeout();
        model.cancelConnectTimeout();
        model.cancelRebootTimeout();

        view.dismissConnectDialog();
        view.dismissDisconnectDialog();

        // Only a finishing activity requests a disconnect and deinit; a stop for any other reason,
        // such as a rotation, leaves the model connected state alone.
        if (activity.isFinishing()) {
            model.disconnect(false, false);
            model.deinit();
        }
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }

    @Override
    public void onConnected(String deviceName) {
        view.setWindowTitle(deviceName);
        view.dismissConnectDialog();
        // Starts the OTA flow once the link is up; progress from here arrives as onOTAStateChanged
        // calls.
        model.initOTA();
    }

    @Override
    public void onDisconnected() {
        // Clear the disconnect timeout
        model.cancelDisconnectTimeout();
        view.dismissDisconnectDialog();

        // The reconnect flag picks between reconnecting after a reboot and leaving the screen;
        // onStop and onBackPressed both clear it.
        if(model.getReconnect()) {
            // Set the top level countdown progress bar max value
            int rebootDelay = (int) model.getRebootDelay();
            // A reboot delay of 5000 gives a bar maximum of 5000, while a delay of 0 or less gives
            // Integer.MAX_VALUE, so the countdown never visibly fills.
            int countdownMax = rebootDelay > 0 ? rebootDelay : Integer.MAX_VALUE;
            view.setProgressBarMax(countdownMax);

            // call reconnect
            model.reconnect();
        } else {
            // Quit the activity
            activityRef.get().finish();
        }
    }

    @Override
    public void onCurrentVersionRead(String version) {
        // Update the current version label in the view
        view.setCurrentVersion(version);
        // If still in the version read state, go on to check for updates
        if (model.getState() == OTAModelStateManager.State.READING_VERSION) {
            model.checkForUpdates(activityRef.get());
        }
    }

    @Override
    public void onUpdateVersionChanged(String version) {
        // An empty string means there is no update version, so the error placeholder text is shown
        // in its place.
        if (!version.contentEquals("")) {
            view.setUpdateVersion(version);
        } else {
            Activity activity = activityRef.get();
            view.setUpdateVersion(activity.getString(R.string.update_version_on_error));
        }
    }

    @Override
    public void onOTAStateChanged(OTAModelStateManager.State state) {

        // The version read starts here, and the state then falls into the READING_VERSION case
        // below, which shows the same view as INITIALISING.
        if (state == OTAModelStateManager.State.READING_VERSION) {
            // Start reading the version, but don't update the view state
            model.readFirmwareVersion();
        }

        // Defaults that each case partly overrides; for example UPDATING keeps the button enabled
        // and the bar visible, turns the bar determinate and sets the label to abort.
        int status = R.string.empty;
        int buttonLabel = R.string.button_check;
        int statusColor = R.color.black;
        boolean progressBarVisible = true;
        boolean progressIndeterminate = true;
        boolean buttonEnabled = true;

        switch (state) {
            case COMPLETE:
                buttonEnabled = true;
                progressIndeterminate = true;
                progressBarVisible = false;
                status = R.string.status_upToDate;
                break;
            case ERROR:
                buttonLabel = R.string.button_check;
                buttonEnabled = true;
                progressBarVisible = false;
                statusColor = R.color.telnetia_red;
                break;
            case CHECKING_FOR_UPDATE:
                buttonLabel = R.string.button_check;
                buttonEnabled = false;
                progressIndeterminate = true;
                status = R.string.status_check;
                break;
            case READING_VERSION:
            case INITIALISING:
                status = R.string.status_init;
                buttonEnabled = false;
                progressIndeterminate = true;
                break;
            case UP_TO_DATE:
                buttonLabel = R.string.button_force;
                buttonEnabled = true;
                progressBarVisible = false;
                status = R.string.status_upToDate;
                break;
            case READY:
                buttonLabel = R.string.button_update;
                buttonEnabled = true;
                progressBarVisible = false;
                status = R.string.status_ready;
                break;
            case UPDATING:
                progressIndeterminate = false;
                buttonLabel = R.string.button_abort;
                status = R.string.status_updating;
                break;
            case REBOOTING:
                buttonLabel = R.string.button_check;
                buttonEnabled = false;
                progressIndeterminate = false;
                status = R.string.status_rebooting;
                break;
            case UPDATING_TRANSITION:
                progressIndeterminate = false;
                buttonLabel = R.string.button_abort;
                status = R.string.status_transition;
                break;
            default:
                buttonLabel = R.string.button_check;
                buttonEnabled = true;
                progressBarVisible = true;
                progressIndeterminate = true;

                showErrorStatus(R.string.error_unexpected);

                statusColor = R.color.telnetia_red;
                break;
        }

        view.setStatus(status, statusColor);
        // Each state change resets progress to 0 before the mode and visibility are applied.
        view.setProgressBar(0);
        view.setProgressBarMode(progressIndeterminate);
        view.setProgressBarVisible(progressBarVisible);
        view.setButtonText(buttonLabel);
        view.setButtonEnabled(buttonEnabled);
    }

    @Override
    public void onProgressUpdateMax(int value) {
        // Also set in onDisconnected from the reboot delay for the reconnect countdown.
        view.setProgressBarMax(value);
    }

    @Override
    public void onProgressUpdate(int value) {
        view.setProgressBar(value);
    }

    @Override
    public void onTransitionUpdateRequired() {
        // The positive answer reaches onDialogPositiveButton, which starts the transition update;
        // the negative answer does nothing.
        view.showDialogWithButtons(
                R.string.title_transition_update,
                R.string.transition_update_msg,
                R.string.transition_update_button_positive,
                R.string.transition_update_button_negative
        );
    }

    @Override
    public void onTransitionUpdateComplete() {

    }

    @Override
    public void onError(OTAModelAPI.Error error) {
        // The abort flag goes to showErrorDialog; each case sets it, and errors not listed fall
        // into default with true.
        boolean abort = true;

        // Handle common error codes
        switch (error) {
            /*******************************************************
             * OTAModel related errors.
             ******************************************************/
            case FAILED_TO_GET_IMAGE:
                errorMessageId = R.string.error_get_failed;
                view.setUpdateVersion(activityRef.get().getString(R.string.update_version_on_error));
                abort = false;
                break;
            case NO_INTERNET:
                errorMessageId = R.string.error_no_internet;
                abort = false;
                break;
            case INIT_FAILED:
                errorMessageId = R.string.error_init_failed;
                abort = true;
                break;
            case ABORT_FAILED:
                errorMessageId = R.string.error_abort_failed;
                abort = false;
                break;
            case SERVICE_BIND_ERROR:
                errorMessageId = R.string.error_connection_setup;
                abort = true;
                break;
            case SERVICE_UNBIND_ERROR:
                errorMessageId = R.string.error_connection_close;
                abort = true;
                break;
            case SERVICE_CONNECTION_LOST:    // common with CONNECTION_LOST
                errorMessageId = R.string.error_connection_lost_message;
                abort = true;
                break;
            case SERVICE_BIND_TIMEOUT:
                errorMessageId = R.string.error_connection_timeout;
                abort = true;
                break;

            /*******************************************************
             * Connection related errors.
             ******************************************************/
            case CONNECT_FAILED:
                errorMessageId = R.string.error_connect_fail;
                abort = true;
                break;
            case DISCONNECT_FAILED:
                // Disconnect-related errors also close the disconnect dialog; DISCONNECT_FAILED
                // and COMMUNICATION_ERROR also cancel its timeout.
                view.dismissDisconnectDialog();
                model.cancelDisconnectTimeout();
                errorMessageId = R.string.discon_err_message;
                abort = true;
                break;
            case DISCONNECT_TIMEOUT:
                view.dismissDisconnectDialog();
                errorMessageId = R.string.discon_timeout_message;
                abort = true;
                break;
            case CONNECTION_LOST:
                errorMessageId = R.string.error_connection_lost_message;
                abort = true;
                break;
            case COMMUNICATION_ERROR:
                view.dismissDisconnectDialog();
                model.cancelDisconnectTimeout();
                errorMessageId = R.string.device_error_message;
                abort = true;
                break;
            case COMMAND_TIMEOUT:
                errorMessageId = R.string.error_comms;
                abort = false;
                break;

            /*******************************************************
             * OTA related error codes.
             ******************************************************/
            case OTA_ERROR_INIT_FAILED:
                errorMessageId = R.string.error_init_failed;
                abort = true;
                break;
            case OTA_ERROR_COMMUNICATION_ERROR:
                errorMessageId = R.string.error_comms;
                abort = false;
                break;
            case OTA_ERROR_UNSUPPORTED_COMMAND:
                errorMessageId = R.string.error_unsupported_command;
                abort = false;
                break;
            case OTA_ERROR_ILLEGAL_STATE:
                errorMessageId = R.string.error_illegal_state;
                abort = false;
                break;
            case OTA_ERROR_VERIFICATION_FAILED:
                errorMessageId = R.string.error_verify_failed;
                abort = false;
                break;
            case OTA_ERROR_INVALID_IMAGE:
                errorMessageId = R.string.error_invalid_image;
                abort = false;
                break;
            case OTA_ERROR_INVALID_CRC:
                errorMessageId = R.string.error_invalid_crc;
                abort = false;
                break;
            case OTA_ERROR_INVALID_HEADER:
                errorMessageId = R.string.error_invalid_header;
                abort = false;
                break;
            case OTA_ERROR_INVALID_IMAGE_SIZE:
                errorMessageId = R.string.error_invalid_size;
                abort = false;
                break;
            case OTA_ERROR_MORE_DATA:
                errorMessageId = R.string.error_more_data;
                abort = false;
                break;
            case OTA_ERROR_INVALID_APPID:
                errorMessageId = R.string.error_invalid_app_id;
                abort = false;
                break;
            case OTA_ERROR_INVALID_VERSION:
                errorMessageId = R.string.error_invalid_version;
                abort = false;
                break;
            case OTA_ERROR_NO_DATA:
                errorMessageId = R.string.error_no_data;
                abort = false;
                break;
            case OTA_ERROR_CONNECT_REBOOT_TRANS:
                errorMessageId = R.string.error_con_fail_reboot_transition;
                abort = true;
                break;
            case OTA_ERROR_CONNECT_REBOOT:
                errorMessageId = R.string.error_con_fail_reboot;
                abort = true;
                break;
            case OTA_ERROR_VERSION_READ_FAILED:
                errorMessageId = R.string.error_version_read_failed;
                // A failed version read clears the current version label.
                view.setCurrentVersion("");
                abort = false;
                break;
            case OTA_ERROR_NO_INTERNET:
                errorMessageId = R.string.error_no_internet;
                abort = false;
                break;
            case OTA_ERROR_FAILED_TO_GET_IMAGE:
                errorMessageId = R.string.error_get_failed;
                view.setUpdateVersion(activityRef.get().getString(R.string.update_version_on_error));
                abort = false;
                break;
            case OTA_ERROR_ABORT_FAILED:
                errorMessageId = R.string.error_abort_failed;
                abort = false;
                break;
            default:
                errorMessageId = R.string.error_unexpected;
                abort = true;
                break;
        }

        // Handle gui related error codes
        view.dismissDisconnectDialog();
        // Whatever the case, both dialogs close and the message goes to the status box and a
        // dialog; errorMessageId keeps the id so onSaveInstanceState can store it.
        view.dismissConnectDialog();
        showErrorStatus(errorMessageId);
        view.showErrorDialog(errorMessageId, abort);
    }

    /**
     * Handles a click of the main button.
     */
    @Override
    public void onButtonClick() {
        // The action matches the labels set in onOTAStateChanged: UP_TO_DATE (force) and READY
        // (update) both start the update, UPDATING and UPDATING_TRANSITION (abort) abort it, and
        // COMPLETE or ERROR check again. States whose button is disabled, such as
        // CHECKING_FOR_UPDATE or REBOOTING, fall to default and do nothing.
        switch (model.getState()) {
            case UP_TO_DATE:
                model.startUpdate(activityRef.get());
                break;
            case READY:
                model.startUpdate(activityRef.get());
                break;
            case UPDATING_TRANSITION:
            case UPDATING:
                model.abortUpdate();
                break;
            case COMPLETE:
            case ERROR:
                model.checkForUpdates(activityRef.get());
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Handles the back button being pressed.
     * This will disconnect from the device, then finish the activity
     */
    @Override
    public void onBackPressed() {
        // With reconnect off, the onDisconnected that follows finishes the activity.
        model.setReconnect(false);
        view.showDisconnectDialog();
        model.disconnect(true, false);
    }

    /**
     * Handles a click of the settings menu item.
     */
    @Override
    public void onSettingsMenuSelected() {
        OTAModelStateManager.State state = model.getState();

        // Only show the settings menu if OTA is not in progress
        if (state != OTAModelStateManager.State.UPDATING
                && state != OTAModelStateManager.State.UPDATING_TRANSITION
                && state != OTAModelStateManager.State.REBOOTING) {
            view.showSettingsMenu(model.getSettings());
        } else {
            view.showDialog(R.string.update_in_progress_error_title, R.string.update_in_progress_error_msg);
        }
    }

    @Override
    public void onSettingsSave(Settings settings) {
        // The settings are saved before the update check, so the check runs with the new values.
        model.saveSettings(activityRef.get(), settings);

        // Check for updates again using the saved settings
        model.checkForUpdates(activityRef.get());
    }

    /**
     * Handles a state save request.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key written here is the one onCreate reads back; model state is saved into the same
        // bundle.
        if (savedInstanceState != null) {
            savedInstanceState.putInt("ERROR_DIALOG_SHOWING", errorMessageId);
            model.saveState(savedInstanceState);
        }
    }

    /**
     * Called when a positive button is clicked by the user.
     */
    @Override
    public void onDialogPositiveButton() {
        // The two-button dialog from onTransitionUpdateRequired is the one this presenter opens,
        // so a positive answer starts the transition update.
        model.startTransitionUpdate(activityRef.get());
    }

    /**
     * Called when a negative button is clicked by the user.
     */
    @Override
    public void onDialogNegativeButton() {}

    /**
     * Displays an error message in the status box and hides other views as necessary
     * @param id    id of message to display
     */
    private void showErrorStatus(int id) {
        // An id of 0 means no message, and the empty string is shown in red in its place; in both
        // branches the progress bar is hidden and the check button is enabled.
        if (id != 0) {
            view.setStatus(id, R.color.telnetia_red);
        } else {
            view.setStatus(R.string.empty, R.color.telnetia_red);
        }

        view.setProgressBarVisible(false);
        view.setButtonText(R.string.button_check);
        view.setButtonEnabled(true);
    }
}
