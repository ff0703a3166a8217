// Stand-in for the Facebook SDK 3's LoginButton (com.facebook.widget), usable in layouts: a plain
// Button that opens the Session stand-in when tapped, or closes it when it is open. Its text says
// which ("Log in with Facebook" / "Log out"). setOnClickListenerNotify's listener hears each tap first.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private View.OnClickListener notify;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
        setOnClickListener(v -> {
            if (notify != null) notify.onClick(v);
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                session.closeAndClearTokenInformation();
            } else {
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
                Session.openActiveSession((Activity) c, true, null);
            }
            update();
        });
    }

    public void setOnClickListenerNotify(View.OnClickListener listener) {
        notify = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    private void update() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
    }
}
