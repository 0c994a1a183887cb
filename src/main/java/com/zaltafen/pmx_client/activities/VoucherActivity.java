/*
 * Dialog activity whose content is the VoucherFragment built by its createForKiosk factory, set
 * once the base dialog setup in super.onCreate has run.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;

/**
 * Dialog for redeeming a voucher code from the kiosk.
 */
public class VoucherActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(VoucherFragment.createForKiosk());
    }
}
