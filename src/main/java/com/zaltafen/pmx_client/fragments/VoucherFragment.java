/*
 * Takes a voucher code typed by the user and sends it to the server. The keyboard's done action
 * and the send button both go through sendVoucherCodeRequestIfNetwork. That method checks the
 * network, shows a non-cancelable progress dialog, copies the text into the VoucherCode made in
 * onCreate and posts its JSON through ServerHelper. The request listener toasts a message built
 * from the code and closes the dialog; on success it also posts VoucherCodeSuccessEvent on the
 * event bus. The two factory methods differ only in the origin label sent to Flurry with each
 * attempt.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class VoucherFragment extends BaseFragment {

    private EditText mVoucherCodeEditText;
    private VoucherCode mVoucherCode;
    /**
     * Set only by the two factory methods; a fragment made with the plain constructor sends null.
     */
    private String mFlurryFromWhere;

    public static VoucherFragment createForKiosk() {
        VoucherFragment voucherFragment = new VoucherFragment();
        voucherFragment.mFlurryFromWhere = "kiosk";
        return voucherFragment;
    }

    public static VoucherFragment createForReader() {
        VoucherFragment voucherFragment = new VoucherFragment();
        voucherFragment.mFlurryFromWhere = "reader";
        return voucherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per fragment instance and reused for every send; only mCode is overwritten.
        mVoucherCode = new VoucherCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View view) {
        initEditText(view);
        initButton(view);
    }

    private void initEditText(View v) {
        mVoucherCodeEditText = (EditText) v.findViewById(R.id.vouchercode);
        mVoucherCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the done action sends; other actions return false and get the editor's
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        sendVoucherCodeRequestIfNetwork();
                    } catch (ApiNotInitializedException e) {
                        toastLong(e.getMessage());
                        // The exception can come after sendVoucherCodeRequest has shown the
                        // dialog, so it must be closed here.
                        ProgressDialogHelper.dismiss();
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    private void initButton(View v) {
        View button = v.findViewById(R.id.vouchercode_send_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendVoucherCodeRequestIfNetwork();
                } catch (ApiNotInitializedException e) {
                    Toaster.toastLong(e.getMessage());
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }

    private void sendVoucherCodeRequestIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            sendVoucherCodeRequest();
        } else {
            // No dialog has been shown on this path, so there is nothing to dismiss.
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void sendVoucherCodeRequest() throws ApiNotInitializedException {

        // The dialog is not cancelable. It closes only through the success callback, the failure
        // callback or the exception handlers of the button and the keyboard action.
        ProgressDialogHelper.show(mContext, false);

        // The text goes out as typed; an empty field is sent as an empty code.
        mVoucherCode.mCode = mVoucherCodeEditText.getText().toString();

        // The listener is made after mCode is set, so both of its messages contain the code just
        // entered.
        ServerHelper.sendVoucherRequest(mVoucherCode.toJsonString(), createRequestListener());

        FlurryHelper.logEvent("enter_voucher_code", mFlurryFromWhere);
    }

    private RequestListener<Reader> createRequestListener() {
        // Both messages are resolved now, while the fragment has its resources, so the callbacks
        // need none.
        final String voucherSuccess = getVoucherMessage(R.string.voucher_success);
        final String voucherError = getVoucherMessage(R.string.voucher_error);

        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
                toastShort(voucherSuccess);
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // The exception is not inspected; every failure gives the same toast.
                toastShort(voucherError);
                ProgressDialogHelper.dismiss();
            }
        };
    }

    private String getVoucherMessage(int messageResId) {
        // The message resource is formatted with the voucher button's label and the code.
        return getString(messageResId, getString(R.string.button_text_voucher), mVoucherCode.mCode);
    }

}
