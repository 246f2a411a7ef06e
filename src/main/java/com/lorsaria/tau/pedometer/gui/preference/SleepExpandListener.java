/*
 * Toggles the detail section between shown and hidden when its header is tapped. It swaps the
 * expand icon to match, so the icon always reflects the section's current visibility.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.view.View;

import com.lorsaria.tau.pedometer.R;

class SleepExpandListener implements View.OnClickListener {

    final SleepDialogPreference preference;

    SleepExpandListener(SleepDialogPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        if (preference.detailLayout.getVisibility() == View.VISIBLE) {
            preference.detailLayout.setVisibility(View.GONE);
            preference.expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_next_item);
        } else {
            preference.detailLayout.setVisibility(View.VISIBLE);
            preference.expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_expand);
        }
    }

}
