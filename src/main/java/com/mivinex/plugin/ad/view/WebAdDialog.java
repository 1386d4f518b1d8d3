/*
 * Displays a web page full screen in a dialog, with a bottom bar of back, forward and refresh
 * buttons and a centred progress spinner. onCreate builds the view tree, starts loading the URL in
 * a ConfiguredWebView and wires a chrome client. That client shows the spinner until progress
 * reaches 100 and enables the back and forward buttons from the page history. UrlWebViewClient
 * keeps ordinary links inside the web view and hands phone and SMS links to system activities,
 * while downloads go to an ACTION_VIEW intent and close the dialog. The back key walks the history
 * before closing.
 */
package com.mivinex.plugin.ad.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.DrawableManage;

import java.io.IOException;
import java.io.InputStream;

public class WebAdDialog extends Dialog {
    private ConfiguredWebView webView = null;
    private Context context = null;
    private String url = "";
    private RelativeLayout rootLayout = null;
    private RelativeLayout webContainer = null;
    private LinearLayout controlBar;
    private ProgressBar progressBar;
    private ImageView backButton;
    private ImageView forwardButton;
    private Bitmap refreshIcon;

    /**
     * Used alone, this constructor leaves context null and url empty. Only the URL constructor
     * sets the fields onCreate relies on.
     */
    public WebAdDialog(Context context, int theme) {
        super(context, theme);
    }

    public WebAdDialog(Context context, String url) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.context = context;
        this.url = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (url == null || TextUtils.isEmpty(url))
            dismiss();
        rootLayout = new RelativeLayout(context);
        webContainer = new RelativeLayout(context);

        controlBar = new LinearLayout(context);
        controlBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controlBar.setId(1);

        // The bar's background is a nine-patch read from the app assets. If the asset cannot be
        // opened, the error is printed and the bar simply has no background.
        try {
            InputStream background = getContext().getAssets().open("adp_controlbar_bg.9.png");
            controlBar.setBackgroundDrawable(Drawable.createFromStream(background, "adp_controlbar_bg.9.png"));
            background.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        progressBar = new ProgressBar(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setGravity(Gravity.CENTER);

        webContainer.setPadding(0, 0, 0, 0);
        webContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webContainer.setGravity(Gravity.CENTER);
        webContainer.setVerticalScrollBarEnabled(false);
        webContainer.setHorizontalScrollBarEnabled(false);

        webView = new ConfiguredWebView(context);
        webView.loadUrl(url);
        webView.setWebViewClient(new UrlWebViewClient());
        // The callback touches backButton and forwardButton, which setupControlBar creates further
        // down this method. It depends on progress callbacks arriving only after onCreate has
        // finished.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each update shows the spinner first, so a new navigation brings it back. For
                // example, progress 40 leaves it visible and 100 hides it.
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress == 100)
                    progressBar.setVisibility(View.GONE);
                if (!webView.canGoBack())
                    backButton.setEnabled(false);
                else
                    backButton.setEnabled(true);
                if (!webView.canGoForward())
                    forwardButton.setEnabled(false);
                else
                    forwardButton.setEnabled(true);
            }
        });
        // Any download the page triggers is passed to whatever app handles ACTION_VIEW for that
        // URL, and the dialog is then closed instead of downloading inside the web view.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                dismiss();
            }
        });

        // The control bar spans the full width at the bottom, and the spinner is 50dp square in
        // the centre. Children of a RelativeLayout added later draw on top, so the spinner and bar
        // are added after the web container to appear over the page.
        RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(getContext(), 50), AdUtils.dpToPx(getContext(), 50));
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        webContainer.addView(webView);
        setupControlBar();
        rootLayout.addView(webContainer, defaultLayoutParams);
        rootLayout.addView(controlBar, controlLayoutParams);
        rootLayout.addView(progressBar, progressLayoutParams);
        setContentView(rootLayout);
    }

    public void setupControlBar() {
        try {
            // The decoded icon is kept in a field so onDetachedFromWindow can recycle it. If the
            // asset is missing the field stays null and the refresh ImageView shows nothing.
            InputStream refreshStream = getContext().getAssets().open("adp_default_ptr_rotate.png");
            refreshIcon = BitmapFactory.decodeStream(refreshStream);
            refreshStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        backButton = new ImageView(context);
        // Both navigation buttons start disabled. Only the progress callback enables them, once
        // the web view reports history in that direction.
        backButton.setEnabled(false);
        backButton.setImageDrawable(DrawableManage.getInstance(context).loadAssetStateDrawable("adp_search_category_left_pressed.png", "adp_search_category_left_normal.png", "adp_search_category_left_normal.png"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        forwardButton = new ImageView(context);
        forwardButton.setEnabled(false);
        forwardButton.setImageDrawable(DrawableManage.getInstance(context).loadAssetStateDrawable("adp_search_category_right_pressed.png", "adp_search_category_right_normal.png", "adp_search_category_right_normal.png"));
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();

            }
        });
        ImageView refresh = new ImageView(context);
        refresh.setImageBitmap(refreshIcon);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // One params object is shared by all three icons: 30dp squares with 10dp top and bottom
        // margins. Weight 1 spreads the bar's spare width equally among them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AdUtils.dpToPx(getContext(), 30), AdUtils.dpToPx(getContext(), 30));
        int margin = AdUtils.dpToPx(getContext(), 10);
        layoutParams.setMargins(0, margin, 0, margin);
        layoutParams.weight = 1f;
        controlBar.addView(backButton, layoutParams);
        controlBar.addView(forwardButton, layoutParams);
        controlBar.addView(refresh, layoutParams);
    }

    @Override
    public void onDetachedFromWindow() {
        // Releases the refresh bitmap's pixel memory when the dialog's window goes away, and nulls
        // the field.
        if (refreshIcon != null && !refreshIcon.isRecycled()) {
            refreshIcon.recycle();
            refreshIcon = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onBackPressed() {
        // The back key first steps back through the page history and closes the dialog only when
        // there is nothing to go back to.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    private class UrlWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every non-empty URL is reported as handled (true), because it has either been loaded
            // into this web view explicitly or handed to another app. An empty URL falls back to
            // the default behaviour.
            boolean result = false;

            if (!TextUtils.isEmpty(url)) {
                // Phone and SMS links are handed to the system apps, the web view loads the others
                if (!url.startsWith("tel:") && !url.startsWith("smsto:"))
                    view.loadUrl(url);
                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.startActivity(intent);
                } else if (url.startsWith("smsto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // Adds an empty message body to the SMS compose intent.
                    intent.putExtra("sms_body", "");
                    context.startActivity(intent);
                }
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    }

    /**
     * Configured once in its constructor: scroll bars and zoom are turned off, and then it gets a
     * transparent background, full-size layout params and JavaScript.
     */
    class ConfiguredWebView extends WebView {

        public ConfiguredWebView(Context context) {
            super(context);
            initScrollBars();
            initSettings();
        }


        @SuppressWarnings("deprecation")
        private void initSettings() {
            // A transparent background lets the container show through until the page paints its
            // own background.
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
                    AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
            WebSettings settings = this.getSettings();
            // JavaScript is enabled so scripted ad pages can run inside this web view.
            settings.setJavaScriptEnabled(true);
        }

        @SuppressWarnings("deprecation")
        private void initScrollBars() {
            this.setHorizontalScrollBarEnabled(false);
            this.setHorizontalScrollbarOverlay(false);
            this.setVerticalScrollBarEnabled(false);
            this.setVerticalScrollbarOverlay(false);
            this.getSettings().setSupportZoom(false);
        }

    }
}
