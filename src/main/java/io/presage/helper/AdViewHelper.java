package io.presage.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Made by the app from its Activity: shows ad pages over that activity.
 */
public class AdViewHelper {

    private final Activity activity;

    public AdViewHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the page at url (http or file) in a WebView over the activity, with a close button.
     * Call it on the main thread; onClosed runs there once the user closes the page.
     */
    public void show(String url, boolean javaScriptEnabled, final Runnable onClosed) {
        final FrameLayout frame = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(url);
        // The WebView goes in first and the button second; callers find them as child 0 and child
        // 1 of the frame.
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) frame.getParent()).removeView(frame);
                onClosed.run();
            }
        });
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // addContentView stacks the frame over the existing content, making it the last child of
        // the content view.
        activity.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
