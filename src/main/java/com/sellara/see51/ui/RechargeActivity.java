/*
 * Opens a traffic top-up web page for the SIM whose iccid the caller passes, inside an in-app
 * WebView, with a back row that closes the screen.
 */
package com.sellara.see51.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fgcms.cmsqr.R;

/**
 * 流量充值界面
 */
public class RechargeActivity extends Activity implements View.OnClickListener{
	private WebView webview;
	private LinearLayout back_layout;
	private ProgressBar progress_bar;
	private String iccid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields null, which then appears as the text "null" in the page query.
		iccid=getIntent().getStringExtra("iccid");
		setContentView(R.layout.activity_recharge);
		initView();
	}

	private void initView() {
		back_layout=(LinearLayout) findViewById(R.id.back_layout);
		progress_bar=(ProgressBar) findViewById(R.id.progress_bar);
		webview=(WebView) findViewById(R.id.webview);
		String ua= webview.getSettings().getUserAgentString();
		// Appends a micromessenger token to the stock user agent, so the page sees the WeChat
		// in-app browser marker.
		webview.getSettings().setUserAgentString(ua + " micromessenger/4.5.255" );
		// The iccid goes into the query as given, with the operator fixed at 1.
		webview.loadUrl("https://h5.flowshop.example/wx/scalePkg/toFlowIndexPage?iccid="+iccid+"&operator=1");
		webview.getSettings().setJavaScriptEnabled(true);
		// Links and redirects of the page load in this WebView, not in a browser.
		webview.setWebViewClient(new WebViewClient());
		back_layout.setOnClickListener(this);
	}

	//---------------------------点击事件----------------------------
	@Override
	public void onClick(View v) {
		// Every click on a registered view closes the activity; only back_layout is registered.
		finish();
	}
	//---------------------------点击事件----------------------------
	
}
