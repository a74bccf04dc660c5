/*
 * Lists the faces from the "faces" extra in a vertical RecyclerView. When one is tapped, it is
 * parcelled onto this activity's intent under "face". That intent is then handed to IntentFactory
 * to start the USB cutter check screen.
 */
package cristi.firstcut.deepest.devices.activity.face;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cristi.firstcut.deepest.base.BaseActivity;
import cristi.firstcut.deepest.cut.activity.UsbCutterCheckActivity;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.parcel.FaceParcel;
import cristi.firstcut.deepest.usb2.IntentFactory;

import java.util.ArrayList;

import ro.creditmad.shieldup.R;

public class SelectFaceActivity extends BaseActivity {

    private RecyclerView faceList;

    /**
     * Each tap starts a new cutter-check screen. The "face" extra on the shared intent is
     * overwritten each time, so the latest choice wins.
     */
    private void onFaceSelected(Face face) {
        Log.i("SelectFace",
                "Face selected for print: " + face.getSvgFile());
        Intent intent = getIntent();
        intent.putExtra("face", new FaceParcel(face));
        startActivity(IntentFactory.newIntent(this, UsbCutterCheckActivity.class, intent));

    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_face);
        faceList = findViewById(R.id.rv);

        LinearLayoutManager faceListLayoutManager = new LinearLayoutManager(this);

        faceList.setLayoutManager(faceListLayoutManager);
        faceList.setHasFixedSize(true);

        Intent intent = getIntent();
        // Needs the "faces" list that DeviceDetailsActivity.selectFace adds. The list is copied
        // into an array because the adapter takes a fixed array.
        ArrayList<FaceParcel> faces = intent.getParcelableArrayListExtra("faces");
        FaceListAdapter faceListAdapter =
                new FaceListAdapter(faces.toArray(new FaceParcel[0]),
                        this::onFaceSelected);
        faceList.setAdapter(faceListAdapter);
    }
}
