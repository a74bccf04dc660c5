/*
 * Checks whether a cutter device is reachable over USB or Bluetooth before the print step. The
 * chosen devices live as extras on this activity's own intent ("device" for USB,
 * "bluetooth_device" for Bluetooth, beside the required "face"). refreshDeviceState reads them
 * back, configures the cutter through ServiceLocator's configurator, and sets the status text and
 * the validate button. USB attach and detach broadcasts arrive through UsbReceiver. On the
 * Bluetooth path, matching LE-only bonds are unpaired, a bonded classic or dual device is picked,
 * and a connection is opened under a progress dialog; on connect the device is stored and the link
 * dropped. onCreateActivity builds the Bluetooth manager, and onStart, onStop and onActivityResult
 * then use it without a null check.
 */
package cristi.firstcut.deepest.cut.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.cut.service.bluetooth.BinarySocketReader;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceItem;
import cristi.firstcut.deepest.cut.service.bluetooth.BluetoothDeviceType;
import cristi.firstcut.deepest.home.activity.HomeActivity;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.qrcode.activity.BarcodeProcessingActivity;
import cristi.firstcut.deepest.service.CutterConfigurator;
import cristi.firstcut.deepest.service.ServiceLocator;
import cristi.firstcut.deepest.usb2.IntentFactory;
import cristi.firstcut.deepest.usb2.UsbReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import ro.creditmad.shieldup.R;

