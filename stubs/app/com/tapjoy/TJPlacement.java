/*
 * Stand-in for the Tapjoy SDK's placement. Without a connection the request fails; once
 * connected the (empty) content is ready at once, and showing it shows and closes it, with no
 * purchase or reward request.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        if (!Tapjoy.connected) {
            listener.onRequestFailure(this, new TJError(-1, "not connected"));
            return;
        }
        listener.onRequestSuccess(this);
        contentReady = true;
        listener.onContentReady(this);
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        // Displays nothing; the SDK shows the placement's content.
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
