/*
 * Shared base for the app's fragments: keeps the attaching activity as mContext and wraps toasts,
 * the progress dialog, event bus registration and child fragment replacement. The toast helpers do
 * nothing unless the fragment is added, so late callbacks cannot toast after it has left.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

public class BaseFragment extends Fragment {

    //region - Fields
    protected Context mContext;
    //endregion - Fields

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stays null until onAttach and is not cleared here on detach; subclasses use it for the
        // package manager and the progress dialog.
        mContext = activity;
    }

    protected void toastLong(String message) {
        // Skipped when a callback arrives after the fragment has left its activity.
        if (isAdded()) {
            Toaster.toastLong(message);
        }
    }

    protected void toastLong(int messageResId, Object... messageResArgs) {
        if (isAdded()) {
            Toaster.toastLong(messageResId, messageResArgs);
        }
    }

    protected void toastShort(String message) {
        if (isAdded()) {
            Toaster.toastShort(message);
        }
    }

    protected void toastShort(int messageResId, Object... messageResArgs) {
        if (isAdded()) {
            Toaster.toastShort(messageResId, messageResArgs);
        }
    }

    protected void showProgressDialog() {
        // false makes the dialog non-cancelable, so only dismissProgressDialog or a direct
        // ProgressDialogHelper.dismiss closes it.
        ProgressDialogHelper.show(mContext, false);
    }

    protected void showCancelableProgressDialog() {
        ProgressDialogHelper.show(mContext, true);
    }

    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        try {
            // Any exception from register is logged under the subclass's simple name and not
            // rethrown.
            EventBusProvider.getInstance().register(this);

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            // Failures are only logged, the same way as on registering.
            EventBusProvider.getInstance().unregister(this);

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }

    /**
     * Places a fragment into a container of this fragment's own layout, as a child fragment, so it
     * goes and comes back with this fragment's view.
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        // commit schedules the transaction, so the new fragment is not in place when this method
        // returns.
        getChildFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }
}
