/*
 * Subclasses MediaController with three constructors, each passing its arguments straight to the
 * superclass, and adds no behavior of its own.
 */
package com.android.metro.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class uMediaController extends MediaController {

    public uMediaController(Context context){
        super(context);
    }

    public uMediaController(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public uMediaController(Context context, boolean useFastForward){
        super(context, useFastForward);
    }

}
