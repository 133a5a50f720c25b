/*
 * Wraps a given view in a popup that closes itself when a touch lands outside it, animates like a
 * dialog and is sized either to the full parent width or to its content. The four-argument
 * constructor does all the setup: the transparent background and outside-touchable flag let
 * outside touches reach the touch interceptor, which dismisses the popup.
 */
package com.pelralio.ipcslite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class CustomPopupWindow extends PopupWindow {

    public CustomPopupWindow(Context context) {
    }

    public CustomPopupWindow(Context context, View view, boolean focusable, boolean fillScreen){
        super(context);

        // fillScreen only chooses the width; the height always wraps the content view.
        if (fillScreen) {
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }else {
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setFocusable(focusable);
        this.setAnimationStyle(android.R.style.Animation_Dialog);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setOutsideTouchable(true);

        // Dismiss the popup when the user touches outside of it
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                }
                // Returning false leaves every touch to the popup's normal handling, so touches
                // inside still reach the content view.
                return false;
            }
        });

        this.setContentView(view);
    }

}
