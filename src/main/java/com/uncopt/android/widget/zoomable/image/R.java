package com.uncopt.android.widget.zoomable.image;

public final class R {
    private R() {}
}
