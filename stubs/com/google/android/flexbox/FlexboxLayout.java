// Stand-in for the old Google FlexboxLayout (com.google.android:flexbox), which the Maven registry
// doesn't serve (only the AndroidX-era com.google.android.flexbox:flexbox): the caller uses it as a
// wrapping row of tags, so it lays its children out in rows like the FlowLayout stand-in.
package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;

import cn.lankton.flowlayout.FlowLayout;

public class FlexboxLayout extends FlowLayout {

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
