// Stand-in for the Facebook SDK's LikeButton (com.facebook.share.internal): the plain button
// inside the LikeView stand-in.
package com.facebook.share.internal;

import android.content.Context;
import android.widget.Button;

public class LikeButton extends Button {
    public LikeButton(Context context) {
        super(context);
    }
}
