/*
 * Shows a web page inside a pager page. The URL goes into the arguments in instantiateWithUrl, is
 * read back in onCreate, and is loaded when the view is built.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PromotionViewPagerWebViewItemFragment extends BaseFragment {

    private static final String BUNDLE_KEY_URL = "bundle_key_url";

    private String mUrl;



    public static PromotionViewPagerWebViewItemFragment instantiateWithUrl(Context caller, String url) {
        PromotionViewPagerWebViewItemFragment fragment = (PromotionViewPagerWebViewItemFragment) instantiate(caller, PromotionViewPagerWebViewItemFragment.class.getName());

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_URL, url);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initArguments();
    }

    private void initArguments() {
        // With no arguments mUrl stays null, which the validity check in setUpWebView then
        // rejects.
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString(BUNDLE_KEY_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.promotion_view_pager_webview_item_layout, container, false);

        setUpWebView(layout);

        return layout;
    }

    /**
     * URLUtil.isValidUrl returns false for null, empty or unrecognised URLs. In those cases the
     * WebView is left unconfigured and blank instead of loading anything.
     */
    private void setUpWebView(View layout) {
        if (URLUtil.isValidUrl(mUrl)) {
            final WebView webView = (WebView) layout.findViewById(R.id.promotion_view_pager_webview);
            UiUtils.initWebView(webView);
            // The WebChromeClient is set after the shared UiUtils setup, so it replaces any chrome
            // client that setup may have installed.
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(mUrl);
        }
    }


}
