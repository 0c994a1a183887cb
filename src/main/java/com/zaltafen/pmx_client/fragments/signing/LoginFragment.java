/*
 * Login screen built on the shared signing fragment. The login button checks the network and
 * validates the input, then shows a progress dialog and sends the credentials, passing this
 * fragment as the request's callback for the success and failure toasts. Before sending, the
 * cached ETags for the login and base server URLs are removed. A register button, shown only on
 * the default instance, posts an event so another screen can switch to registration, and the email
 * field is prefilled from preferences.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

public class LoginFragment extends BaseSigningFragment {
	
	public static final String LOG_TAG = LoginFragment.class.getSimpleName();
	
	/**
	 * Cleared only by createWithoutRegisterButton; it also chooses the analytics label, kiosk when
	 * true and reader when false.
	 */
	private boolean mIsRegisterButtonVisible = true;
	
	public LoginFragment() {
		super(R.layout.login_fragment_layout);
	}
	
	/**
	 * Builds an instance whose register button stays hidden and whose login event is logged as
	 * reader.
	 */
	public static LoginFragment createWithoutRegisterButton() {
		LoginFragment loginFragment = new LoginFragment();
		loginFragment.mIsRegisterButtonVisible = false;
		return loginFragment;
	}
	
	@Override
	protected void initViews(View view) {
		super.initViews(view);
		initLoginButton(view);
		initRegisterButtonIfNeeded(view);
	}

	private void initLoginButton(View view) {
		View loginButton = view.findViewById(R.id.login_fragment_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					loginUserIfNetwork();
				} catch (Exception e) {
					ProgressDialogHelper.dismiss();
					toastLong(e.getMessage());
				}				
			}
		});
	}
	
	private void loginUserIfNetwork() throws Exception {
		if (NetworkHelper.isNetworkAvailable()) {
			loginUser();
		} else {
			toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void loginUser() throws Exception {
		if(isInputValid()) {
			// Shown as non-cancellable before the request is sent; on an exception, the catch in
			// the click listener dismisses it.
			ProgressDialogHelper.show(mContext, false);
			sendLoginUserRequest();
			FlurryHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
		}
	}

	private void sendLoginUserRequest() throws Exception {
		removeImportantEtags();
		User user = new User(getString(mEmail), mPassword.getText().toString());
		ServerHelper.sendLoginUserRequest(user.toJsonString(), this);
	}
	
	private void removeImportantEtags() throws Exception {
		ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
		ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
	}
	
	private void initRegisterButtonIfNeeded(View view) {
		// The button is made visible and wired only here; when the flag is false, it keeps
		// whatever visibility the layout gives it.
		if (mIsRegisterButtonVisible) {
			initRegisterButton(view);
		}
	}

	private void initRegisterButton(View view) {
		View registerButton = view.findViewById(R.id.login_fragment_register_button);
		registerButton.setVisibility(View.VISIBLE);
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
			}
		});
	}
	
	@Override
	protected void showSuccessToast() {
		toastLong(R.string.toast_login_success);		
	}

	@Override
	protected void showFailToast() {
		toastLong(R.string.toast_login_failed);
	}
	
	@Override
	protected void initEmailInput(View view) {
		super.initEmailInput(view);
		// Prefills the stored user email after the base class has set up the field.
		mEmail.setText(PreferencesHelper.getUserEmail());
	}
}
