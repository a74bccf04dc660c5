/*
 * Shows one device read from the "deviceToCut" parcel in the launching intent: its picture,
 * decoded from bytes, plus brand, model and release year. Selecting a phone wraps the device's
 * faces in parcels, adds them to this same intent and starts the face-selection screen.
 */
package cristi.firstcut.deepest.devices.activity.devicelist;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.model.DeviceInfo;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.parcel.DeviceInfoParcel;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.devices.activity.face.SelectFaceActivity;
import cristi.firstcut.deepest.usb2.IntentFactory;

import java.util.ArrayList;

import ro.creditmad.shieldup.R;

public class DeviceDetailsActivity extends BaseActivity {

    /**
     * Needs the "deviceToCut" extra, which DisplayDevicesActivity.showDeviceDetails puts on the
     * intent. Each call reads the device from the intent again.
     */
    private DeviceInfo getDevice() {
        return ((DeviceInfoParcel) getIntent().getParcelableExtra("deviceToCut")).getDeviceInfo();
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_details_activity);
        DeviceInfo device = getDevice();
        ImageView picture = findViewById(R.id.device_picture);
        // The whole array is decoded as one encoded image. If BitmapFactory cannot decode it, it
        // returns null and the view shows no picture.
        byte[] data = device.getPicture();
        picture.setImageBitmap(
                BitmapFactory.decodeByteArray(data, 0, data.length));
        ((TextView) findViewById(R.id.device_brand))
                .setText(device.getBrand());
        ((TextView) findViewById(R.id.device_model))
                .setText(device.getModel());
        ((TextView) findViewById(R.id.device_release_year))
                .setText(Integer.toString(device.getReleaseYear()));
        Button selectPhone = findViewById(R.id.select_phone);
        // The button gets the picture's layout width, so the two line up, for example both at a
        // fixed width set in the layout.
        selectPhone.getLayoutParams().width = picture.getLayoutParams().width;
    }

    public void selectFace(View unusedView) {
        DeviceInfo device = getDevice();
        Intent intent = getIntent();
        // The list is presized to the face count. Each Face is wrapped in a FaceParcel so the list
        // can travel as a parcelable array-list extra.
        ArrayList<FaceParcel> faces = new ArrayList<>(device.getFaces().size());
        for(Face face : device.getFaces()) {
            faces.add(new FaceParcel(face));
        }
        // SelectFaceActivity reads this list back under the same "faces" key. The intent already
        // holding it is handed to IntentFactory with the target class.
        intent.putParcelableArrayListExtra("faces", faces);
        startActivity(IntentFactory.newIntent(this, SelectFaceActivity.class, intent));
    }
}
