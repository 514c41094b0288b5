/*
 * Declared for layout inflation, it always takes the platform horizontal style and then replaces
 * any XML max with 1000.
 */
package com.telviren.dailygarden.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 下载进度条：水平样式，进度取值0-1000
 */
public class UpdateProgressBar extends ProgressBar {

    public UpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(1000);
    }
}
