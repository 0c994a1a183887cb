/*
 * Builds the settings screen: onCreateView inflates the layout and initViews wires three switches,
 * a payment spinner, the version text and a debug-only animated image. Each control is primed from
 * PreferencesHelper, and this fragment is its listener. Later changes go back through the
 * callbacks: onCheckedChanged tells the switches apart by view id, and onItemSelected stores the
 * payment method and starts billing setup again. On the version text, a long press toasts client
 * details and four quick taps turn on debug logging, with mClickCount and mStartTime carrying the
 * tap state between calls.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.tools.DebugLogger;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnLongClickListener, View.OnClickListener {

    /**
     * The four taps on the version text must fall within this many milliseconds of the first tap
     * to turn on debug logging.
     */
    public static final int TAPS_TIME_LIMIT_MILLIS = 2000;
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();
    /**
     * Taps on the version text since the last reset; wasInTime sets it back to 0.
     */
    private int mClickCount;
    /**
     * Time of the first tap in the current series, from System.currentTimeMillis.
     */
    private long mStartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        initViews(v);

        return v;
    }

    private void initViews(View view) {
        initWifiSwitch(view);
        initReaderBackgroundSwitch(view);
        initWidgetControlSwitch(view);
        initPaymentSpinner(view);
        setVersionName(view);
        initBrandingAndi(view);
    }

    private void initWidgetControlSwitch(View v) {
        Switch widgetControlSwitch = (Switch) v.findViewById(R.id.hotzones_highlight_switch);
        // The listener is attached before setChecked, so priming a switch that changes state calls
        // onCheckedChanged, which writes the stored value back unchanged.
        widgetControlSwitch.setOnCheckedChangeListener(this);
        widgetControlSwitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    private void initWifiSwitch(View v) {
        Switch wifiDownload = (Switch) v.findViewById(R.id.wifi_download_switch);
        wifiDownload.setOnCheckedChangeListener(this);
        wifiDownload.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
    }

    private void initReaderBackgroundSwitch(View v) {
        Switch readerBackground = (Switch) v.findViewById(R.id.reader_background_color_switch);
        readerBackground.setOnCheckedChangeListener(this);
        // The switch is on only for a stored white background; any other stored color shows as
        // off, and onCheckedChanged only ever stores white or black.
        readerBackground.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    private void initPaymentSpinner(View v) {
        LinearLayout container = (LinearLayout) v.findViewById(R.id.payment_spinner_container);

        // The spinner is used only when in-app purchase and the "paypal_enabled" branding flag are
        // both on.
        if (Branding.isInAppPurchaseEnabled() && Branding.getBoolean("paypal_enabled")) {
            Spinner spinner = (Spinner) v.findViewById(R.id.payment_spinner);
            spinner.setOnItemSelectedListener(this);
            spinner.setSelection(PreferencesHelper.getPaymentMethod());
        } else {
            // INVISIBLE keeps the container's space in the layout, unlike the GONE used for the
            // image below.
            container.setVisibility(View.INVISIBLE);
        }
    }

    private void setVersionName(View v) {
        try {
            TextView versionName = (TextView) v.findViewById(R.id.setting_version_name);
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // The version string resource is formatted with the package's version name and the
            // public user id. If the package lookup throws, the text keeps its layout value and no
            // tap listeners are set.
            versionName.setText(getResources().getString(R.string.version, pinfo.versionName, PreferencesHelper.getPublicUserId()));

            versionName.setOnLongClickListener(this);
            versionName.setOnClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void initBrandingAndi(View rootView) {
        ImageView andi = (ImageView) rootView.findViewById(R.id.andi);
        if (Branding.isDebug()) {
            // Reached only in debug branding; the cast relies on the image's drawable being an
            // AnimationDrawable.
            AnimationDrawable andiAnimated = (AnimationDrawable) andi.getDrawable();
            andiAnimated.start();
            andi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDebugBrandingSettings();
                }
            });
        } else {
            andi.setVisibility(View.GONE);
        }
    }

    /**
     * Debug builds only: the branding switches take the place of the settings in the dialog.
     */
    private void showDebugBrandingSettings() {
        // The activity's fragment manager swaps the content of base_dialog_content_fragment, and
        // this fragment's own view is hidden first.
        getView().setVisibility(View.GONE);
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.base_dialog_content_fragment, new DebugBrandingSettingsFragment())
                .commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A button whose id matches none of the three switches is ignored.
        if (buttonView.getId() == R.id.wifi_download_switch) {
            PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
        } else if (buttonView.getId() == R.id.hotzones_highlight_switch) {
            PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
        } else if (buttonView.getId() == R.id.reader_background_color_switch) {
            PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored as the payment method itself, and initPaymentSpinner
        // reads that same index back with setSelection.
        PreferencesHelper.setPaymentMethod(position);
        PreferencesHelper.setPaymentMethodChosen(true);
        InAppBillingHelper.initInAppBillingHelper();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onLongClick(View v) {
        toastLong(getClientInformationText());
        // Returning false leaves the long press unconsumed, so releasing it also delivers onClick
        // and counts as one tap.
        return false;
    }

    /**
     * Provide text with basic client information like client version etc.
     */
    private String getClientInformationText() {
        StringBuilder builder = new StringBuilder();
        try {
            // Each append runs in order, so if getPackageInfo throws, the returned text is just
            // "client version: ". The package info is looked up separately for the name and for
            // the code.
            builder.append("client version: ")
                    .append(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName)
                    .append(" - ")
                    .append(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode)
                    .append("\nprofile id: ")
                    .append(Branding.getInteger("delivery_profile_id"))
                    .append("\nprofile token: ")
                    .append(Branding.getString("delivery_profile_token"))
                    .append("\nserver address: ")
                    .append(Branding.getString("base_url"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
        }
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        // Example: the first tap sets mStartTime. If the fourth tap comes 1500 ms later, debug
        // logging is switched on; at 2000 ms or more wasInTime resets the count instead. The count
        // keeps going past 4 until that reset, so a fifth quick tap does nothing.
        mClickCount++;

        // Short-circuit: wasInTime runs here only when this is the fourth tap.
        if (mClickCount == 4 && wasInTime()) {
            DebugLogger.setIsInDebugMode(true);
            Toaster.toastShort("DebugLogging enabled");
        } else if (mClickCount == 1) {
            // On the first tap the timer starts before the check below, so that check passes and
            // keeps the count at 1.
            mStartTime = System.currentTimeMillis();
        }

        // Runs on every tap, so a slow series is reset even before it reaches four. Example: taps
        // at 0, 800 and 2100 ms leave the count at 0 after the third tap.
        wasInTime();
    }

    private boolean wasInTime() {
        // Measured from the first tap of the series, not from the previous tap.
        boolean result = System.currentTimeMillis() - mStartTime < TAPS_TIME_LIMIT_MILLIS;

        // After a reset the next tap is tap 1 again and restarts the timer.
        if (!result)
            mClickCount = 0;

        return result;
    }

}
