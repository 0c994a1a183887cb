/*
 * Stand-in for android.support.v4.app.FixedFragmentStatePagerAdapter, a fix class that is not part of
 * the support library: a FragmentStatePagerAdapter whose items may change positions. On
 * notifyDataSetChanged every item is rebuilt (getItemPosition answers POSITION_NONE) and the
 * per-position saved states are dropped, so no fragment gets the state of the item that used to sit
 * at its position.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {

    private static final String KEY_STATES = "states";
    private static final String KEY_FRAGMENT_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;
    private boolean mIsDataSetChanging;

    public FixedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments.size() > position && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        Fragment fragment = getItem(position);
        restoreSavedState(fragment, position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        getTransaction().add(container.getId(), fragment);
        return fragment;
    }

    private void restoreSavedState(Fragment fragment, int position) {
        if (mSavedState.size() > position) {
            Fragment.SavedState savedState = mSavedState.get(position);
            if (savedState != null) {
                if (savedState.mState != null) {
                    savedState.mState.setClassLoader(fragment.getClass().getClassLoader());
                }
                fragment.setInitialSavedState(savedState);
            }
        }
    }

    /**
     * While the data set changes, the removed fragment's state belongs to an item that is gone, so it
     * is not kept.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        mSavedState.set(position, mIsDataSetChanging ? null : mFragmentManager.saveFragmentInstanceState(fragment));
        if (mFragments.size() > position) {
            mFragments.set(position, null);
        }
        getTransaction().remove(fragment);
    }

    private FragmentTransaction getTransaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Every item may have moved, so the pager rebuilds them all.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The pager destroys and re-instantiates its items inside this call, so the flag covers both.
     */
    @Override
    public void notifyDataSetChanged() {
        mSavedState.clear();
        mIsDataSetChanging = true;
        try {
            super.notifyDataSetChanged();
        } finally {
            mIsDataSetChanging = false;
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        if (!mSavedState.isEmpty()) {
            state.putParcelableArray(KEY_STATES, mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                mFragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        Parcelable[] savedStates = bundle.getParcelableArray(KEY_STATES);
        if (savedStates != null) {
            for (Parcelable savedState : savedStates) {
                mSavedState.add((Fragment.SavedState) savedState);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT_PREFIX)) {
                restoreFragment(bundle, key);
            }
        }
    }

    private void restoreFragment(Bundle bundle, String key) {
        int position = Integer.parseInt(key.substring(KEY_FRAGMENT_PREFIX.length()));
        Fragment fragment = mFragmentManager.getFragment(bundle, key);
        if (fragment != null) {
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            fragment.setMenuVisibility(false);
            mFragments.set(position, fragment);
        }
    }
}
