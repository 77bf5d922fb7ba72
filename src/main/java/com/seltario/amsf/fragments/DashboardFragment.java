/*
 * Shows a web page or a PDF handed in through static fields, either by launching Chrome or in an
 * embedded WebView that can switch to a full-screen view supplied by the page, such as video. A
 * caller sets URL or PDF_TEXT, and optionally IS_USING_CHROME, before the view is created.
 * onViewCreated copies these values into instance fields and clears the statics, so each value is
 * used once. A PDF link is wrapped in a Google Docs viewer URL and always goes to Chrome. On the
 * WebView path, the inner WebChromeClient swaps the WebView for the page's full-screen view and
 * back, with mCustomView marking which state is active; the back key and onStop close that view
 * before leaving.
 */
package com.seltario.amsf.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.BasicActivity;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.BaseFragment;
import com.seltario.bloomreeflib.utils.LOG;

public class DashboardFragment extends BaseFragment {
    /**
     * One-shot inputs shared by every instance: a caller sets them before the view is created, and
     * onViewCreated reads and then clears them.
     */
    public static String TITLE = "";
    public static String URL = "";
    public static String PDF_TEXT = "";
    public static boolean IS_USING_CHROME = false;
    private Uri uri;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a full-screen view supplied by the page is on screen; inCustomView
     * and the back key both read it.
     */
    private View mCustomView;
    private WebView wvInfo;
    private Button btnProcess;
    private myWebChromeClient mWebChromeClient;
    private myWebViewClient mWebViewClient;
    private String url = "";
    private String pdfText = "";
    private boolean isUsingChrome = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }
    /**
     * wvInfo and customViewContainer are assigned only on the WebView path, so this teardown is
     * wrapped and any exception is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            customViewContainer.removeAllViews();
            wvInfo.destroy();
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            wvInfo.onPause();
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "N");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            wvInfo.onResume();
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "Y");
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (inCustomView()) {
                hideCustomView();
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BasicActivity)getActivity()).setActionBarTitle(TITLE.toUpperCase());

        // Replaces the process-wide VM policy with an empty one, so no VM checks remain active
        // once this fragment has appeared.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Clearing the static right after reading it means the next fragment opens in WebView mode
        // unless the caller sets the flag again.
        isUsingChrome = IS_USING_CHROME;
        IS_USING_CHROME = false;

        // URL takes precedence over PDF_TEXT; when URL is used, PDF_TEXT is left set for a later
        // fragment. With neither set, the method returns before any WebView setup or key listener
        // is installed.
        if (URL != null && !URL.equals("")) {
            url = URL;
            URL = "";
            uri = Uri.parse(url);
        } else if (PDF_TEXT != null && !PDF_TEXT.equals("")) {
            pdfText = PDF_TEXT;
            PDF_TEXT = "";
            // PDFs are always opened in Chrome through the Google Docs viewer
            isUsingChrome = true;
            url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdfText);
            uri = Uri.parse(url);
        } else {
            return;
        }

        if (isUsingChrome) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets Chrome's main activity by explicit package and class, so no app chooser
            // appears and no other browser is used.
            intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                try {
                    Toast.makeText(getContext(), R.string.ChromeNotInstalled, Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=com.android.chrome");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
                catch (Exception e) {
                    try{LOG.saveLOG(e);}
                    catch(Exception ex2){ ex2.printStackTrace(); }
                }
            }
        } else {
            customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);
            wvInfo = (WebView) view.findViewById(R.id.wvInfo);
            mWebViewClient = new myWebViewClient();
            wvInfo.setWebViewClient(mWebViewClient);
            mWebChromeClient = new myWebChromeClient();
            wvInfo.setWebChromeClient(mWebChromeClient);
            wvInfo.getSettings().setJavaScriptEnabled(true);
            wvInfo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wvInfo.getSettings().setLoadWithOverviewMode(true);
            wvInfo.getSettings().setUseWideViewPort(true);
            wvInfo.getSettings().setLoadsImagesAutomatically(true);
            // 5 * 1024 * 1024 = 5,242,880 bytes of application cache, stored under the app's cache
            // directory.
            wvInfo.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
            wvInfo.getSettings().setAppCachePath(BaseApplication.getContext().getCacheDir().getAbsolutePath());
            wvInfo.getSettings().setAllowFileAccess(true);
            wvInfo.getSettings().setAppCacheEnabled(true);
            wvInfo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            wvInfo.getSettings().setBuiltInZoomControls(true);
            wvInfo.getSettings().setDisplayZoomControls(false);
            wvInfo.getSettings().setSupportZoom(true);
            wvInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wvInfo.getSettings().setPluginState(WebSettings.PluginState.ON);
            wvInfo.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wvInfo.setDrawingCacheEnabled(true);
            wvInfo.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            wvInfo.loadUrl(url);
        }
        // Back first closes a full-screen view, then steps back through WebView history; returning
        // false in any other case lets the activity handle the key.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        if (inCustomView()) {
                            hideCustomView();
                            return true;
                        } else if ((mCustomView == null) && wvInfo.canGoBack()) {
                            wvInfo.goBack();
                            return true;
                        }
                    } catch(Exception e) {
                        LOG.saveLOG(e);
                    }
                }
                return false;
            }
        });
    }

    private class myWebViewClient extends WebViewClient {
        /**
         * Returning the default result lets the WebView load each link itself instead of handing
         * it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Needs mWebChromeClient, which exists only on the WebView path; callers check inCustomView
     * first.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    private class myWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is dropped here; the two-argument version sets an
            // orientation of its own.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time: a second one is declined at once by telling
            // its callback that it was hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Below API 16 the window flag hides the status bar; later versions use the decor
            // view's system UI flag instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = getActivity().getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
            mCustomView = view;
            ((BasicActivity)getActivity()).getSupportActionBar().hide();
            wvInfo.setVisibility(View.GONE);
            if (btnProcess != null) btnProcess.setVisibility(View.GONE);
            // Lets the screen follow the sensor in any orientation while full screen;
            // onHideCustomView locks portrait again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            // Kept so that onHideCustomView can tell the WebView its view is gone.
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on the first request and reused after that.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Reached both from the WebView and from hideCustomView; this guard makes any later
            // call do nothing.
            if (mCustomView == null) return;
            ((BasicActivity)getActivity()).getSupportActionBar().show();
            wvInfo.setVisibility(View.VISIBLE);
            if (btnProcess != null) btnProcess.setVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // The WebView is notified before mCustomView is cleared, and clearing it makes
            // inCustomView false again.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }
}
