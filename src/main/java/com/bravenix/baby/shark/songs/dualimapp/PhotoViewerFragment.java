/*
 * Created through newInstance, which stores the asset path, the texts and the initial caption flag
 * in the arguments; the view is built from those arguments, while the caption flag lives in a
 * field that is saved and restored with the fragment. setCaptionsVisible updates that field first
 * and the view second, so a call made while the page has no view takes effect when onCreateView
 * next runs.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a photo screen: the photo, loaded from the assets with Glide, and over its foot
 * its title and caption, which can be hidden. A long press on the page opens the screen's context
 * menu.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    /**
     * The wanted caption state; it can differ from the view while a fade runs, and it is the value
     * saved across recreation.
     */
    private boolean captionsVisible;
    private View captions;

    /**
     * The photo is decoded and cached by Glide, so the screens' thumbnail cache is not needed
     * for it.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, BitmapCache cache) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page restored after the captions were toggled keeps its toggled state.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        captionsVisible = state.getBoolean(ARG_CAPTIONS_VISIBLE, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into(photo);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));
        captions = view.findViewById(R.id.captions);
        captions.setVisibility(captionsVisible ? View.VISIBLE : View.GONE);
        // Registering the root view makes a long press anywhere on the page open a context menu.
        registerForContextMenu(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the old views be collected and makes setCaptionsVisible and
        // a pending fade end skip view work until a new view exists.
        captions = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
    }

    /**
     * Shows or hides the title and caption; when animated, they fade out before they go.
     */
    public void setCaptionsVisible(boolean visible, boolean animated) {
        // Repeated calls (the pager reports every scroll) leave a running fade alone.
        if (visible == captionsVisible) {
            return;
        }
        captionsVisible = visible;
        // Without a view only the flag changes; onCreateView applies it later.
        if (captions == null) {
            return;
        }
        if (visible) {
            // Stops any fade still running, so the captions reappear at full opacity.
            captions.clearAnimation();
            captions.setVisibility(View.VISIBLE);
        } else if (animated) {
            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Shown again while fading: keep them.
                    if (!captionsVisible && captions != null) {
                        captions.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Posting defers the fade to the view's next message-queue turn; AnimationStarter
            // receives the view and the animation to start.
            captions.post(new AnimationStarter(captions, fade));
        } else {
            // Without animation they vanish at once, and no listener is needed.
            captions.setVisibility(View.GONE);
        }
    }
}
