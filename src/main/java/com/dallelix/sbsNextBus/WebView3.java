package com.dallelix.sbsNextBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Pager page that fills itself with a WebView showing the studio page.
 */
public class WebView3 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Links open inside the page instead of handing off to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.studio_url));
		return webView;
	}
}
