/*
 * Enables every widget in the detail section when sleep detection is checked, and disables them
 * when it is unchecked, using the preference's recursive helper.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.widget.CompoundButton;

class SleepToggleListener implements CompoundButton.OnCheckedChangeListener {

    final SleepDialogPreference preference;

    SleepToggleListener(SleepDialogPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            preference.setChildrenEnabled(preference.detailLayout, true);
        } else {
            preference.setChildrenEnabled(preference.detailLayout, false);
        }
    }

}
