/*
 * Wraps the activity_main layout, whose root is a ScrollView, in an object that holds direct
 * references to its sixteen identified child views. The inflate overloads build the view tree and
 * hand it to bind. bind looks each view up by its R.id constant and either returns a fully
 * populated instance or throws, naming the first view it could not find. Callers read the public
 * final fields and pass getRoot to the screen as its content view. Every field is assigned once in
 * the private constructor, so an instance always points at the views of a single tree.
 */
package top.dorvotro.svpn.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.dorvotro.svpn.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree, kept private and exposed only through getRoot, which returns it
     * typed as ScrollView rather than plain View.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView accessText;
    @NonNull
    public final EditText baseUrlInput;
    @NonNull
    public final EditText configOutput;
    @NonNull
    public final Button connectBtn;
    @NonNull
    public final Button copyConfigBtn;
    @NonNull
    public final Button disconnectBtn;
    @NonNull
    public final Button loadNodesBtn;
    @NonNull
    public final TextView logText;
    @NonNull
    public final LinearLayout nodesContainer;
    @NonNull
    public final Button openWebShellBtn;
    @NonNull
    public final Button refreshAccessBtn;
    @NonNull
    public final Button saveAuthBtn;
    @NonNull
    public final TextView sessionText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final EditText tokenInput;
    @NonNull
    public final EditText walletInput;

    /**
     * Private, so instances come only from bind, which has already checked that every argument it
     * passes is non-null.
     */
    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView accessText,
            @NonNull EditText baseUrlInput,
            @NonNull EditText configOutput,
            @NonNull Button connectBtn,
            @NonNull Button copyConfigBtn,
            @NonNull Button disconnectBtn,
            @NonNull Button loadNodesBtn,
            @NonNull TextView logText,
            @NonNull LinearLayout nodesContainer,
            @NonNull Button openWebShellBtn,
            @NonNull Button refreshAccessBtn,
            @NonNull Button saveAuthBtn,
            @NonNull TextView sessionText,
            @NonNull TextView statusText,
            @NonNull EditText tokenInput,
            @NonNull EditText walletInput) {
        this.rootView = rootView;
        this.accessText = accessText;
        this.baseUrlInput = baseUrlInput;
        this.configOutput = configOutput;
        this.connectBtn = connectBtn;
        this.copyConfigBtn = copyConfigBtn;
        this.disconnectBtn = disconnectBtn;
        this.loadNodesBtn = loadNodesBtn;
        this.logText = logText;
        this.nodesContainer = nodesContainer;
        this.openWebShellBtn = openWebShellBtn;
        this.refreshAccessBtn = refreshAccessBtn;
        this.saveAuthBtn = saveAuthBtn;
        this.sessionText = sessionText;
        this.statusText = statusText;
        this.tokenInput = tokenInput;
        this.walletInput = walletInput;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and attaches nothing, exactly like calling the three-argument
     * overload with null and false.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach. With attach set to true it would return the
        // parent instead of the layout root, and bind needs the root to cast it to ScrollView.
        // Attaching is done afterwards with addView instead.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any view, but its root must be the ScrollView of activity_main, or the cast in the
     * constructor call fails.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Always holds the id of the most recent lookup, so when a break leaves the block the
        // exception message names exactly the view that was missing.
        int id;
        // Lookups run in field order, and the first null breaks out of this labeled block. That
        // skips the constructor call and falls through to the throw, so only one missing view is
        // reported per call. Example: if connectBtn is absent, id is R.id.connectBtn when the
        // break happens, and copyConfigBtn and the views after it are never searched.
        missingId:
        {
            id = R.id.accessText;
            TextView accessText = ViewBindings.findChildViewById(rootView, id);
            if (accessText == null) {
                break missingId;
            }

            id = R.id.baseUrlInput;
            EditText baseUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (baseUrlInput == null) {
                break missingId;
            }

            id = R.id.configOutput;
            EditText configOutput = ViewBindings.findChildViewById(rootView, id);
            if (configOutput == null) {
                break missingId;
            }

            id = R.id.connectBtn;
            Button connectBtn = ViewBindings.findChildViewById(rootView, id);
            if (connectBtn == null) {
                break missingId;
            }

            id = R.id.copyConfigBtn;
            Button copyConfigBtn = ViewBindings.findChildViewById(rootView, id);
            if (copyConfigBtn == null) {
                break missingId;
            }

            id = R.id.disconnectBtn;
            Button disconnectBtn = ViewBindings.findChildViewById(rootView, id);
            if (disconnectBtn == null) {
                break missingId;
            }

            id = R.id.loadNodesBtn;
            Button loadNodesBtn = ViewBindings.findChildViewById(rootView, id);
            if (loadNodesBtn == null) {
                break missingId;
            }

            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }

            id = R.id.nodesContainer;
            LinearLayout nodesContainer = ViewBindings.findChildViewById(rootView, id);
            if (nodesContainer == null) {
                break missingId;
            }

            id = R.id.openWebShellBtn;
            Button openWebShellBtn = ViewBindings.findChildViewById(rootView, id);
            if (openWebShellBtn == null) {
                break missingId;
            }

            id = R.id.refreshAccessBtn;
            Button refreshAccessBtn = ViewBindings.findChildViewById(rootView, id);
            if (refreshAccessBtn == null) {
                break missingId;
            }

            id = R.id.saveAuthBtn;
            Button saveAuthBtn = ViewBindings.findChildViewById(rootView, id);
            if (saveAuthBtn == null) {
                break missingId;
            }

            id = R.id.sessionText;
            TextView sessionText = ViewBindings.findChildViewById(rootView, id);
            if (sessionText == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.tokenInput;
            EditText tokenInput = ViewBindings.findChildViewById(rootView, id);
            if (tokenInput == null) {
                break missingId;
            }

            id = R.id.walletInput;
            EditText walletInput = ViewBindings.findChildViewById(rootView, id);
            if (walletInput == null) {
                break missingId;
            }

            // Reached only when all sixteen lookups have succeeded; the cast assumes the root is
            // the layout's ScrollView.
            return new ActivityMainBinding((ScrollView) rootView, accessText, baseUrlInput,
                    configOutput, connectBtn, copyConfigBtn, disconnectBtn, loadNodesBtn, logText,
                    nodesContainer, openWebShellBtn, refreshAccessBtn, saveAuthBtn, sessionText,
                    statusText, tokenInput, walletInput);
        }
        // Reachable only through a break. getResourceName turns the numeric id back into its
        // resource name so the message identifies the missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
