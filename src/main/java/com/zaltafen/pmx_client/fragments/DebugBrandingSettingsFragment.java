/*
 * Shows a debug screen of checkboxes that read and write boolean flags held by Branding. onCreate
 * inflates the checkboxes from XML, then initPreferences pairs each checkbox resource key with a
 * branding key, sets the box from Branding.getBoolean and registers this fragment as its click
 * listener. A click lands in onPreferenceClick, which finds the same pair again by comparing keys
 * and writes the box's new state through Branding.setBoolean. The pairs are listed twice, once in
 * initPreferences and once in onPreferenceClick, and both lists must stay in step.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

public class DebugBrandingSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before initPreferences: until the XML is loaded, findPreference finds nothing
		// and initPreference would silently skip every box.
		addPreferencesFromResource(R.xml.debug_branding_settings);
		initPreferences();
	}

	private void initPreferences()
	{
		// Branding keys don't always echo the resource name. The left menu box maps to
		// "filter_menu_enabled", which LeftMenuFragment checks before moving its check mark, and
		// the user subscriptions box maps to "active_subscription_view_enabled". A new toggle
		// needs a line here and a matching branch in onPreferenceClick, or it will show its state
		// but never save it.
		initPreference(R.string.debug_bookmarks_enabled_key, "bookmarks_enabled");
		initPreference(R.string.debug_help_enabled_key, "help_enabled");
		initPreference(R.string.debug_deletion_mode_enabled_key, "deletion_mode_enabled");
		initPreference(R.string.debug_paypal_enabled_key, "paypal_enabled");
		initPreference(R.string.debug_registration_enabled_key, "registration_enabled");
		initPreference(R.string.debug_search_enabled_key, "search_enabled");
		initPreference(R.string.debug_sharing_enabled_key, "sharing_enabled");
		initPreference(R.string.debug_signing_enabled_key, "sign_in_enabled");
		initPreference(R.string.debug_voucher_enabled_key, "voucher_enabled");

		initPreference(R.string.debug_hotzone_highlighting_enabled_key, "reader_hotzone_highlighting_enabled");
		initPreference(R.string.debug_image_gallery_enabled_key, "reader_image_gallery_enabled");
		initPreference(R.string.debug_left_menu_enabled_key, "filter_menu_enabled");
		initPreference(R.string.debug_page_numbers_enabled_key, "reader_page_numbers_enabled");
		initPreference(R.string.debug_sharing_email_enabled_key, "sharing_email_enabled");
		initPreference(R.string.debug_sharing_facebook_enabled_key, "sharing_facebook_enabled");
		initPreference(R.string.debug_user_subscriptions_enabled_key, "active_subscription_view_enabled");
		initPreference(R.string.debug_reader_orientation_landscape_enabled_key, "reader_orientation_landscape_enabled");
		initPreference(R.string.debug_reader_orientation_portrait_enabled_key, "reader_orientation_portrait_enabled");
		initPreference(R.string.debug_selectable_text_mode_enabled_key, "reader_selectable_text_mode_enabled");
		initPreference(R.string.debug_reader_text_mode_enabled_key, "reader_text_mode_enabled");
		initPreference(R.string.debug_swipeable_image_gallery_enabled_key, "reader_image_gallery_swipeable_enabled");
		initPreference(R.string.debug_search_highlighting_enabled_key, "reader_search_highlighting_enabled");
		initPreference(R.string.debug_initial_category_chooser_enabled_key, "initial_category_chooser_enabled");
	}

	/**
	 * A key missing from the loaded XML yields null and is skipped with no error. A key bound to
	 * some other preference type would fail the cast instead.
	 */
	private void initPreference(int resId, String brandingKey)
	{
		String key = getString(resId);
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);

		if (pref != null)
		{
			pref.setOnPreferenceClickListener(this);
			// This overrides whatever state the box was inflated with, so the screen shows the
			// branding flags the app currently reads.
			pref.setChecked(Branding.getBoolean(brandingKey));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// The framework toggles a CheckBoxPreference before calling its click listener, so this is
		// the state the user just chose. For example, ticking an unticked box yields true, and
		// true is stored.
		boolean isChecked = ((CheckBoxPreference) preference).isChecked();

		// Branches compare by key string, so their order doesn't matter. A preference whose key
		// matches no branch writes nothing.
		if (keyEquals(preference, R.string.debug_bookmarks_enabled_key))
		{
			setBranding("bookmarks_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_help_enabled_key))
		{
			setBranding("help_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_deletion_mode_enabled_key))
		{
			setBranding("deletion_mode_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_paypal_enabled_key))
		{
			setBranding("paypal_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_registration_enabled_key))
		{
			setBranding("registration_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_search_enabled_key))
		{
			setBranding("search_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_sharing_enabled_key))
		{
			setBranding("sharing_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_signing_enabled_key))
		{
			setBranding("sign_in_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_voucher_enabled_key))
		{
			setBranding("voucher_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_hotzone_highlighting_enabled_key))
		{
			setBranding("reader_hotzone_highlighting_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_image_gallery_enabled_key))
		{
			setBranding("reader_image_gallery_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_left_menu_enabled_key))
		{
			setBranding("filter_menu_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_page_numbers_enabled_key))
		{
			setBranding("reader_page_numbers_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_sharing_email_enabled_key))
		{
			setBranding("sharing_email_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_sharing_facebook_enabled_key))
		{
			setBranding("sharing_facebook_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_user_subscriptions_enabled_key))
		{
			setBranding("active_subscription_view_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_reader_orientation_landscape_enabled_key))
		{
			setBranding("reader_orientation_landscape_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_reader_orientation_portrait_enabled_key))
		{
			setBranding("reader_orientation_portrait_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_selectable_text_mode_enabled_key))
		{
			setBranding("reader_selectable_text_mode_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_reader_text_mode_enabled_key))
		{
			setBranding("reader_text_mode_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_swipeable_image_gallery_enabled_key))
		{
			setBranding("reader_image_gallery_swipeable_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_search_highlighting_enabled_key))
		{
			setBranding("reader_search_highlighting_enabled", isChecked);
		}
		else if (keyEquals(preference, R.string.debug_initial_category_chooser_enabled_key))
		{
			setBranding("initial_category_chooser_enabled", isChecked);
		}

		// Returning false leaves the click unconsumed, so the framework's default click handling
		// still runs after the flag is written.
		return false;
	}

	/**
	 * The only place this fragment writes to Branding, one flag per click.
	 */
	private void setBranding(String brandingKey, boolean isChecked)
	{
		Branding.setBoolean(brandingKey, isChecked);
	}

	/**
	 * A preference with no key never matches. The resource string is looked up again on every
	 * call, so one click may resolve up to 23 strings before it finds a match.
	 */
	private boolean keyEquals(Preference preference, int resId)
	{
		String key = preference.getKey();
		return key != null && key.equals(getString(resId));
	}
}
