/*
 * Shows the firmware update screen: current and update versions, a status line, a progress bar and
 * one action button, all updated through OTAViewAPI setters that post their work with
 * runOnUiThread. An OTAPresenter is created in onCreate. Input goes back through two registered
 * listeners: a ViewEventListener for taps, back presses, dialog buttons, settings saves and saved
 * state, and a GenericActivityLifecycleMethods that receives each lifecycle callback from onCreate
 * to onDestroy. Dialogs share one currentDialog slot, so most show methods close the previous
 * dialog first, and onStop closes whatever remains.
 */
package me.ack.yackme.ota.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.ack.yackme.ota.R;
import me.ack.yackme.ota.common.GenericActivityLifecycleMethods;
import me.ack.yackme.ota.common.Settings;
import me.ack.yackme.ota.model.OTAModel;
import me.ack.yackme.ota.presenter.OTAPresenter;

public class OTAActivity extends AppCompatActivity implements OTAViewAPI {
	private static final String TAG        = OTAActivity.class.getSimpleName();

	private TextView currentVersionView;
	private TextView updateVersionView;
	private TextView statusView;
	private ProgressBar progressBar;
	private Button actionButton;

	private Dialog currentDialog;
	/**
	 * Null until registerLifecycleListener is called; each lifecycle forward checks for null, so
	 * callbacks that come before registration are dropped.
	 */
	private GenericActivityLifecycleMethods lifecycleListener;
	OTAViewAPI.ViewEventListener viewEventListener;
	OTAPresenter presenter;
	/**
	 * Guards against stacked settings dialogs; see showSettingsMenu.
	 */
	private boolean settingsMenuOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		currentVersionView = findViewById(R.id.textview_current_version);
		updateVersionView = findViewById(R.id.textview_update_version);
		updateVersionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the update version text is reported as onSettingsMenuSelected.
				viewEventListener.onSettingsMenuSelected();
			}
		});
		statusView = findViewById(R.id.textview_status);
		progressBar = findViewById(R.id.progressbar);
		actionButton = findViewById(R.id.button);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Button taps are dropped until a ViewEventListener is registered.
				if (viewEventListener != null) {
					viewEventListener.onButtonClick();
				}
			}
		});

		// The presenter is built before the forward below, so a lifecycle listener registered
		// during its construction already receives onCreate, and one registered later misses it.
		presenter = new OTAPresenter(this, new OTAModel(this), this);
		if (null != lifecycleListener) {
			lifecycleListener.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (null != lifecycleListener) {
			lifecycleListener.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != lifecycleListener) {
			lifecycleListener.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != lifecycleListener) {
			lifecycleListener.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are closed before the lifecycle listener hears onStop.
		dismissCurrentDialog();
		if (null != lifecycleListener) {
			lifecycleListener.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != lifecycleListener) {
			lifecycleListener.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != viewEventListener) {
			// The listener writes its own state into the same bundle that super has just filled.
			viewEventListener.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ota, menu);
		// Returning super's result leaves the decision on showing the menu to the default
		// handling.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes the activity on its own; what happens is up
		// to the listener, and with no listener back does nothing.
		if (null != viewEventListener) {
			viewEventListener.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.action_about:
				// About takes the shared slot, so onStop and later dialogs close it.
				dismissCurrentDialog();
				currentDialog = Util.makeAboutDialog(this, findViewById(R.id.ota_view_root));
				currentDialog.show();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void setCurrentVersion(final String version) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentVersionView.setText(version);
			}
		});
	}

	@Override
	public void setUpdateVersion(final String version) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateVersionView.setText(version);
			}
		});
	}

	@Override
	public void setProgressBarMax(final int max) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax(max);
			}
		});
	}

	@Override
	public void setProgressBarMode(final boolean isIndeterminate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setIndeterminate(isIndeterminate);
			}
		});
	}

	@Override
	public void setStatus(final int text, final int colorId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusView.setText(text);
				// colorId is a color resource id resolved here, and text is a string resource id.
				statusView.setTextColor(getResources().getColor(colorId));
			}
		});

	}

	@Override
	public void setButtonText(final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				actionButton.setText(text);
			}
		});
	}

	@Override
	public void setButtonEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				actionButton.setEnabled(enabled);
				// Enabled uses telnetia_button_off and disabled uses telnetia_button_on, matching
				// ConnectActivity's scan button.
				int drawable = enabled ? R.drawable.telnetia_button_off
						: R.drawable.telnetia_button_on;
				actionButton.setBackground(getResources().getDrawable(drawable));
			}
		});
	}

	@Override
	public void showDialog(final int title, final int msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Already on the UI thread here, so the old dialog is closed at once, before the
				// new one takes the slot.
				dismissCurrentDialog();
				currentDialog = Util.showErrorDialog(OTAActivity.this, title, msg, false);
			}
		});
	}

	@Override
	public void showDialogWithButtons(final int title, final int msg, final int posButton, final int negButton) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(OTAActivity.this);
				// Not cancelable, so the dialog ends only through one of its two buttons, and each
				// button is reported to the listener.
				currentDialog = builder.setTitle(title)
				                       .setMessage(msg)
				                       .setCancelable(false)
				                       .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
					                       @Override
					                       public void onClick(DialogInterface dialog, int which) {
						                       dialog.dismiss();
						                       viewEventListener.onDialogPositiveButton();
					                       }
				                       })
				                       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
					                       @Override
					                       public void onClick(DialogInterface dialog, int which) {
						                       dialog.dismiss();
						                       viewEventListener.onDialogNegativeButton();
					                       }
				                       })
				                       .create();
				currentDialog.show();
			}
		});
	}

	@Override
	public void showConnectDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
				// No progress dialog is opened on an activity that is finishing, though the old
				// dialog is still closed.
				if (!isFinishing()) {
					String       title   = getString(R.string.progress_title);
					String       msg     = getString(R.string.progress_message);

					currentDialog = ProgressDialog.show(OTAActivity.this, title, msg);
					// Back cancels this dialog, and cancelling only closes it without telling the
					// listener anything.
					currentDialog.setCancelable(true);

					currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	@Override
	public void dismissConnectDialog() {
		// Closes whatever sits in currentDialog, which is the connect dialog only if nothing has
		// replaced it; dismissDisconnectDialog works the same way.
		dismissCurrentDialog();
	}

	@Override
	public void registerEventListener(OTAViewAPI.ViewEventListener listener) {
		this.viewEventListener = listener;
	}

	@Override
	public void registerLifecycleListener(GenericActivityLifecycleMethods listener) {
		this.lifecycleListener = listener;
	}

	@Override
	public void setWindowTitle(final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle(title);
			}
		});
	}

	@Override
	public void setProgressBar(final int progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}

	@Override
	public void setProgressBarVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE keeps the bar's layout space, so hiding it does not shift the views
				// around it.
				int visibility = visible ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE;
				progressBar.setVisibility(visibility);
			}
		});
	}

	@Override
	public void showDisconnectDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stored in the shared slot, so dismissDisconnectDialog or onStop closes it.
				currentDialog = Util.showProgressDialog(OTAActivity.this,
				                                        R.string.disconnect_dialog_title,
						                                R.string.disconnect_dialog_message);
			}
		});
	}

	@Override
	public void showErrorDialog(int messageId, boolean finishOnClose) {
		// Builds the dialog directly on the calling thread, so this expects the UI thread; there
		// the queued close runs at once, before the new dialog takes the slot.
		dismissCurrentDialog();
		currentDialog = Util.showErrorDialog(this,
				R.string.error,
				messageId,
				finishOnClose);
	}

	@Override
	public void dismissDisconnectDialog() {
		dismissCurrentDialog();
	}

	@Override
	public void showSettingsMenu(final Settings settings) {
		// The flag blocks stacked settings dialogs. It is set before posting, so a second call
		// made before the runnable runs is also ignored. Closing the dialog, by any path, clears it.
		if (!settingsMenuOpen) {
			settingsMenuOpen = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(OTAActivity.this);
					LayoutInflater      inflater = getLayoutInflater();
					// The root supplies the layout parameters for inflation, and attachToRoot
					// false leaves the view for the dialog to hold.
					final View dialogView = inflater.inflate(R.layout.settings_dialog,
							findViewById(R.id.ota_view_root),
							false);
					final EditText text = dialogView.findViewById(R.id.settings_editText);
					text.setText(settings.getFirmwareFilename());
					final CheckBox box = dialogView.findViewById(R.id.settings_use_latest_checkbox);
					// When use-latest is set, the filename box starts disabled; the checkbox
					// listener keeps the box and field in step as the box changes.
					if (settings.useLatest()) {
						text.setEnabled(false);
						box.setChecked(true);
					}
					else {
						text.setEnabled(true);
						box.setChecked(false);
					}
					box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								text.setEnabled(false);
								return;
							}
							else {
								text.setEnabled(true);
							}
						}
					});
					builder
					       .setView(dialogView)
					       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						       @Override
						       public void onClick(DialogInterface dialog, int id) {
							       // The field is looked up through the dialog; if it is missing,
							       // nothing is saved, and the dismiss listener still clears the
							       // flag when the button closes the dialog.
							       EditText editText = ((Dialog) dialog).findViewById(R.id.settings_editText);
							       if (editText != null) {
								       // The caller's Settings object is changed in place and then
								       // handed to onSettingsSave; for example, typing a name with
								       // the box checked stores that name and useLatest true
								       // together.
								       settings.setFirmwareFilename(editText.getText().toString());
								       settings.setUseLatest(box.isChecked());
								       viewEventListener.onSettingsSave(settings);
								       settingsMenuOpen = false;
							       }
						       }
					       })
					       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						       @Override
						       public void onClick(DialogInterface dialog, int which) {
							       settingsMenuOpen = false;
							       // Cancel clears the flag and closes the settings dialog through
							       // the shared slot.
							       dismissCurrentDialog();
						       }
					       })
					       .setCancelable(false)
					       .setTitle(R.string.settings_title);
					currentDialog = builder.create();
					// Covers every close path, including dismissCurrentDialog from onStop or from
					// another dialog, so the flag is cleared whenever this dialog goes away.
					currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							settingsMenuOpen = false;
						}
					});
					currentDialog.show();
					// Colors are applied after show(), once the dialog's title and buttons exist.
					Resources r = getResources();
					Util.applyDialogButtonColors(r, currentDialog);
					Util.applyDialogTitleColors(r, currentDialog);
				}
			});
		}
	}

	private void dismissCurrentDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nulling the slot makes the dismiss-connect and dismiss-disconnect calls harmless
				// when nothing is open.
				if (currentDialog != null) {
					currentDialog.dismiss();
					currentDialog = null;
				}
			}
		});
	}
}