public class UsbCutterCheckActivity extends BaseActivity
        implements UsbReceiver.UsbListener, EasyPermissions.PermissionCallbacks {

    /**
     * Static, so every instance shares it. The enable and disable methods change it only below API
     * 26, while onAttached sets it to true on any version. connectUsbDevice reads it after a
     * successful USB configuration to choose between the connected and the replace-cutter status.
     */
    private static boolean cutterCompatible = true;

    /**
     * Non-null exactly while the receiver is registered, so registerUsbReceiver and
     * unregisterUsbReceiver use it as their guard and neither acts twice.
     */
    private UsbReceiver usbReceiver;
    private TextView statusText;
    private Button validateButton;
    private Button bluetoothButton;
    private TextView bluetoothFoundText;

    /**
     * Built in initBluetoothManager and set to null by releaseBluetoothManager from onDestroy.
     */
    private Bluetooth bluetoothManager;

    /**
     * Holds at most one tracked dialog. Both connect paths dismiss the old dialog before storing a
     * new one, so a shown dialog is never left without a reference.
     */
    ProgressDialog progressDialog;

    /**
     * No callback means no button, and the dialog is not cancelable, so only dismissProgressDialog
     * can close it; both connect paths use this form.
     */
    private ProgressDialog createProgressDialog() {
        return createProgressDialog(null);
    }

    /**
     * When a callback is given, a Cancel button runs callback.onCancel and then dismisses this
     * local dialog.
     */
    private ProgressDialog createProgressDialog(final DialogCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(this, R.style.DarkTheme);
        dialog.setTitle(getString(R.string.scanning_title));
        dialog.setMessage(getString(R.string.scanning_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (callback != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    callback.onCancel();
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * Clears the field after dismissing, so a repeated call, such as the one in onDestroy after a
     * connect result, does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shown when configureForUsb succeeded but cutterCompatible is false, so the validate button
     * stays disabled even though configuration did not throw.
     */
    private void showReplaceCutterStatus() {
        statusText.setText(R.string.usb_device_status_message_replace_cutter);
        validateButton.setEnabled(false);
    }

    /**
     * Removes this listener before unregistering and then clears the field, so later calls return
     * early and registerUsbReceiver could build a fresh receiver.
     */
    private void unregisterUsbReceiver() {
        if (usbReceiver == null) {
            return;
        }
        usbReceiver.removeListener(this);
        unregisterReceiver(usbReceiver);
        usbReceiver = null;
    }

    /**
     * On API 26 and above both methods leave the flag untouched, so there it only ever holds true.
     */
    public static void disableCutterCompatibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cutterCompatible = false;
        }
    }

    public static void enableCutterCompatibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cutterCompatible = true;
        }
    }

    /**
     * Used after successful USB or Bluetooth configuration; enabling validate is the only way this
     * screen arms the button.
     */
    private void showConnectedStatus() {
        statusText.setText(R.string.usb_device_status_message_connected);
        validateButton.setEnabled(true);
    }

    /**
     * Passes null to the same methods initBluetoothManager used, plus setDiscoveryCallback. Calls after the first are
     * no-ops.
     */
    private void releaseBluetoothManager() {
        if (bluetoothManager == null) {
            return;
        }
        bluetoothManager.setBluetoothCallback(null);
        bluetoothManager.setDiscoveryCallback(null);
        bluetoothManager.setCallbackOnUI(null);
        bluetoothManager = null;
    }

    /**
     * Returns the first classic or dual-mode bonded device whose name starts with one of the three
     * type names. LE-only entries and unnamed devices are skipped. With several matches, the order
     * from getPairedDevices() decides. Returns null when none match.
     */
    private BluetoothDevice findPortraitBondedDevice() {
        // Reads the bonded list again on every call, so it sees the state left by
        // unpairPortraitDevices just before.
        for (BluetoothDevice device : bluetoothManager.getPairedDevices()) {
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL) {
                continue;
            }
            if (device.getName() != null &&
                    (device.getName().startsWith(BluetoothDeviceType.PORTRAIT2.getName()) || device.getName().startsWith(BluetoothDeviceType.PORTRAIT3.getName())
                            ||device.getName().startsWith(BluetoothDeviceType.CAMEO4.getName()))) {
                return device;
            }
        }
        return null;
    }

    /**
     * Both steps read bluetoothManager.getPairedDevices(), so this needs initBluetoothManager to
     * have run. The unpair step touches only LE-only entries, and the search skips LE-only entries
     * anyway.
     */
    private BluetoothDevice unpairAndFindDevice() {
        unpairPortraitDevices();
        return findPortraitBondedDevice();
    }

    /**
     * Without the Bluetooth feature the user gets a toast and a disabled button, but the manager
     * is still built and wired, so the lifecycle methods that dereference it keep working.
     * setCallbackOnUI(this) has the library deliver its callbacks on this activity's UI thread,
     * which the callbacks need because they touch views and dialogs.
     */
    private void initBluetoothManager() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            bluetoothButton.setEnabled(false);
        }
        bluetoothManager = new Bluetooth(this);
        bluetoothManager.setCallbackOnUI(this);
        bluetoothManager.setBluetoothCallback(bluetoothStateListener);
        bluetoothManager.setReader(BinarySocketReader.class);
    }

    /**
     * The receiver passes attach and detach events to onAttached and onDetached below. Returning
     * early when a receiver already exists keeps a second registration from happening.
     */
    private void registerUsbReceiver() {
        if (usbReceiver != null) {
            return;
        }
        usbReceiver = new UsbReceiver();
        usbReceiver.addListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    /**
     * CLEAR_TOP with NEW_TASK brings the home screen forward, and finish() keeps this screen off
     * the back stack. onCreateActivity still runs its remaining setup after this call.
     */
    private void goToHome() {
        Intent intent = IntentFactory.newIntent(this, HomeActivity.class, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Lets each dialog builder report which button was pressed. Callers that do nothing on one
     * branch leave that method empty.
     */
    public interface DialogCallback {
        void onCancel();

        void onConfirm();
    }


    /**
     * With a callback there are two buttons: OK runs onConfirm and Cancel runs onCancel, each then
     * cancelling the dialog. With a null callback only one negative button, labelled OK, is added,
     * and it just cancels.
     */
    private AlertDialog buildCallbackDialog(Context context, int titleId, int msgId, final DialogCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DarkTheme);

        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(msgId);

        if (callback != null) {
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                    dialog.cancel();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.cancel();
                }
            });
        } else {
            alertDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dialog.cancel();
                }
            });
        }

        return alertDialogBuilder.create();
    }

    /**
     * Takes an already formatted message string rather than a resource id, so callers can build
     * text at run time.
     */
    private AlertDialog buildMessageDialog(Context context, int titleId, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DarkTheme);

        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Uses the avail_cutter image on API 28 and above and avail_cutter8 below. Each button
     * dismisses the dialog and then calls the callback, but only when a callback exists; with
     * null, as from onBluetoothDeviceFound, the handlers do nothing themselves.
     */
    private AlertDialog buildUnavailableDialog(Context context, final DialogCallback callback) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_layout, null);
        ImageView imageView = promptsView.findViewById(R.id.ivDialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageView.setImageResource(R.drawable.avail_cutter);
        } else {
            imageView.setImageResource(R.drawable.avail_cutter8);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DarkTheme);

        alertDialogBuilder.setMessage(R.string.alert_dialog_bluetooth_portrait_unavailable_message);
        alertDialogBuilder.setTitle(R.string.alert_dialog_bluetooth_unavailable_title);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    dialog.dismiss();
                    callback.onConfirm();
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    dialog.dismiss();
                    callback.onCancel();
                }
            }
        });

        alertDialogBuilder.setView(promptsView);

        return alertDialogBuilder.create();
    }

    /**
     * Passing null gives the single-button form of buildCallbackDialog, which is what
     * onUserDeniedActivation uses.
     */
    private AlertDialog buildUnavailableAlert(Context context, DialogCallback callback) {
        return buildCallbackDialog(context, R.string.alert_dialog_bluetooth_unavailable_title,
                R.string.alert_dialog_bluetooth_unavailable_message, callback);
    }

    /**
     * The name is inserted with String.format; onConnectError passes an empty string when the
     * device is null.
     */
    private AlertDialog buildBluetoothBlueAlert(Context context, String name) {
        return buildMessageDialog(context, R.string.alert_dialog_bluetooth_unavailable_title,
                String.format(context.getString(R.string.alert_dialog_bluetooth_portrait_blue_message), name));
    }

    /**
     * Only onBluetoothOn, onUserDeniedActivation and onBluetoothOff act. The first retries the
     * connection and re-enables the button, the second shows the unavailable alert with an OK
     * button only, and the third drops the current selection.
     */
    private BluetoothCallback bluetoothStateListener = new BluetoothCallback() {
        @Override
        public void onBluetoothTurningOn() {
        }

        @Override
        public void onBluetoothTurningOff() {
        }

        @Override
        public void onBluetoothOn() {
            connectDiscoveredDevice();
            bluetoothButton.setEnabled(true);
        }

        @Override
        public void onUserDeniedActivation() {
            buildUnavailableAlert(UsbCutterCheckActivity.this, null).show();
        }

        @Override
        public void onBluetoothOff() {
            clearBluetoothDevice();
            refreshDeviceState();
        }
    };

    /**
     * doBluetooth supplies a callback whose confirm branch drops the stored Bluetooth selection.
     */
    private AlertDialog buildAlreadySelectedDialog(Context context, DialogCallback callback) {
        return buildCallbackDialog(context, R.string.alert_dialog_bluetooth_already_selected_title,
                R.string.alert_dialog_bluetooth_already_selected_message, callback);
    }

    /**
     * Called only from onDeviceConnected, after the progress dialog is gone.
     */
    private void onBluetoothDeviceFound(BluetoothDevice device) {
        if (device == null) {
            AlertDialog dialog = buildUnavailableDialog(this, null);
            dialog.show();
        } else {
            Log.d("UsbCutterCheckActivity", "Bonded Device " + device.toString());
            // The span colours only the first occurrence of the name. For example, with the text
            // "Found: AB" and the name "AB", indexOf gives 7 and the span covers 7 to 9.
            int textColor = getResources().getColor(R.color.colorAccent);

            String deviceFoundStr = getString(R.string.bluetooth_device_found, device.getName());
            int deviceNameIndex = deviceFoundStr.indexOf(device.getName());

            SpannableString spannable = new SpannableString(deviceFoundStr);
            spannable.setSpan(new ForegroundColorSpan(textColor), deviceNameIndex, deviceNameIndex + device.getName().length(), 0);
            bluetoothFoundText.setText(spannable);

            // Storing the item and then refreshing makes connectBluetoothItem run, but only if no
            // USB device is found first, because refreshDeviceState checks USB first.
            setBluetoothExtra(BluetoothDeviceItem.createBluetoothDeviceItem(device));
            refreshDeviceState();
        }
    }

    /**
     * Unlike connectUsbDevice, success here always shows the connected status and ignores
     * cutterCompatible. On ConfigException the status shows the localized message, validate is
     * disabled, and an OK-only alert shows ex.getMessage().
     */
    private void connectBluetoothItem(BluetoothDeviceItem bluetoothItem, FaceParcel face) {
        try {
            ServiceLocator.getCutterConfigurator().configureForBluetooth(
                    bluetoothItem, face, UsbCutterCheckActivity.this);
            Log.d("UsbCutterCheckActivity", "Device " + bluetoothItem.getName() + " " + bluetoothItem.getAddress());
            showConnectedStatus();
        } catch (CutterConfigurator.ConfigException ex) {
            statusText.setText(ex.getLocalizedMessage());
            validateButton.setEnabled(false);

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    UsbCutterCheckActivity.this, R.style.DarkTheme);
            alert.setMessage(ex.getMessage());
            alert.setPositiveButton(android.R.string.ok, null);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();

        }
    }

    /**
     * The "bluetooth_device" key is shared with setBluetoothExtra and the check in doBluetooth, so
     * all three must change together.
     */
    private BluetoothDeviceItem getBluetoothExtra(Intent intent) {
        return intent.getParcelableExtra("bluetooth_device");
    }

    /**
     * Request code 10003 is matched in onActivityResult, which retries the connection when the
     * user returns.
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intent, 10003);
    }

    /**
     * The selection lives on this activity's intent, which refreshDeviceState reads back and
     * goToPrintPage hands to IntentFactory for the next screen.
     */
    private void setBluetoothExtra(BluetoothDeviceItem value) {
        getIntent().putExtra("bluetooth_device", value);
    }

    /**
     * Empties the extra and the found text and then refreshes, so with no USB device the status
     * falls back to not connected and validate is disabled.
     */
    private void clearBluetoothDevice() {
        setBluetoothExtra(null);
        bluetoothFoundText.setText("");
        refreshDeviceState();
    }

    /**
     * Only onDeviceConnected and onConnectError act. Both dismiss the progress dialog, which otherwise cannot be closed by the
     * user.
     */
    private DeviceCallback discoveryListener = new DeviceCallback() {
        @Override
        public void onError(int errorCode) {
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, String message) {

        }

        @Override
        public void onMessage(byte[] packet) {
        }

        // A null device is allowed here; onBluetoothDeviceFound then shows the unavailable dialog.
        // disconnect() is called only after the result has been handled.
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            dismissProgressDialog();
            onBluetoothDeviceFound(device);
            bluetoothManager.disconnect();
        }

        // Reports the failure by device name and leaves any earlier selection in place.
        @Override
        public void onConnectError(BluetoothDevice device, String message) {
            dismissProgressDialog();
            AlertDialog dialog = buildBluetoothBlueAlert(UsbCutterCheckActivity.this, (device != null ? device.getName() : ""));
            dialog.show();
        }
    };

    /**
     * Unlike connectDiscoveredDevice, this silently returns when permissions are missing and shows
     * no dialog when nothing matches. It only clears an earlier selection, because onStart calls
     * it on every return to the foreground.
     */
    private void startBluetoothDiscovery() {
        if (hasBluetoothPermissions() == false) {
            return;
        }

        BluetoothDevice bluetoothDevice = unpairAndFindDevice();
        if (bluetoothDevice == null) {
            clearBluetoothDevice();
        }
        if (bluetoothDevice != null) {
            try {
                dismissProgressDialog();
                progressDialog = createProgressDialog();
                progressDialog.show();
                // Discovery is cancelled before connecting because an ongoing scan slows an RFCOMM
                // connection. The device callback is attached before connectToDevice, so the
                // result reaches discoveryListener.
                bluetoothManager.getBluetoothAdapter().cancelDiscovery();
                bluetoothManager.setDeviceCallback(discoveryListener);
                bluetoothManager.connectToDevice(bluetoothDevice);
            } catch (Exception e) {
                Log.e("UsbCutterCheckActivity", "Exception " + e.getMessage(), e);
                dismissProgressDialog();
                bluetoothManager.setDeviceCallback(null);
            }
        }
    }

    /**
     * Reached from the button, from onBluetoothOn, from a permission grant and on return from
     * settings. When permissions are missing it asks for them; when no bonded device matches it
     * offers Bluetooth settings instead of clearing the selection.
     */
    private void connectDiscoveredDevice() {
        if (hasBluetoothPermissions()) {
            BluetoothDevice bluetoothDevice = unpairAndFindDevice();
            if (bluetoothDevice != null) {
                try {
                    dismissProgressDialog();
                    progressDialog = createProgressDialog();
                    progressDialog.show();
                    bluetoothManager.getBluetoothAdapter().cancelDiscovery();
                    bluetoothManager.setDeviceCallback(discoveryListener);
                    bluetoothManager.connectToDevice(bluetoothDevice);
                } catch (Exception e) {
                    Log.e("UsbCutterCheckActivity", "Exception " + e.getMessage(), e);
                    dismissProgressDialog();
                    bluetoothManager.setDeviceCallback(null);
                }
            } else {
                // On confirm this opens the system Bluetooth settings with code 10003, so coming
                // back retries through onActivityResult.
                AlertDialog dialog = buildUnavailableDialog(this, new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        openBluetoothSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        } else {
            requestBluetoothPermissions();
        }
    }

    /**
     * Configuration errors follow the same status-and-alert handling as connectBluetoothItem. On
     * success, cutterCompatible alone decides whether validate is enabled.
     */
    private void connectUsbDevice(final UsbDevice usbDevice, FaceParcel face) {
        try {
            ServiceLocator.getCutterConfigurator().configureForUsb(
                    usbDevice, face, UsbCutterCheckActivity.this);
            if (cutterCompatible) {
                showConnectedStatus();
            } else {
                showReplaceCutterStatus();
            }
        } catch (CutterConfigurator.ConfigException ex) {
            statusText.setText(ex.getLocalizedMessage());
            validateButton.setEnabled(false);

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    UsbCutterCheckActivity.this, R.style.DarkTheme);
            alert.setMessage(ex.getMessage());
            alert.setPositiveButton(android.R.string.ok, null);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();
        }
    }

    /**
     * USB takes precedence: a Bluetooth selection is configured only when getUsbDeviceExtra finds
     * nothing. getUsbDeviceExtra also falls back to the first attached device, so an empty
     * "device" extra does not by itself mean not connected.
     */
    private void refreshDeviceState() {
        UsbDevice usbDevice;
        BluetoothDeviceItem bluetoothDevice = null;

        usbDevice = getUsbDeviceExtra(getIntent());
        bluetoothDevice = getBluetoothExtra(getIntent());

        if (usbDevice == null && bluetoothDevice == null) {
            statusText.setText(R.string.usb_device_status_message_not_connected);
            validateButton.setEnabled(false);
        } else {
            // The face extra is read on every refresh and passed to the configurator along with
            // the device.
            FaceParcel face = getIntent().getParcelableExtra("face");
            if (usbDevice != null) {
                connectUsbDevice(usbDevice, face);
            } else if (bluetoothDevice != null) {
                connectBluetoothItem(bluetoothDevice, face);
            } else {
                showReplaceCutterStatus();
            }
        }
    }

    /**
     * The starting intent must carry "face"; without it the screen goes home. The initialization
     * below still runs in either case.
     */
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_usb_cutter_check);

        Intent intent = getIntent();

        statusText = findViewById(R.id.usb_device_status_message);
        validateButton = findViewById(R.id.validate_cut);
        bluetoothButton = findViewById(R.id.bluetooth_device);
        bluetoothFoundText = findViewById(R.id.bluetooth_device_found);

        if (intent.getParcelableExtra("face") == null) {
            goToHome();
        } else {
            // Writes the resolved USB device, including the fallback from the system device list,
            // back into the extra, and copies the Bluetooth extra onto itself before the first
            // refresh.
            setUsbExtra(getUsbDeviceExtra(intent));
            setBluetoothExtra(getBluetoothExtra(intent));
            refreshDeviceState();
        }
        initBluetoothManager();
        registerUsbReceiver();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        },1000);
    }

    /**
     * Below API 31 the check covers BLUETOOTH, BLUETOOTH_ADMIN and coarse location; from API 31 it
     * covers BLUETOOTH_CONNECT, BLUETOOTH_SCAN and fine location. It returns true only when all
     * three for the running level are granted.
     */
    public boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return  !(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        } else {
            return  !(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Asks for the whole set for the running API level, even members already granted. The answer
     * is matched by code 10001 in onPermissionsGranted.
     */
    public boolean requestBluetoothPermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            perms = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        }

        List<String> notGrantedPermissions = new ArrayList<>();

        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(perm);
            }
        }

        boolean hasPermissions = EasyPermissions.hasPermissions(this, notGrantedPermissions.toArray(new String[] {}));
        if (!hasPermissions) {
            EasyPermissions.requestPermissions(this, "Our App Requires a permission to access the bluetooth feature",
                    10001, perms);
        }
        return hasPermissions;
    }

    /**
     * Gates run in order: permissions, then isEnabled(), then an existing selection. Each one that fails
     * ends the click.
     */
    public void doBluetooth(View view) {
        if (hasBluetoothPermissions() == false) {
            requestBluetoothPermissions();
            return;
        }

        // The user's answer reaches bluetoothManager through onActivityResult, which forwards
        // every result.
        if (bluetoothManager.isEnabled() == false) {
            bluetoothManager.showEnableDialog(this);
            return;
        }

        if (getIntent().getParcelableExtra("bluetooth_device") != null) {
            AlertDialog dialog = buildAlreadySelectedDialog(this, new DialogCallback() {
                @Override
                public void onConfirm() {
                    getIntent().putExtra("bluetooth_device", (Parcelable)null);
                    clearBluetoothDevice();
                }

                @Override
                public void onCancel() {
                }
            });
            // getButton returns the buttons only once the dialog is shown, so styling happens in
            // onShow. Focus goes to the negative button so it becomes the default choice.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setBackgroundColor(getResources().getColor(R.color.dialogNegativeColor));
                    negativeButton.setFocusable(true);
                    negativeButton.setFocusableInTouchMode(true);
                    negativeButton.requestFocus();
                }
            });
            dialog.show();
            return;
        }

        // Clears the shown device and disables validate before a new lookup, so a failed lookup
        // does not leave the old name on screen.
        bluetoothFoundText.setText("");
        validateButton.setEnabled(false);

        if (hasBluetoothPermissions()) {
            connectDiscoveredDevice();
        } else {
            requestBluetoothPermissions();
        }
    }

    /**
     * Resets compatibility on every attach. The broadcast carries the device under "device", the
     * value of UsbManager.EXTRA_DEVICE, and getUsbDeviceExtra falls back to the device list if it
     * is missing.
     */
    @Override
    public void onAttached(Intent intent) {
        cutterCompatible = true;
        setUsbExtra(getUsbDeviceExtra(intent));
        refreshDeviceState();
    }

    /**
     * Storing null does not force not connected: refreshDeviceState's lookup falls back to any
     * device still in the system list, so with a second USB device attached the status reflects
     * that one.
     */
    @Override
    public void onDetached(Intent intent) {
        setUsbExtra(null);
        refreshDeviceState();
    }

    /**
     * Only LE-only entries with a matching name are passed to unpair. Classic and dual entries are left
     * for findPortraitBondedDevice.
     */
    private void unpairPortraitDevices() {
        // Reads the library's bonded list and unpairs by name prefix alone. Addresses are not
        // compared, so every LE-only entry starting with one of the three type names is removed.
        for (BluetoothDevice device : bluetoothManager.getPairedDevices()) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                if (device.getName() != null && (device.getName().startsWith(BluetoothDeviceType.PORTRAIT2.getName())
                        || device.getName().startsWith(BluetoothDeviceType.PORTRAIT3.getName())
                            || device.getName().startsWith(BluetoothDeviceType.CAMEO4.getName()))) {
                    bluetoothManager.unpair(device);
                }
            }
        }
    }

    /**
     * The fallback takes the first value the device map iterates, so with several devices attached
     * the pick depends on map order. With none attached it returns null.
     */
    private UsbDevice getUsbDeviceExtra(Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra("device");
        if (usbDevice == null) {
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceIterator.hasNext()) {
                usbDevice = deviceIterator.next();
            }
        }
        return usbDevice;
    }

    private void setUsbExtra(UsbDevice usbDevice) {
        getIntent().putExtra("device", usbDevice);
    }

    /**
     * Passes this activity's intent, carrying face and the device extras, to IntentFactory, then
     * finishes so back navigation does not return here.
     */
    public void goToPrintPage(View view) {
        Log.d("UsbCutterCheckActivity", "goToPrintPage");
        startActivity(IntentFactory.newIntent(
                UsbCutterCheckActivity.this,
                BarcodeProcessingActivity.class,
                getIntent()));
        finish();
    }

    /**
     * Only code 10001 is handled. The retry goes through connectDiscoveredDevice, which re-checks
     * all permissions and asks again if any is still missing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 10001) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectDiscoveredDevice();
            }
        }
    }

    /**
     * Shows the app settings dialog only if some permission is permanently denied; otherwise a
     * denial leaves the screen as it was.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Hands the answer to code 10001's request on to EasyPermissions, which calls
     * onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Every result goes to the Bluetooth manager first. Code 10003, returning from Bluetooth settings, then retries
     * the connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        bluetoothManager.onActivityResult(requestCode, resultCode);
        if (requestCode == 10003) {
            connectDiscoveredDevice();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismisses any open dialog, unregisters USB and detaches Bluetooth callbacks, so no callback
     * reaches this finished activity through these objects.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        unregisterUsbReceiver();
        releaseBluetoothManager();
    }

    /**
     * bluetoothManager.onStart runs before the discovery attempt, so each return to the foreground
     * retries a silent connection to a bonded device.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bluetoothManager.onStart();
        startBluetoothDiscovery();
    }

    /**
     * Paired with the onStart call above; the manager is released only in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        bluetoothManager.onStop();
    }
}
