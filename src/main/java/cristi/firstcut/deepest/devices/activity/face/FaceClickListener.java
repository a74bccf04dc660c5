/*
 * Callback reporting which face in the list was tapped.
 */
package cristi.firstcut.deepest.devices.activity.face;

import cristi.firstcut.deepest.model.Face;

interface FaceClickListener {
    void onFaceClicked(Face face);
}
