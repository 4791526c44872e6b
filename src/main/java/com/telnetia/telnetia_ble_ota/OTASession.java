/*
 * Runs one module's firmware update as a state machine on the step field. It fetches an image off
 * the main thread, then sends each command, the image data and the checks through the BLE handler.
 * It moves to the next step only when the handler reports the module's answer, a write's progress
 * or a failure. The handler, callbacks and address are set from outside this class, and each event
 * method ignores calls that do not match the current step. fail returns the session to IDLE, so
 * answers and write failures that arrive later are dropped.
 */
package com.telnetia.telnetia_ble_ota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.telnetia.telnetia_ble.OTABLEHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The OTA session that OTAManager keeps: it fetches images from the firmware server, runs the
 * update over the BLE handler and reports through OTACallbacks.
 *
 * An update sends PREPARE_DOWNLOAD, DOWNLOAD with the image length, the image data, VERIFY with
 * the image CRC and FINISH, each command waiting for the module's status answer (0 for success).
 */
public class OTASession {
    /** The transition image; a module below its version needs it before a newer update */
    static final String TRANSITION_FILE = "truconnect-sfx-1.7.0.1.bin";

    enum UpdateSource { LATEST_ANDROID, LATEST_FALLBACK }

    /**
     * The steps of an OTA operation.
     */
    static final class Step {
        /** Control notifications are being enabled */
        static final int INIT = 1;
        /** No operation is under way */
        static final int IDLE = 2;
        /** An image is being fetched */
        static final int FETCH = 3;
        /** PREPARE_DOWNLOAD waits for its answer */
        static final int PREPARE = 4;
        /** DOWNLOAD waits for its answer */
        static final int DOWNLOAD = 5;
        /** The image is being written */
        static final int WRITE = 6;
        /** VERIFY waits for its answer */
        static final int VERIFY = 7;
        /** FINISH waits for its answer */
        static final int FINISH = 8;
        /** ABORT waits for its answer */
        static final int ABORTED = 9;

        /**
         * The case of each step in OTAManager.updateAbort: 1 to 3 while a command waits for its
         * answer, 4 while the image is written, 5 while nothing waits, 0 where no abort is taken.
         */
        static final int[] stepCases = { 0, 0, 5, 1, 2, 4, 3, 0, 0 };

        private Step() {}
    }

    /**
     * Whether the fetched update is newer than the module's version. Set by onImageFetched.
     */
    boolean updateRequired;
    boolean transitionUpdate;
    /**
     * Set from outside this class. onControlResponse acts on it at the next successful answer, and
     * both startUpdate and completeAbort clear it.
     */
    boolean abortRequested;
    FirmwareVersion deviceVersion;
    OTAFile updateFile;
    OTAFile transitionFile;
    /**
     * True from startUpdate until FINISH, an abort or a failure ends the run.
     */
    boolean otaInProgress;
    OTABLEHandler bleHandler;
    OTACallbacks callbacks;
    String address;
    UpdateSource updateSource;
    OTAState otaState;
    /**
     * One of the Step values. This class never sets it to INIT, so onControlNotifySet acts only
     * after an outside caller has done so.
     */
    int step;

    /** The image being sent */
    private OTAFile image;

    boolean isUpToDate(FirmwareVersion version) {
        // With no update fetched, the module counts as up to date. Otherwise it is up to date when
        // its version is not below the update's version.
        return updateFile == null || !version.isLessThan(updateFile.getVersion());
    }

