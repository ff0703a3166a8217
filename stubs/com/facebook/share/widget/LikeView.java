// Stand-in for the Facebook SDK's LikeView (com.facebook.share.widget): a FrameLayout, usable in
// layouts, holding a LikeButton that toggles a like of the object. The likes are kept in memory
// for the process instead of on Facebook. The private field likeButton and the private method
// toggleLike() exist because the app reaches them by reflection.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.facebook.share.internal.LikeButton;

import java.util.HashSet;
import java.util.Set;

public class LikeView extends FrameLayout {
    public enum ObjectType { PAGE }

    private static final Set<String> liked = new HashSet<>();

    private final LikeButton likeButton;
    private String objectId = "";

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        likeButton = new LikeButton(context);
        likeButton.setOnClickListener(v -> toggleLike());
        addView(likeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        update();
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        update();
    }

    private void toggleLike() {
        synchronized (liked) {
            if (!liked.remove(objectId)) liked.add(objectId);
        }
        update();
    }

    private void update() {
        boolean on;
        synchronized (liked) {
            on = liked.contains(objectId);
        }
        likeButton.setSelected(on);
        likeButton.setText(on ? "Liked" : "Like");
    }
}
