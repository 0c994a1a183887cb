/*
 * Parses profile JSON and writes its categories, subscription types, special interests, external
 * links and promoted covers, then the profile row itself. Alongside the parsed categories it saves
 * a built-in category with id 0 that carries the profile's covers URL. Afterwards the profile's
 * links and flags are merged into the stored ApiUrls, saved to preferences and handed to
 * ServerUrlHolder. Each step catches and logs its own failures, so one broken section does not
 * stop the others or the preference update.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistPromotedCoversCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.Reader;
import java.util.List;

public class PersistProfileResponseTask extends BasePersistJsonResponseTask<Profile> {

    public PersistProfileResponseTask(BaseTask.TaskListener<Profile> listener) {
        super(listener);
    }

    @Override
    protected Profile parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseProfileFromReader(responseReader);
    }

    @Override
    protected void persistJson(Profile profile) {
        // storeLinksInPreferences runs even if the database writes failed, so preferences and
        // server URLs still update.
        tryPersistProfile(profile);
        storeLinksInPreferences(profile);
    }

    private void tryPersistProfile(Profile profile) {
        try {
            persistProfile(profile);
        } catch (Exception e) {
            logException(":: tryPersistProfile ::", e);
        }
    }

    /**
     * Each tryPersist step swallows its own errors, so the only failure this method passes up
     * comes from createOrUpdateProfile, which runs last after all child records.
     */
    private void persistProfile(Profile profile) throws Exception {
        tryPersistCategories(profile);
        tryPersistSubscriptionTypes(profile);
        tryPersistSpecialInterests(profile);
        tryPersistExternalLinks(profile);
        tryPersistPromotedCovers(profile);
        DatabaseHelper.createOrUpdateProfile(profile);
    }

    private void tryPersistCategories(Profile profile) {
        try {
            List<Category> categories = profile.getCategoriesFromJson();
            // An empty list skips the callable but still creates the built-in category; if reading
            // or persisting the list throws, the built-in category is skipped.
            if(categories.size() > 0) {
                new PersistCategoriesCallable(categories).call();
            }
            createAndPersistCategoryAll(profile);
        } catch (Exception e) {
            logException(":: tryPersistCategories ::", e);
        }
    }

    private void createAndPersistCategoryAll(Profile profile) throws LinkNotInJsonException {
        // Id 0 with weight Integer.MIN_VALUE gives it a weight no other int weight is below; its
        // name comes from a string resource so it follows the device language.
        Category category = new Category(0L);
        category.mName = PMXApplication.getInstance().getString(R.string.button_text_all_categories);
        category.mWeight = Integer.MIN_VALUE;
        // Throws LinkNotInJsonException when the profile has no covers link; the category is then
        // not saved and tryPersistCategories logs the error.
        category.mCoversUrl = profile.getCoversUrl();
        DatabaseHelper.createOrUpdateCategory(category);
    }

    private void tryPersistSubscriptionTypes(Profile profile) {
        try {
            new PersistSubscriptionTypesCallable(profile.getSubscriptionTypesFromJson()).call();
        } catch (Exception e) {
            // These handlers log only the message, without the stack trace.
            logException(":: tryPersistSubscriptionTypes :: " + e.getMessage());
        }
    }

    private void tryPersistSpecialInterests(Profile profile) {
        try {
            new PersistSpecialInterestsCallable(profile.getSpecialInterestsFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistSpecialInterests :: " + e.getMessage());
        }
    }

    private void tryPersistExternalLinks(Profile profile) {
        try {
            new PersistExternalLinksCallable(profile.getExternalLinksFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistExternalLinks :: " + e.getMessage());
        }
    }

    private void tryPersistPromotedCovers(Profile profile) {
        try {
            new PersistPromotedCoversCallable(profile.getPromotedCovers()).call();
        } catch (Exception e) {
            logException(":: tryPersistPromotedCovers :: " + e.getMessage());
        }
    }

    private void storeLinksInPreferences(Profile profile) {
        // Starting from the stored ApiUrls means any link missing from this profile keeps its
        // earlier value.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        // Order matters: the profile links must be set on apiUrls before it is saved to
        // preferences and before it is given to ServerUrlHolder.
        setProfileUrls(profile, apiUrls);
        setSharedPreferences(profile, apiUrls);
        setApiUrls(apiUrls);
    }

    private void setSharedPreferences(Profile profile, ApiUrls apiUrls) {
        PreferencesHelper.setApiUrls(apiUrls);
        PreferencesHelper.setCdnUrl(profile.mCdnUrl);
        PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
        PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
        PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
    }

    private void setApiUrls(ApiUrls apiUrls) {
        try {
            // If the API is not initialized the error is only logged; preferences already hold the
            // new URLs from the step before.
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (ApiNotInitializedException e) {
            logException(e.getMessage());
        }
    }

    private void setProfileUrls(Profile profile, ApiUrls apiUrls) {
        // The four links are set independently, so a missing one is logged and does not block the
        // others.
        trySetProfileIconUrl(profile, apiUrls);
        trySetVouchersUrl(profile, apiUrls);
        trySetGCMRegisterIdUrl(profile, apiUrls);
        trySetSearchUrl(profile, apiUrls);
    }

    /**
     * A missing icon link leaves mProfileIconUrl at the value read from preferences.
     */
    private void trySetProfileIconUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mProfileIconUrl = profile.getIconUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetProfileIconUrl :: " + e.getMessage());
        }
    }

    private void trySetVouchersUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mVouchersUrl = profile.getVouchersUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetVouchersUrl :: " + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetGCMRegisterIdUrl :: " + e.getMessage());
        }
    }

    private void trySetSearchUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mSearchUrl = profile.getSearchUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetSearchUrl :: " + e.getMessage());
        }
    }
}
