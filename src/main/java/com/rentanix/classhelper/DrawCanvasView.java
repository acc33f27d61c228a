package com.rentanix.classhelper;

import android.content.Context;

/** The drawing canvas of the textbook tab, the type of GeckoPdf's drawCanvas field: a DrawingView. */
public class DrawCanvasView extends DrawingView {

    public DrawCanvasView(Context context) {
        super(context);
    }
}
