/*
 * Adds the register button to the shared signing form. A click checks the network, then the input,
 * opens the progress dialog and sends the user as JSON with this fragment as listener. The base
 * class then handles the answer and calls back into the two toast methods here.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.server.communication.ServerHelper;

/**
 * Registration form: sends e-mail and password to the registration URL; the answered user is
 * stored and logged in by the base class.
 */
public class RegisterFragment extends BaseSigningFragment {

    public static final String LOG_TAG = RegisterFragment.class.getSimpleName();

    public RegisterFragment() {
        super(R.layout.register_fragment_layout);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        initRegisterButton(view);
    }

    private void initRegisterButton(View view) {
        view.findViewById(R.id.register_fragment_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or sending the request dismisses the dialog that may
                // already be open and toasts the exception's message.
                try {
                    registerUserIfNetwork();
                } catch (Exception e) {
                    ProgressDialogHelper.dismiss();
                    toastLong(e.getMessage());
                }
            }
        });
    }

    private void registerUserIfNetwork() throws Exception {
        // The network is checked before the input, so an offline user sees the no-internet toast
        // even with invalid input.
        if (NetworkHelper.isNetworkAvailable()) {
            registerUser();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void registerUser() throws Exception {
        if (isInputValid()) {
            // The dialog opens only after validation passes; the base class closes it on the
            // answer, or the click handler's catch closes it.
            ProgressDialogHelper.show(mContext, false);
            // The e-mail is trimmed via getString, while the password is sent exactly as typed.
            User user = new User(getString(mEmail), mPassword.getText().toString());
            ServerHelper.sendRegisterUserRequest(user.toJsonString(), this);
        }
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_register_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_register_failed);
    }
}