    /**
     * Fetches the latest image for an empty name, else the named file, then checks it against
     * the module's version. During a transition update, the named file is the transition image,
     * which is sent once fetched.
     *
     * @return true if the check could be started
     */
    boolean checkForUpdates(Context context, final String name) {
        if (callbacks == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        step = Step.FETCH;
        if (!transitionUpdate) {
            // A transition fetch keeps the state that the earlier check left.
            otaState = OTAState.CHECKING_FOR_UPDATE;
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            // Reports no internet through the callbacks but still returns true, because the check
            // itself was started.
            fail(OTAStatus.NO_INTERNET);
            return true;
        }
        // An empty name fetches the latest image. Any other name is appended to the file URL taken
        // from the resources.
        final String url = name.isEmpty() ? app.getString(R.string.ota_latest_url)
                : app.getString(R.string.ota_file_url) + name;
        final Handler main = new Handler(Looper.getMainLooper());
        // The download runs on its own thread, because Android forbids network access on the main
        // thread. The result is posted back, so onImageFetched runs on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data = download(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onImageFetched(name, data);
                    }
                });
            }
        }).start();
        return true;
    }

    private static byte[] download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any answer other than 200 counts as no image.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte blocks until read returns -1 at the end of the stream.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A network or stream failure also gives null, which onImageFetched reports as
            // FAILED_TO_GET_IMAGE.
            return null;
        }
    }

    private void onImageFetched(String name, byte[] data) {
        // An abort or a new init during the fetch drops its result
        if (step != Step.FETCH || callbacks == null) {
            return;
        }
        // Leaving FETCH first means that any later, second result is dropped by the guard above.
        step = Step.IDLE;
        // Data shorter than 12 bytes is rejected without building an OTAFile.
        OTAFile file = data != null && data.length >= 12 ? new OTAFile(data) : null;
        if (file == null || !file.isFileValid()) {
            fail(OTAStatus.FAILED_TO_GET_IMAGE);
        } else if (transitionUpdate && !name.isEmpty()) {
            transitionFile = file;
            if (!startUpdate(transitionFile)) {
                fail(OTAStatus.INIT_FAILED);
            }
        } else {
            updateFile = file;
            FirmwareVersion update = file.getVersion();
            // The transition version is parsed from the file name.
            FirmwareVersion transition = new FirmwareVersion(TRANSITION_FILE);
            updateRequired = !isUpToDate(deviceVersion);
            otaState = updateRequired ? OTAState.READY : OTAState.UP_TO_DATE;
            // With module version D, transition version T and update version U: if D < T < U, the
            // app hears onTransitionUpdateRequired; if D < U ≤ T, it hears onUpdateCheckComplete.
            if (deviceVersion.isLessThan(transition) && transition.isLessThan(update)) {
                callbacks.onTransitionUpdateRequired(address);
            } else {
                callbacks.onUpdateCheckComplete(address, updateRequired, update);
            }
        }
    }

    /**
     * Starts sending an image to the module; onUpdateStart follows once the module has taken
     * PREPARE_DOWNLOAD.
     */
    boolean startUpdate(OTAFile file) {
        if (file == null || bleHandler == null || callbacks == null) {
            return false;
        }
        // The image is kept for the later DOWNLOAD length, the data write and the VERIFY CRC.
        image = file;
        abortRequested = false;
        otaInProgress = true;
        boolean started = send(Step.PREPARE, OTACommand.PREPARE_DOWNLOAD, new byte[0]);
        // Stays true only if the PREPARE_DOWNLOAD write was started.
        otaInProgress = started;
        return started;
    }

    /**
     * Sends the update image once the transition image is in place.
     */
    boolean continueTransitionUpdate() {
        // Clearing the flag makes this run's FINISH report onUpdateComplete instead of
        // onTransitionUpdateComplete.
        transitionUpdate = false;
        otaState = OTAState.UPDATING;
        return startUpdate(updateFile);
    }

    /**
     * Tells the module to abort; onUpdateAbort follows its answer.
     */
    boolean completeAbort() {
        // Cleared so that the answer to ABORT is not taken as another abort request.
        abortRequested = false;
        return send(Step.ABORTED, OTACommand.ABORT, new byte[0]);
    }

    private boolean send(int nextStep, OTACommand command, byte[] payload) {
        // Puts the command's code in front of the payload. PREPARE_DOWNLOAD with an empty payload
        // is a single byte.
        byte[] value = new byte[payload.length + 1];
        value[0] = command.code;
        System.arraycopy(payload, 0, value, 1, payload.length);
        // The step is set before the write, so the answer that follows is matched to this command.
        // A refused write leaves the step set until the caller calls fail.
        step = nextStep;
        return bleHandler.writeOTACommand(address, value);
    }

    private void fail(int code) {
        fail(new OTAStatus(code));
    }

    private void fail(OTAStatus status) {
        // Returning to IDLE makes onControlResponse and onWriteFailed ignore anything still in
        // flight.
        step = Step.IDLE;
        otaInProgress = false;
        transitionUpdate = false;
        otaState = OTAState.ERROR;
        callbacks.onUpdateError(address, status);
    }

    /**
     * The notifications of the OTA control characteristic were set, or failed to be.
     */
    public void onControlNotifySet(boolean success) {
        // Acts only while control notifications are being enabled. Later descriptor writes are
        // ignored.
        if (step != Step.INIT || callbacks == null) {
            return;
        }
        step = Step.IDLE;
        if (success) {
            otaState = OTAState.INITIALISED;
            callbacks.onUpdateInitSuccess(address);
        } else {
            fail(OTAStatus.INIT_FAILED);
        }
    }

    /**
     * The module's firmware revision was read.
     *
     * @param version the revision, or null if it could not be read
     */
    public void onFirmwareRevRead(String version) {
        if (callbacks == null) {
            return;
        }
        // No step check here: a read is reported whatever the session is doing.
        if (version == null) {
            fail(OTAStatus.COMMUNICATION_ERROR);
        } else {
            deviceVersion = new FirmwareVersion(version);
            otaState = OTAState.VERSION_READ;
            callbacks.onUpdateVersionRead(address, version);
        }
    }

    /**
     * The module answered the last command with a status.
     */
    public void onControlResponse(byte[] value) {
        OTAStatus status = new OTAStatus(value);
        // In IDLE no command is waiting, so a stray answer is dropped.
        if (callbacks == null || step == Step.IDLE) {
            return;
        }
        // Any non-zero code, or an empty answer with code -1, fails the run with the module's own
        // status.
        if (status.getCode() != OTAStatus.SUCCESS) {
            fail(status);
        } else if (abortRequested && step != Step.ABORTED) {
            step = Step.ABORTED;
            if (!completeAbort()) {
                fail(OTAStatus.ABORT_FAILED);
            }
        } else if (step == Step.PREPARE) {
            callbacks.onUpdateStart(address);
            // The answer to PREPARE_DOWNLOAD. DOWNLOAD carries the image length.
            sendOrFail(Step.DOWNLOAD, OTACommand.DOWNLOAD, image.getDataLengthBytes());
        } else if (step == Step.DOWNLOAD) {
            // While in WRITE, a successful answer matches no branch and is ignored. The run moves
            // on from onBinaryProgress.
            step = Step.WRITE;
            // The image data is handed to the handler, which writes it in chunks and reports back
            // through onBinaryProgress.
            if (!bleHandler.writeBinary(address, image.getData(OTAFile.BUFFER_COPY))) {
                fail(OTAStatus.COMMUNICATION_ERROR);
            }
        } else if (step == Step.VERIFY) {
            sendOrFail(Step.FINISH, OTACommand.FINISH, new byte[0]);
        } else if (step == Step.FINISH) {
            // On a transition run transitionUpdate is still set here, so the run reports
            // onTransitionUpdateComplete.
            step = Step.IDLE;
            otaInProgress = false;
            otaState = OTAState.COMPLETE;
            if (transitionUpdate) {
                callbacks.onTransitionUpdateComplete(address);
            } else {
                callbacks.onUpdateComplete(address);
            }
        } else if (step == Step.ABORTED) {
            // The answer to ABORT leaves the session ready for a new update.
            step = Step.IDLE;
            otaInProgress = false;
            transitionUpdate = false;
            otaState = OTAState.READY;
            callbacks.onUpdateAbort(address);
        }
    }

    private void sendOrFail(int nextStep, OTACommand command, byte[] payload) {
        if (!send(nextStep, command, payload)) {
            fail(OTAStatus.COMMUNICATION_ERROR);
        }
    }

    /**
     * Image data was written; once all of it is, the module is asked to verify it.
     */
    public void onBinaryProgress(int sent, int total) {
        // Progress is ignored outside WRITE, for example for a chunk confirmed after an abort.
        if (step != Step.WRITE || callbacks == null) {
            return;
        }
        callbacks.onUpdateDataSent(address, sent, total);
        // When the last chunk is confirmed, sent equals total and VERIFY sends the image CRC. A
        // 45-byte image is verified after the 45/45 report.
        if (sent >= total) {
            sendOrFail(Step.VERIFY, OTACommand.VERIFY, image.getCRC());
        }
    }

    /**
     * A write to the module failed or its link dropped during an operation.
     */
    public void onWriteFailed() {
        // No BLE operation is outstanding while IDLE or fetching, so a failure at those times does
        // not belong to the session.
        if (callbacks != null && step != Step.IDLE && step != Step.FETCH) {
            fail(OTAStatus.COMMUNICATION_ERROR);
        }
    }
}
