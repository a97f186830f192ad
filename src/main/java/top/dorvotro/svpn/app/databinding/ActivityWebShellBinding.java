/*
 * Wraps the activity_web_shell layout, whose root is a LinearLayout holding a WebView, a
 * ProgressBar, a top bar with its title, and a hint TextView. inflate builds the tree, and bind
 * resolves the five views by id. bind returns an instance only when all five are present;
 * otherwise it throws with the name of the first missing one. Callers use getRoot as the content
 * view and drive the views through the public fields.
 */
package top.dorvotro.svpn.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.dorvotro.svpn.app.R;

public final class ActivityWebShellBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView hintText;
    @NonNull
    public final ProgressBar loadingBar;
    @NonNull
    public final LinearLayout topBar;
    @NonNull
    public final TextView topTitle;
    @NonNull
    public final WebView webView;

    private ActivityWebShellBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView hintText,
            @NonNull ProgressBar loadingBar,
            @NonNull LinearLayout topBar,
            @NonNull TextView topTitle,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.hintText = hintText;
        this.loadingBar = loadingBar;
        this.topBar = topBar;
        this.topTitle = topTitle;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWebShellBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWebShellBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false and attaches manually so that the returned view is the layout root, which
        // bind casts to LinearLayout. A null parent with attachToParent set to true fails at
        // addView.
        View root = inflater.inflate(R.layout.activity_web_shell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWebShellBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order, and the first null breaks to the throw with id still set to
        // that view's constant. For example, a layout lacking the WebView fails only after the
        // other four views are found, and the message names webView.
        missingId:
        {
            id = R.id.hintText;
            TextView hintText = ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }

            id = R.id.loadingBar;
            ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingBar == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.topTitle;
            TextView topTitle = ViewBindings.findChildViewById(rootView, id);
            if (topTitle == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast assumes rootView is this layout's LinearLayout root; topBar is a separate
            // LinearLayout found inside it.
            return new ActivityWebShellBinding((LinearLayout) rootView, hintText, loadingBar, topBar,
                    topTitle, webView);
        }
        // Reached only through a break; the resource name of the failed id lets the message
        // identify the missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
