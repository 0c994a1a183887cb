/*
 * Inflates the subclass's layout and binds the shared e-mail and password fields. Subclasses add
 * their buttons in initViews and send the request with this fragment as its RequestListener. On a
 * response the user is parsed, persisted and marked logged in with its e-mail, and a
 * UserRequestSuccessEvent is posted. Any failure in those steps, or a failed request, shows the
 * subclass's fail toast. Both outcomes dismiss the progress dialog.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

/**
 * Common part of the login and register forms: the e-mail and password inputs, their check, and
 * the handling of the user the server answers with, which is stored and logged in.
 */
public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<Reader> {

    private static final String LOG_TAG = BaseSigningFragment.class.getSimpleName();

    protected EditText mEmail;
    protected EditText mPassword;

    /**
     * Set by the subclass constructor; the layout must hold views with the ids signing_email and
     * signing_password.
     */
    private final int mLayoutId;

    public BaseSigningFragment(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutId, container, false);
        initViews(view);
        return view;
    }

    /**
     * Subclasses override this and call super first, so both fields are bound before their own
     * buttons can read them.
     */
    protected void initViews(View view) {
        initEmailInput(view);
        initPasswordInput(view);
    }

    protected void initEmailInput(View view) {
        mEmail = (EditText) view.findViewById(R.id.signing_email);
    }

    private void initPasswordInput(View view) {
        mPassword = (EditText) view.findViewById(R.id.signing_password);
    }

    /**
     * Needs an e-mail address and a password; toasts why not otherwise.
     */
    protected boolean isInputValid() {
        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(getString(mEmail)).matches()
                && !TextUtils.isEmpty(mPassword.getText());
        if (!isValid) {
            toastLong(R.string.toast_signing_input_invalid);
        }
        return isValid;
    }

    /**
     * Returns trimmed text; in this class it is used for the e-mail only.
     */
    protected String getString(EditText editText) {
        return editText.getText().toString().trim();
    }

    protected abstract void showSuccessToast();

    protected abstract void showFailToast();

    /**
     * Any exception from parsing, persisting, the preferences or posting lands in the catch. The
     * success toast therefore shows only after every step of handleUserResponse has completed, and
     * the dialog is dismissed either way.
     */
    @Override
    public void onResponse(Reader responseReader, int statusCode) {
        try {
            handleUserResponse(responseReader);
            showSuccessToast();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onResponse ::", e);
            showFailToast();
        }
        ProgressDialogHelper.dismiss();
    }

    /**
     * The user is stored before the logged-in flag and e-mail are set, and the event is posted
     * last, after the stored state is in place.
     */
    private void handleUserResponse(Reader responseReader) throws Exception {
        User user = GsonHelper.parseUserFromReader(responseReader);
        new PersistUserCallable(user).call();
        PreferencesHelper.setUserIsLoggedIn(true);
        PreferencesHelper.setUserEmail(user.mEmail);
        EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
    }

    /**
     * The request itself failed; there is no user to store, so only the fail toast and the
     * dismissal run.
     */
    @Override
    public void onResponseFailed(Exception exception) {
        Log.e(LOG_TAG, ":: onResponseFailed ::", exception);
        showFailToast();
        ProgressDialogHelper.dismiss();
    }
}
