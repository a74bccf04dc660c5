/*
 * Callback reporting which device in the list was tapped.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import cristi.firstcut.deepest.model.DeviceInfo;

interface DeviceClickListener {
    void onDeviceClicked(DeviceInfo deviceInfo);
}
