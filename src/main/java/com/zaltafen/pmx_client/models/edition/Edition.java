/*
 * Stores a magazine edition as an ORMLite "editions" row that Gson can also fill from JSON, and
 * holds its ordered pages along with the reader's current place in it. The place is either a Page
 * or a payment marker used for preview editions past their last page, and setting one clears the
 * other. Page queries copy the foreign collection into a new list and return an empty one on
 * failure, so callers can always iterate. It also counts downloadable items, either directly or in
 * a background task, and deletes the edition's files on disk.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "editions")
public class Edition {

	public static final String LOG_TAG = Edition.class.getSimpleName();
	public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
	public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
	public static final String DB_COLUMN_NAME = "name";
	public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
	public static final String DB_COLUMN_PAGES_ID = "pages_id";
	public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";

	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	@SerializedName("edition_id")
	public long mId;

	@SerializedName("name")
	@DatabaseField(columnName = DB_COLUMN_NAME)
	public String mName;

	@SerializedName("preview")
	@DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
	public boolean mIsPreview;

	@SerializedName("number_of_pages")
	@DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
	public int mNumberOfPages;

	/**
	 * Ordered by Page.position ascending, so getPages returns pages in display order and not by
	 * mIndex.
	 */
	@ForeignCollectionField(columnName = DB_COLUMN_PAGES_ID, orderColumnName = Page.DB_COLUMN_POSITION, orderAscending = true)
	@SerializedName("pages")
	private Collection<Page> mPages;

	/**
	 * Persisted so that the payment state survives a reload, because mCurrentPage is null in that
	 * state.
	 */
	@DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
	private boolean mIsCurPagePayment;

	@DatabaseField(columnName = Edition.DB_COLUMN_CURRENT_PAGE_ID, foreign = true, foreignAutoRefresh = true)
	private Page mCurrentPage;

	public Edition() {
	}

	public Edition(long editionId) {
		mId = editionId;
	}

	/**
	 * Returns a fresh copy on every call, so changing the list does not change the stored
	 * collection. Any exception shows a toast and gives an empty list.
	 */
	public List<Page> getPages() {
		List<Page> pages;
		try {
			pages = queryPagesFromDatabase();
		} catch (Exception e) {
			Toaster.toastLong(R.string.toast_error_database_pages);
			pages = new ArrayList<Page>();
		}
		return pages;
	}

	private List<Page> queryPagesFromDatabase() {
		Collection<Page> pages = mPages;
		return Utils.isCollectionEmpty(pages) ? new ArrayList<Page>() : new ArrayList<Page>(pages);
	}

	public boolean isCurrentPageFirstPage() {
		return mCurrentPage == null || mCurrentPage.mIndex <= 1;
	}

	public boolean isCurrentPageLastPage() {
		return (mCurrentPage != null) && (mCurrentPage.mIndex == mPages.size() - 1);
	}

	public void setCurrentPage(Page page) {
		mCurrentPage = page;
		mIsCurPagePayment = false;
	}

	public void setCurrentPage(int currentPageIndex) {
		// Here the index is a list position. With 10 pages, index 10 falls through: a preview
		// edition moves to the payment page, and any other edition keeps its current page.
		if (getPages().size() > currentPageIndex) {
			setCurrentPage(getPages().get(currentPageIndex));
		} else {
			setCurrentPageToPaymentIfNeeded();
		}
	}

	public void setCurrentPageToPaymentIfNeeded() {
		if (mIsPreview) {
			setCurrentPageToPayment();
		}
	}

	public void setCurrentPageToPayment() {
		mIsCurPagePayment = true;
		mCurrentPage = null;
	}

	public Page getPage(int pageIndex) throws PageNotFoundException {
		// Linear search by the page's mIndex field, which may differ from its position in the
		// list.
		for (Page page : getPages()) {
			if (page.mIndex == pageIndex) {
				return page;
			}
		}
		throw new PageNotFoundException(pageIndex);
	}

	public Page getCurrentPage() throws PageNotFoundException {
		if (mCurrentPage == null) {
			throw new PageNotFoundException();
		}
		return mCurrentPage;
	}

	public int getCurrentPageIndex(int defaultPageIndex) {
		// The default is used when no page is set, which includes the payment state.
		return (mCurrentPage != null) ? mCurrentPage.mIndex : defaultPageIndex;
	}

	public void setPages(List<Page> pages) {
		mPages = pages;
	}

	public void deleteResources() {
		FileHelper.deleteFile(FileHelper.getPathToEdition(mId));
		deleteCurrentPage();
	}

	private void deleteCurrentPage() {
		mCurrentPage = null;
		// Writes the cleared current page straight to the database, so it stays cleared after the
		// edition is reloaded.
		DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
	}

	public long getCurrentPageId() throws PageNotFoundException {
		if (mCurrentPage == null) {
			throw new PageNotFoundException();
		}
		return mCurrentPage.mId;
	}

	public long getPageIdOfPageNextToCurrentPage() throws PageNotFoundException {
		long pageId = getCurrentPageId();
		List<Page> pages = getPages();
		int pagesCount = pages.size();
		for (int i = 0; i < pagesCount; i++) {
			// Matches by page id in display order. For pages with ids 7, 9, 4 and current id 9 the
			// result is 4, and a current id of 4 has no next page and throws.
			if (pages.get(i).mId == pageId && pagesCount > i + 1) {
				return pages.get(i + 1).mId;
			}
		}
		throw new PageNotFoundException("Next page to current page not found. Current pageId = " + pageId);
	}

	public boolean isCurrentPageSet() {
		return (mCurrentPage != null) || mIsCurPagePayment;
	}

	public boolean isCurPagePayment() {
		return mIsCurPagePayment;
	}

	public int getPagesCount() {
		return getPages().size();
	}

	public List<Widget> getDownloadableWidgets() {
		List<Widget> widgets = new ArrayList<Widget>();
		for (Page page : getPages()) {
			List<Widget> widgetsOfPage = page.getWidgets();
			for (Widget widgetOfPage : widgetsOfPage) {
				if (widgetOfPage.isDownloadableWidget()) {
					widgets.add(widgetOfPage);
				}
			}
		}
		return widgets;
	}

	public void getDownloadableFilesCountAsync(AutomatikInvokerTaskListener<Integer> listener) {
		// Runs the count off the main thread, since it walks every page and its widgets, and hands
		// the result to the listener.
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {

			@Override
			protected Integer doInBackground(Void... params) {
				return getDownloadableFilesCount();
			}
		});
	}

	public int getDownloadableFilesCount() {
		// One file per page plus one per downloadable widget: 3 pages holding 2 downloadable
		// widgets give 5.
		return getPages().size() + getDownloadableWidgets().size();
	}

	public String getFilePath() {
		return FileHelper.getPathToEdition(mId);
	}
}
