/*
 * Shows an array of face parcels in a RecyclerView, one row per face. Each row shows the face's
 * svg file name as text and its picture as a bitmap. A tap passes the unwrapped Face to the click
 * listener. The array is final, so the rows are fixed once the adapter is built.
 */
package cristi.firstcut.deepest.devices.activity.face;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cristi.firstcut.deepest.parcel.FaceParcel;

import ro.creditmad.shieldup.R;

class FaceListAdapter
        extends RecyclerView.Adapter<FaceListAdapter.FaceViewHolder> {

    private final FaceParcel[] faces;

    private final FaceClickListener clickListener;

    public FaceListAdapter(FaceParcel[] faces,
                           FaceClickListener clickListener) {
        this.faces = faces;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(FaceViewHolder holder, int position) {
        // The label comes from getSvgFile. getPicture already returns a Bitmap, so nothing is
        // decoded here.
        holder.nameView.setText(faces[position].getFace().getSvgFile());
        holder.pictureView.setImageBitmap(faces[position].getFace().getPicture());
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowView = inflater.inflate(R.layout.device_face, parent, false);
        return new FaceViewHolder(rowView);
    }

    @Override
    public int getItemCount() {
        return faces.length;
    }

    class FaceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView pictureView;

        FaceViewHolder(View rowView) {
            super(rowView);
            nameView = rowView.findViewById(R.id.face_name);
            pictureView = rowView.findViewById(R.id.face_picture);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the face by the row's current adapter position when the tap
                    // happens, then passes the Face unwrapped from its parcel.
                    clickListener.onFaceClicked(faces[getAdapterPosition()].getFace());
                }
            });
        }
    }

}
