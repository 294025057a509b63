/*
 * Handles a dialog button click by passing the license key and confirmation flag given to the
 * constructor on to LicenseActivity.submitKey.
 */
package ru.sylenix.assistant;

import android.content.DialogInterface;

public final class LicenseConfirmListener implements DialogInterface.OnClickListener {
    public final String licenseKey;
    public final boolean confirmed;

    public LicenseConfirmListener(LicenseActivity activity, String licenseKey, boolean confirmed) {
        this.licenseKey = licenseKey;
        this.confirmed = confirmed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        LicenseActivity.submitKey(licenseKey, confirmed);
    }
}
