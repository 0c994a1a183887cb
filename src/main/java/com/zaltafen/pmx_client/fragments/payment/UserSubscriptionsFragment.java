/*
 * Builds a screen listing the user's stored subscriptions, one inflated row per subscription, and
 * lets eligible ones be cancelled on the server. onCreateView first loads the valid store product
 * ids, then reads the subscriptions from the database and adds their rows. Each row gets either a
 * read-only state label or a cancel button, depending on store branding, the cancellation URL and
 * whether its product id is valid. The cancel button moves between cancellable, pending and
 * cancelled states, driven by a confirmation dialog and then by the server response listener.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment {

	private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();

	/**
	 * Row bottom spacing in dp; setMarginToRow scales it by screen density, so 20 at density 2.0
	 * gives 40 px.
	 */
	public static final int ROW_BOTTOM_MARGIN = 20;

	/**
	 * Kept from onCreateView so that rows can be inflated later by the row-building methods.
	 */
	private LayoutInflater mInflater;
	/**
	 * Store product ids accepted as valid; isValidGoogleSubscription reads this list, so it must
	 * be filled before any row is built.
	 */
	private List<String> mSubscriptionIds;

	public static UserSubscriptionsFragment instantiateDefault(Context context) {
		return (UserSubscriptionsFragment) 
				BaseFragment.instantiate(context, UserSubscriptionsFragment.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);

		mInflater = inflater;

		// Must run before initViews, because building the rows checks each product id against
		// mSubscriptionIds.
		initSubscriptionIds();
		initViews(view);

		return view;
	}

	private void initSubscriptionIds() {
		mSubscriptionIds = InAppBillingHelper.getInstance().getValidSubscriptionIds(DatabaseHelper.getSubscriptionTypes());
	}

	private void initViews(View view) {
		addUserSubscriptionRows(view);
	}

	private void addUserSubscriptionRows(View view) {
		ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);
		List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();

		// The empty-state view is shown only when there are zero subscriptions, in which case the
		// loop below adds no rows.
		handleNoSubscriptionsViewVisibility(view, subscriptions.size());

		for (Subscription subscription : subscriptions) {
			tryAddSubscriptionRowToTable(subscriptionTable, subscription);
		}
	}

	private void handleNoSubscriptionsViewVisibility(View view,	int subscriptionsSize) {
		view.findViewById(R.id.user_subscription_no_subscriptions_view)
		.setVisibility(subscriptionsSize > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * A subscription whose type is missing from the database is logged and skipped, so the
	 * remaining rows still appear.
	 */
	private void tryAddSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) {
		try {
			addSubscriptionRowToTable(subscriptionTable, subscription);
		} catch (SubscriptionTypeNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e, e);
		}
	}

	private void addSubscriptionRowToTable(ViewGroup subscriptionTable,	Subscription subscription) throws SubscriptionTypeNotFoundException {
		// If this lookup throws, nothing has been inflated or added yet, so a failed subscription
		// leaves no partial row in the table.
		SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);

		// Inflated without a parent, so setMarginToRow supplies TableLayout params explicitly
		// before the row is added.
		View subscriptionRow = mInflater.inflate(R.layout.user_subscription_row, null);
		TextView title = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_title);
		TextView expirationDate = (TextView) subscriptionRow.findViewById(R.id.user_subscription_row_expiration_date);

		title.setText(subscriptionType.mTitle);
		expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));

		setMarginToRow(subscriptionRow);

		handleDisplayCancelButton(subscription, subscriptionRow, subscriptionType.mGoogleProductId);

		subscriptionTable.addView(subscriptionRow);
	}

	private void setMarginToRow(View row) {
		int bottomMargin = (int) (ROW_BOTTOM_MARGIN * PMXApplication.getDisplayMetrics().density);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT); 
		params.setMargins(0, 0, 0, bottomMargin);
		row.setLayoutParams(params);
	}

	private void handleDisplayCancelButton(Subscription subscription, View subscriptionRow, String googleProductId) {
		// Shows the read-only state label when the build targets the Amazon store, the
		// subscription has no cancellation URL, or its product id is not among the valid ids; the
		// cancel button appears only when all three checks pass.
		if (Branding.isAmazonAppStore() || TextUtils.isEmpty(subscription.mCancellationUrl) || !isValidGoogleSubscription(googleProductId))  {
			initStateTextView(subscription, subscriptionRow);
		} else {
			initCancelButton(subscription, subscriptionRow);
		} 
	}

	private boolean isValidGoogleSubscription(String googleProductId) {
		return mSubscriptionIds.contains(googleProductId);
	}

	private void initStateTextView(Subscription subscription, View subscriptionLine) {
		TextView textView = (TextView) subscriptionLine.findViewById(R.id.activity_settings_subscription_state_text_view);
		textView.setVisibility(View.VISIBLE);
		// A cancelled subscription is labelled as expiring rather than valid, since it still runs
		// until its end date.
		if (subscription.mIsCancelled) {
			textView.setText(getString(R.string.subscription_expires));
		} else {
			textView.setText(getString(R.string.subscription_valid));
		}
	}

	private void initCancelButton(Subscription subscription, View subscriptionLine) {
		Button cancelButton = (Button) subscriptionLine.findViewById(R.id.user_subscription_row_cancel_button);
		cancelButton.setVisibility(View.VISIBLE);
		// An already cancelled subscription gets a disabled button and never receives a click
		// listener.
		if (subscription.mIsCancelled) {
			setCancelButtonToCanceled(cancelButton);
		} else {
			setSubscriptionCancelListener(subscription, cancelButton);
		}
	}

	private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCancellationDialog(subscription, cancelButton);
			}
		});
	}

	private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button starts cancellation; any other choice leaves the button
				// as it was.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Disabling the button before sending stops a second tap from starting another
					// cancellation while the first request is pending.
					setCancelButtonToPending(cancelButton);
					sendCancellationRequest(subscription, cancelButton);
				}
			}
		}; 
		DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title, R.string.alert_dialog_cancel_subscription_message, R.string.ok, R.string.cancel, listener);		
	}

	private void sendCancellationRequest(Subscription subscription, final Button cancelButton) {
		// The listener receives the same button, so the server result updates the row that was
		// tapped.
		ServerHelper.sendSimplePostRequest(subscription.mCancellationUrl, createCancelRequestListener(cancelButton));
	}

	private void setCancelButtonToPending(Button cancelButton) {
		cancelButton.setText(getString(R.string.please_wait));
		cancelButton.setEnabled(false);
	}

	private RequestListener<Reader> createCancelRequestListener(final Button cancelButton) {
		return new RequestListener<Reader>() {

			@Override
			public void onResponse(Reader responseReader, int responseCode) {
				setCancelButtonToCanceled(cancelButton);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				// Re-enables the button so the user can retry; the click listener attached earlier
				// is still in place.
				setCancelButtonToCancable(cancelButton);
				toastLong(R.string.toast_subscription_cancel_failed);
			}
		};
	}

	private void setCancelButtonToCanceled(Button cancelButton) {
		cancelButton.setText(getString(R.string.subscription_canceled));
		cancelButton.setTextColor(getResources().getColor(R.color.grey));
		cancelButton.setEnabled(false);
	}

	private void setCancelButtonToCancable(Button cancelButton) {
		cancelButton.setText(getString(R.string.cancel_subscription_button));
		cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
		cancelButton.setEnabled(true);
	}

	/**
	 * Falls back to the literal n.a. when Utils.formatDate throws InvalidObjectException, so the
	 * row still renders.
	 */
	private String getFormattedDate(Date date) {
		String formattedDate;
		try {
			formattedDate = Utils.formatDate(date);
		} catch (InvalidObjectException e) {
			Log.e(LOG_TAG, ":: getFormattedDate ::" + e.getMessage());
			formattedDate = "n.a.";
		}
		return formattedDate;
	}
}
