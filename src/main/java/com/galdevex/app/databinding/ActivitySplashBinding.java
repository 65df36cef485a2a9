/*
 * Binds the views of the activity_splash layout to typed final fields. inflate builds the view
 * tree and passes it to bind. bind looks up five required child ids in order and throws an
 * exception naming the first one it cannot find. splash_layout is taken to be the root itself
 * rather than searched for.
 */
package com.galdevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galdevex.app.R;

/**
 * Binding class for layout file: res/layout/activity_splash.xml
 */
public final class ActivitySplashBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final ImageView dynamicImageView;
    public final ImageView ivLogo;
    public final LinearProgressIndicator progressBar;
    public final TextView skipIntroButton;
    /**
     * Refers to the same object as rootView, since bind passes the cast root for both.
     */
    public final RelativeLayout splashLayout;
    public final TextView tvSlogan;

    private ActivitySplashBinding(RelativeLayout rootView, ImageView dynamicImageView,
                                  ImageView ivLogo, LinearProgressIndicator progressBar,
                                  TextView skipIntroButton, RelativeLayout splashLayout,
                                  TextView tvSlogan) {
        this.rootView = rootView;
        this.dynamicImageView = dynamicImageView;
        this.ivLogo = ivLogo;
        this.progressBar = progressBar;
        this.skipIntroButton = skipIntroButton;
        this.splashLayout = splashLayout;
        this.tvSlogan = tvSlogan;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, so bind receives the layout root and not the parent. parent must
     * be non-null when attachToParent is true.
     */
    public static ActivitySplashBinding inflate(LayoutInflater inflater,
                                                ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Each id is stored before its lookup, so a break leaves the missing view's id for the error
     * message. A missing progress_bar, for example, produces a message naming that id.
     */
    public static ActivitySplashBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.dynamicImageView;
            ImageView dynamicImageView = ViewBindings.findChildViewById(rootView, id);
            if (dynamicImageView == null) {
                break missingId;
            }

            id = R.id.ivLogo;
            ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivLogo == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.skip_intro_button;
            TextView skipIntroButton = ViewBindings.findChildViewById(rootView, id);
            if (skipIntroButton == null) {
                break missingId;
            }

            // No lookup and no change to id here: the root is used as splashLayout directly. The
            // cast fails with a ClassCastException if the root is not a RelativeLayout.
            RelativeLayout splashLayout = (RelativeLayout) rootView;

            id = R.id.tvSlogan;
            TextView tvSlogan = ViewBindings.findChildViewById(rootView, id);
            if (tvSlogan == null) {
                break missingId;
            }

            return new ActivitySplashBinding((RelativeLayout) rootView, dynamicImageView, ivLogo,
                    progressBar, skipIntroButton, splashLayout, tvSlogan);
        }
        // Reached only by a break out of the labeled block, never after a successful return.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
