/*
 * Hands each bound widget intent to a new CtxRemoteViewsFactory that uses the application context.
 */
package com.galvotix.App.ctxwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CtxWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CtxRemoteViewsFactory(this.getApplicationContext(),intent);
    }
}
