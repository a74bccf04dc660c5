/*
 * Display-only preference row that, on bind, removes the icon frame when no icon is set, then
 * centers and recolors the summary text. The frame is looked up under the platform id first, then
 * under the app's own id.
 */
package cristi.firstcut.deepest.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ro.creditmad.shieldup.R;

public class SamplePreference extends Preference {

    /**
     * Only the attribute-set constructor exists, so instances come from inflated XML.
     */
    public SamplePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

@Override
public void onBindViewHolder(PreferenceViewHolder holder) {
        // The row layout must contain a summary view, since it is cast and used without a null
        // check.
        super.onBindViewHolder(holder);
        View icon = holder.findViewById(android.R.id.icon_frame);
        if (icon == null)
        icon = holder.findViewById(R.id.icon_frame);

        // The holder keeps returning the frame after it was removed, so a later bind skips it.
        if (getIcon() == null && icon != null && icon.getParent() != null) {
        ((ViewGroup) icon.getParent()).removeView(icon);
        icon.setVisibility(View.GONE);
        }

        ((TextView) holder.findViewById(android.R.id.summary)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        ((TextView) holder.findViewById(android.R.id.summary)).setTextColor(getContext().getResources().getColor(R.color.colorText));
        }

        }
