/*
 * Seek-bar preference that strips the icon frame from its row when no icon is set, and recolors
 * the summary text, on each bind. The frame is looked up under the platform id first, then under
 * the app's own id.
 */
package cristi.firstcut.deepest.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import ro.creditmad.shieldup.R;

public class CustomSeekBarPreference extends SeekBarPreference {
  public CustomSeekBarPreference(Context context) {
    super(context);
  }


  public CustomSeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    View icon = holder.findViewById(android.R.id.icon_frame);
    if (icon == null)
      icon = holder.findViewById(R.id.icon_frame);

    // The holder keeps returning the frame after it was removed, so a later bind skips it.
    if (getIcon() == null && icon != null && icon.getParent() != null) {
      ((ViewGroup) icon.getParent()).removeView(icon);
      icon.setVisibility(View.GONE);
    }
    final TextView txtView = (TextView) holder.findViewById(android.R.id.summary);
    // The row layout must contain a summary view, since the result is used without a null check.
    txtView.setTextColor(getContext().getResources().getColor(R.color.colorText));

  }
}
