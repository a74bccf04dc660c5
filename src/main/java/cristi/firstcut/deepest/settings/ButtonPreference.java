/*
 * Preference row that forwards a click listener to a button in its bound view. The listener is
 * stored, so it may be set before or after binding: setClickListener applies it at once when a
 * button is already known, and each bind applies it again.
 */
package cristi.firstcut.deepest.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ro.creditmad.shieldup.R;

public class ButtonPreference extends Preference {


  private View.OnClickListener clickListener;

  /**
   * The button from the latest bind; null until the first bind or when the layout lacks it.
   */
  private Button button;

  public ButtonPreference(Context context) {
    super(context);
  }


  public ButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
    if(button != null)
      button.setOnClickListener(clickListener);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    button = (Button) holder.findViewById(R.id.logout_button);

    if(button != null && clickListener!= null)
      button.setOnClickListener(clickListener);
  }

}
