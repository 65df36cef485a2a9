/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach them without
 * looking each one up again. inflate builds the view tree and hands it to bind; bind can also be
 * called on a tree that already exists. bind resolves eight required ids in turn and then either
 * builds the binding or throws an exception naming the first id it could not find.
 */
package com.galdevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.galdevex.app.R;

/**
 * Binding class for layout file: res/layout/activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The layout's top-level view, returned by getRoot. bind casts the root to RelativeLayout, so
     * a root of any other type fails with a ClassCastException.
     */
    private final RelativeLayout rootView;
    public final LottieAnimationView animationView;
    public final ImageView btnBack;
    public final RelativeLayout errorView;
    public final ImageView ivFailedIcon;
    public final RelativeLayout topView;
    public final TextView tvPleaseCheckYourInternetConnection;
    public final TextView tvSomethingWentWrong;
    public final WebView webView;

    /**
     * Private, so instances come only from bind, which has already checked that every view
     * argument is non-null.
     */
    private ActivityMainBinding(RelativeLayout rootView, LottieAnimationView animationView,
                                ImageView btnBack, RelativeLayout errorView,
                                ImageView ivFailedIcon, RelativeLayout topView,
                                TextView tvPleaseCheckYourInternetConnection,
                                TextView tvSomethingWentWrong, WebView webView) {
        this.rootView = rootView;
        this.animationView = animationView;
        this.btnBack = btnBack;
        this.errorView = errorView;
        this.ivFailedIcon = ivFailedIcon;
        this.topView = topView;
        this.tvPleaseCheckYourInternetConnection = tvPleaseCheckYourInternetConnection;
        this.tvSomethingWentWrong = tvSomethingWentWrong;
        this.webView = webView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attachment, so the returned root has no container layout parameters
     * and the caller must attach it.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when a parent is given. The parent then only
        // supplies layout parameters, and bind receives the layout's own root rather than the
        // parent.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Searches for the children in a fixed order inside the labeled block. The first lookup that
     * returns null breaks out to the throw, so later views are not searched. For example, if
     * btnBack is absent, id still holds R.id.btnBack and the exception names that resource.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        missingId: {
            // id is set before each lookup so that, after a break, it identifies the view that was
            // missing.
            id = R.id.animationView;
            LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
            if (animationView == null) {
                break missingId;
            }

            id = R.id.btnBack;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.errorView;
            RelativeLayout errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.ivFailedIcon;
            ImageView ivFailedIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivFailedIcon == null) {
                break missingId;
            }

            id = R.id.topView;
            RelativeLayout topView = ViewBindings.findChildViewById(rootView, id);
            if (topView == null) {
                break missingId;
            }

            id = R.id.tvPleaseCheckYourInternetConnection;
            TextView tvPleaseCheckYourInternetConnection = ViewBindings.findChildViewById(rootView, id);
            if (tvPleaseCheckYourInternetConnection == null) {
                break missingId;
            }

            id = R.id.tvSomethingWentWrong;
            TextView tvSomethingWentWrong = ViewBindings.findChildViewById(rootView, id);
            if (tvSomethingWentWrong == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityMainBinding((RelativeLayout) rootView, animationView, btnBack, errorView,
                    ivFailedIcon, topView, tvPleaseCheckYourInternetConnection, tvSomethingWentWrong,
                    webView);
        }
        // getResourceName turns the numeric id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
