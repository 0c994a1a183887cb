/*
 * Builds the left menu: one button per stored category, plus buttons from the layout such as
 * delete and bookmarks, and marks the selected one with a check mark drawn as its right icon.
 * onCreateView fills the category container from DatabaseHelper, then picks the selected button
 * from saved state or from the stored category id, and shows or hides the delete and bookmarks
 * buttons per Branding flags. mSelectedButton is the shared state: setCheckMark moves the mark
 * onto a new button, and onSaveInstanceState and setDeleteButtonText read it. Owners report clicks
 * and category changes through the public methods, and changes to delete mode arrive as a bus
 * event.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LeftMenuFragment extends BaseFragment
{
	private static final String TAG_ALL_BUTTON = "tag_all";
	private static final String BUNDLE_KEY_SELECTED_BUTTON_TAG = "selected_left_menu_button_tag";
	private LayoutInflater mInflater;
	private IconButton mDeleteButton;
	private View mLayout;
	/**
	 * The button carrying the check mark. It stays null when neither the remembered tag nor the
	 * "all" button is found, and setCheckMark then refuses to move the mark.
	 */
	private IconButton mSelectedButton;
	private OnCategoryClickListener mOnCategoryClickListener;

	public void setOnCategoryClickListener(OnCategoryClickListener onCategoryClickListener)
	{
		mOnCategoryClickListener = onCategoryClickListener;
	}

	/**
	 * Clears the mark on screen but keeps mSelectedButton. A later setCheckMark still starts from
	 * this button, and onSaveInstanceState still saves its tag.
	 */
	public void removeCheckMark()
	{
		mSelectedButton.setRightIcon("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInflater = inflater;
		mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);

		LinearLayout categoryButtonsContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);

		// Category buttons must exist before initButtonSelection, because it looks buttons up by
		// tag inside mLayout. If they were built later, a remembered category would fall back to
		// "all".
		initCategoryButtons(categoryButtonsContainer);
		initButtonSelection(savedInstanceState);
		// mDeleteButton is assigned here and used by applyBrandingSettings on the next line, so
		// these two calls must keep this order.
		initEditButton();
		applyBrandingSettings();

		return mLayout;
	}

	private void initCategoryButtons(LinearLayout buttonsContainer)
	{
		// Clearing first lets handleInitCategoryButtons rebuild without doubling the buttons.
		buttonsContainer.removeAllViews();

		List<Category> categories = DatabaseHelper.getCategories();
		// When the database holds only the category with id 0, the container is left empty. The
		// isAdded check guards the getString calls made for each button, which need an attached
		// fragment.
		if (isCategoryAllOnly(categories) || !isAdded())
		{
			return;
		}

		addCategoryButtonsToContainer(buttonsContainer, categories);
	}

	private boolean isCategoryAllOnly(List<Category> categories)
	{
		return categories.size() == 1 && categories.get(0).getId() == 0;
	}

	private void addCategoryButtonsToContainer(LinearLayout buttonsContainer, List<Category> categories)
	{
		for (int i = 0; i < categories.size(); i++)
		{
			addCategoryButtonToContainer(categories, buttonsContainer, i);
		}
	}

	private void addCategoryButtonToContainer(List<Category> categories, LinearLayout buttonsContainer, int i)
	{
		final Category category = categories.get(i);

		View categoryButtonRoot = mInflater.inflate(R.layout.category_button, null);
	 	final IconButton categoryButton = (IconButton) categoryButtonRoot.findViewById(R.id.left_menu_subcategory_button);
		categoryButton.setText(category.mName);
		// The tag is the category id in decimal; for example, id 42 gives "42". getButtonByTag and
		// setButtonSelectedByCategoryId find buttons by this string.
		categoryButton.setTag(String.valueOf(category.getId()));

		setCategoryButtonListener(category, categoryButton);
		handleFirstCategoryButton(categoryButton, i);

		buttonsContainer.addView(categoryButton);
	}

	private void setCategoryButtonListener(final Category category, final IconButton categoryButton)
	{
		categoryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				invokeOnCategoryClick(category, categoryButton);
			}
		});
	}

	/**
	 * Every button gets the category icon, but only the first shows it. With three categories,
	 * index 0 shows the icon and indices 1 and 2 hide it.
	 */
	private void handleFirstCategoryButton(IconButton categoryButton, int i)
	{
		categoryButton.setLeftIcon(getString(R.string.icon_category));

		if (i == 0)
		{
			categoryButton.showLeftIcon();
		}
		else
		{
			categoryButton.hideLeftIcon();
		}
	}

	private void invokeOnCategoryClick(Category category, View categoryButton)
	{
		if (mOnCategoryClickListener != null)
		{
			mOnCategoryClickListener.onCategoryClick(category, categoryButton);
		}
	}

	private void initButtonSelection(Bundle savedInstanceState)
	{
		mSelectedButton = getLastSelectedIconButton(savedInstanceState);
		// setCheckMark is given the button it already holds, so it clears and then sets that same
		// button's right icon, which marks the initial selection.
		setCheckMark(mSelectedButton);
	}

	private IconButton getLastSelectedIconButton(Bundle savedInstanceState)
	{
		String tag = getLastSelectedButtonTag(savedInstanceState);
		// A tag that matches no button, such as a removed category, falls back to the "all"
		// button, so there is always a selected button.
		IconButton iconButton = getButtonByTag(tag);
		return iconButton != null ? iconButton : getButtonByTag(TAG_ALL_BUTTON);
	}

	private String getLastSelectedButtonTag(Bundle savedInstanceState)
	{
		// A fresh start uses the stored category id. A recreation uses the tag saved by
		// onSaveInstanceState, defaulting to the "all" tag.
		return savedInstanceState == null ? getSelectedButtonTagFromPreferences() : savedInstanceState.getString(BUNDLE_KEY_SELECTED_BUTTON_TAG, TAG_ALL_BUTTON);
	}

	private String getSelectedButtonTagFromPreferences()
	{
		long categoryId = PreferencesHelper.getSelectedCategoryId();
		// Id 0 maps to the "all" button's tag rather than "0". Any other id maps to its decimal
		// string, matching the category button tags.
		return categoryId == 0 ? TAG_ALL_BUTTON : String.valueOf(categoryId);
	}

	private IconButton getButtonByTag(String tag)
	{
		return (IconButton) mLayout.findViewWithTag(tag);
	}

	private void setCheckMark(IconButton iconButton)
	{
		// A tag that matched no button leaves the check mark where it is.
		if (mSelectedButton == null || iconButton == null)
		{
			return;
		}

		// The old button loses its mark before the reference moves on, so marks don't pile up as
		// the selection changes.
		mSelectedButton.setRightIcon("");
		mSelectedButton = iconButton;
		mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
	}

	private void initEditButton()
	{
		mDeleteButton = (IconButton) mLayout.findViewById(R.id.left_menu_delete_button);
	}

	private void applyBrandingSettings()
	{
		setVisibility(mDeleteButton, Branding.getVisibilityForBoolean("deletion_mode_enabled"));
		setVisibility(mLayout.findViewById(R.id.left_menu_bookmarks_button), Branding.getVisibilityForBoolean("bookmarks_enabled"));
	}

	private void setVisibility(View view, int visibilityForBoolean)
	{
		view.setVisibility(visibilityForBoolean);
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		// Saves the tag rather than an id, so the "all" button round-trips as its own tag. When
		// the view is rebuilt, this saved tag wins over the stored category id.
		out.putString(BUNDLE_KEY_SELECTED_BUTTON_TAG, (String) mSelectedButton.getTag());
		super.onSaveInstanceState(out);
	}

	@Subscribe
	public void onDisableDeleteMode(DisableDeleteModeEvent event)
	{
		setDeleteButtonText();
	}

	private void setDeleteButtonText()
	{
		// The bookmarks button is recognised by view id, not by tag. Any other selection,
		// including a category, gets the editions text.
		if (mSelectedButton.getId() == R.id.left_menu_bookmarks_button)
		{
			mDeleteButton.setText(getString(R.string.button_text_delete_bookmarks));
		}
		else
		{
			mDeleteButton.setText(getString(R.string.button_text_delete_editions));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration here pairs with tryUnregisterEventBus in onPause.
		tryRegisterEventBus();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		tryUnregisterEventBus();
	}

	public void handleClickOnIconButton(IconButton iconButton)
	{
		// With the branding flag "filter_menu_enabled" off, clicks neither move the mark nor
		// change the delete button text. The debug branding screen's left menu box writes this
		// flag.
		if (Branding.getBoolean("filter_menu_enabled"))
		{
			handleSetCheckMark(iconButton);
			setDeleteButtonText();
		}
	}

	private void handleSetCheckMark(IconButton iconButton)
	{
		// A click on the delete button leaves the mark on the current selection.
		if (iconButton.getId() != R.id.left_menu_delete_button)
		{
			setCheckMark(iconButton);
		}
	}

	public void handleInitCategoryButtons()
	{
		LinearLayout buttonContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);
		int buttonsCount = buttonContainer.getChildCount();

		// Only a change in count triggers a rebuild. Swapping one category for another while the
		// count stays the same keeps the old buttons.
		if (buttonsCount != DatabaseHelper.getCategoriesCount())
		{
			initCategoryButtons(buttonContainer);
			// After a rebuild, the mark is reapplied from the stored category id. If no button has
			// that tag, setCheckMark leaves mSelectedButton as it was.
			setButtonSelectedByCategoryId(PreferencesHelper.getSelectedCategoryId());
		}
	}

	public void setButtonSelectedByCategoryId(long categoryId)
	{
		setCheckMark(getButtonByTag(String.valueOf(categoryId)));
	}

	public void setAllEditionsButtonSelected()
	{
		setCheckMark(getButtonByTag(TAG_ALL_BUTTON));
	}

	public void showDeleteButton()
	{
		// Showing respects the "deletion_mode_enabled" flag, so a branding that disables deletion
		// keeps the button hidden. Hiding is unconditional.
		mDeleteButton.setVisibility(Branding.getVisibilityForBoolean("deletion_mode_enabled"));
	}

	public void hideDeleteButton()
	{
		mDeleteButton.setVisibility(View.GONE);
	}
}
