/*
 * Drives the device-scan screen. It builds the toolbar, progress bar, scan button and device list,
 * then hands a new ConnectModel to a ConnectPresenter, which calls back through the ConnectViewAPI
 * methods. User input goes out through two registered listeners, one for the scan button and one
 * for list taps, and both do nothing until something registers them. Results come back as list
 * labels, progress bar starts and stops, button state changes, toasts and dialogs, and most of
 * those methods wrap their UI work in runOnUiThread so any thread can call them. Lifecycle
 * callbacks, activity results and permission results are all forwarded to the presenter.
 */
package me.ack.yackme.ota.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import me.ack.yackme.ota.R;
import me.ack.yackme.ota.model.ConnectModel;
import me.ack.yackme.ota.model.DeviceList;
import me.ack.yackme.ota.presenter.ConnectPresenter;

public class ConnectActivity extends AppCompatActivity
                             implements ConnectViewAPI {
    static final         String  TAG                    = ConnectActivity.class.getSimpleName();
    private SmoothProgressBar     progressBar;
    private Button                scanButton;
    /**
     * Set only by registerScanButtonHandler; while it is null, a scan click just clears the list.
     */
    private OnButtonClickListener scanButtonClickListener;
    /**
     * Set by registerListClickHandler; while it is null, list taps are ignored.
     */
    OnListItemClickListener listItemClickListener;
    DeviceList               deviceList;
    /**
     * One slot shared by the error, pairing and about dialogs, so showing any of them first closes
     * whichever of them is open.
     */
    Dialog                   errorDialog;
    /**
     * These dialogs are held so onStop can close them; dismissConnectingDialog also nulls
     * connectingDialog, so a second dismiss does nothing.
     */
    private Dialog locationDialog;
    private Dialog connectingDialog;
    private Dialog permissionsDialog;
    private ConnectPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {           // activate app
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);                 // set our view
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);
        // The bar is made visible once here; after that, only setProgressRunning starts or stops
        // its animation.
        progressBar.setVisibility(View.VISIBLE);

        scanButton = findViewById(R.id.scanButton);       // create scan button
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onScanButtonClicked();
            }
        });

        ListView deviceListView = findViewById(R.id.listView);  // initialize list view
        // Rows are inflated from R.layout.listitem, and each label goes into that layout's
        // R.id.textView.
        ArrayAdapter<String> deviceListViewAdapter = new ArrayAdapter<>(this,
                R.layout.listitem, R.id.textView);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The tapped position is turned back into a label through deviceList.get, so the
                // list must still hold the row the user saw; onStart and a scan click both clear
                // it.
                if(listItemClickListener != null)
                    listItemClickListener.onClick(deviceList.get(index));
            }
        });
        // DeviceList gets the adapter and list view built above; addToList and the tap handler
        // both go through it.
        deviceList = new DeviceList(deviceListViewAdapter, deviceListView);

        // The model is initialised with this activity before the presenter is built, and the
        // activity fills two of the presenter's constructor arguments.
        ConnectModel      model     = new ConnectModel();
        model.init(this);
        this.presenter = new ConnectPresenter(this, model, this);
        // This is forwarded last, after every view and listener above exists, so the presenter can
        // call back into the view straight away.
        presenter.onCreate(savedInstanceState);
    }

    // ------------------------------------------------------------
    // Lifecycle and state methods
    // ------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connect, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_about:
                // About reuses the errorDialog slot: the open dialog is closed first and the new
                // one is stored there, so onStop and later error dialogs close it too.
                dismissErrorDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        errorDialog = Util.makeAboutDialog(ConnectActivity.this,
                                findViewById(R.id.connect_view_root));
                    }
                });
                break;
            default:
                // Other ids, including Home/Up, fall through to the default handling.
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows from an earlier visit are dropped before the presenter's onStart can add new ones.
        deviceList.clear();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The presenter stops first, then each dialog this screen may hold is closed.
        presenter.onStop();
        dismissErrorDialog();
        dismissConnectingDialog();
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        if (permissionsDialog != null) {
            permissionsDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    // ------------------------------------------------------------
    // Other event handlers
    // ------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the presenter, including LOC_ENABLE_REQ_CODE from
        // startLocationEnableIntent.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results for the coarse location permission requested in showPermissionsRationaleDialog
        // arrive here.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void onScanButtonClicked() {
        // The list is cleared even when no listener is registered, so a click then just empties
        // it.
        deviceList.clear();
        if (scanButtonClickListener != null) {
            scanButtonClickListener.onClick();
        }
    }

    // ------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------

    public void showPairingDialog() {
        // Uses the same one-at-a-time errorDialog slot as showErrorDialog; false fills the
        // argument that showErrorDialog fills from finishOnClose.
        dismissErrorDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDialog = Util.showErrorDialog(ConnectActivity.this,
                                                   R.string.pairing_title,
                                                   R.string.pairing_msg,
                                                   false);
            }
        });
    }

    public void showPermissionsRationaleDialog() {
        // Built and shown directly on the calling thread, unlike the other dialogs, so this must
        // be called on the UI thread; it is not cancelable, so the user has to pick one of the two
        // buttons.
        permissionsDialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.permission_rationale_title)
                .setCancelable(false)
                .setMessage(R.string.permission_rationale_msg)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only coarse location is requested. The answer arrives in
                        // onRequestPermissionsResult under LOC_ENABLE_REQ_CODE, the same code the
                        // location settings intent uses, but through a different callback.
                        ActivityCompat.requestPermissions(ConnectActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                ConnectPresenter.LOC_ENABLE_REQ_CODE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining leads to the permission-denied error, with finishOnClose true.
                        showErrorDialog(R.string.error_permission_denied, true);
                    }
                })
                .create();
        permissionsDialog.show();
        // Colors are applied after show(), once the dialog's title and buttons exist.
        Resources r = getResources();
        Util.applyDialogTitleColors(r, permissionsDialog);
        Util.applyDialogButtonColors(r, permissionsDialog);
    }

    public void showErrorDialog(final int message, final boolean finishOnClose) {   // presenter can cause error dialogs to be
        // shown
        dismissErrorDialog();                      // we only want one at a time
        // The close is queued ahead of the new dialog, so when this is called from a background
        // thread both runnables still run in that order on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDialog = Util.showErrorDialog(ConnectActivity.this, R.string.error, message, finishOnClose);
            }
        });
    }

    public void showLocationEnableDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the user must either go to settings or press cancel.
                locationDialog = (new AlertDialog.Builder(ConnectActivity.this))
                        .setTitle(R.string.loc_enable_title)
                        .setCancelable(false)
                        .setMessage(R.string.loc_enable_msg)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Opens system settings; onStop then closes this dialog if the
                                // settings screen stops this activity.
                                startLocationEnableIntent();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Refusing is handled like a denied permission: an error that
                                // finishes the activity when it closes.
                                showErrorDialog(R.string.error_loc_disabled, true);
                            }
                        })
                        .create();
                locationDialog.show();
                Resources r = getResources();
                Util.applyDialogTitleColors(r, locationDialog);
                Util.applyDialogButtonColors(r, locationDialog);
            }
        });
    }

    public void showConnectingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new progress dialog, and only the latest is kept in
                // connectingDialog.
                connectingDialog = Util.showProgressDialog(ConnectActivity.this, R.string.progress_title,
                                                                                 R.string.progress_message);
            }
        });
    }

    public void dismissConnectingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectingDialog != null) {
                    // Nulling the field makes repeated dismiss calls harmless.
                    connectingDialog.dismiss();
                    connectingDialog = null;
                }
            }
        });

    }

    public void startProgressBar() {
        setProgressRunning(true);
    }

    public void stopProgressBar() {
        setProgressRunning(false);
    }

    // ------------------------------------------------------------
    // interface methods
    // ------------------------------------------------------------

    public void addToList(final String label) {                // add entry to screen device list

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the adapter behind deviceList may only be
                // changed there.
                deviceList.add(label);
            }
        });

    }


    // ------------------------------------------------------------
    // listeners
    // ------------------------------------------------------------

    public void registerScanButtonHandler(OnButtonClickListener listener) {
        // Only one listener is kept; a later registration replaces the earlier one.
        scanButtonClickListener = listener;
    }


    public void registerListClickHandler(OnListItemClickListener listener) {
        this.listItemClickListener = listener;
    }


    // ------------------------------------------------------------
    // Local and private helpers
    // ------------------------------------------------------------


    @Override
    public void enableScanButton() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Enabled pairs with the telnetia_button_off drawable and disabled with
                // telnetia_button_on, the same pairing OTAActivity.setButtonEnabled uses.
                scanButton.setEnabled(true);
                scanButton.setBackground(getResources().getDrawable(R.drawable.telnetia_button_off));
            }
        });
    }

    @Override
    public void disableScanButton() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                scanButton.setEnabled(false);
                scanButton.setBackground(getResources().getDrawable(R.drawable.telnetia_button_on));
            }
        });
    }

    @Override
    public void showToast(final String text, final int length) {
        // The finishing check runs on the calling thread, so a toast requested while the activity
        // is closing is dropped rather than posted.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(getApplicationContext(), text, length).show();
                }
            });
        }
    }

    private void setProgressRunning(final boolean running) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progressiveStart and progressiveStop are the SmoothProgressBar calls that start
                // and stop the bar's animation.
                if (running)
                    progressBar.progressiveStart();
                else
                    progressBar.progressiveStop();
            }
        });
    }


    /**
     * Opens the system location settings; the result comes back through onActivityResult.
     */
    public void startLocationEnableIntent() {
        // The presenter receives LOC_ENABLE_REQ_CODE in onActivityResult.
        Intent enableLocServ = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(enableLocServ, ConnectPresenter.LOC_ENABLE_REQ_CODE);
    }

    private void dismissErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs before every error, pairing or about dialog is shown and again in onStop;
                // nulling the slot makes a second call do nothing.
                if(errorDialog != null) {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
        });
    }

}    // end class
