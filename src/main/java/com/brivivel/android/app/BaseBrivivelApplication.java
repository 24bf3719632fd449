package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;

import com.brivivel.android.app.keen.KeenHelper;

import dagger.ObjectGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one app-level object graph per app id. Activities plus a {@link BrivivelActivityModule}
 * onto it.
 */
public abstract class BaseBrivivelApplication extends Application {

    private final Map<String, ObjectGraph> mObjectGraphs = new HashMap<>();

    public static BaseBrivivelApplication getApp(Context context) {
        return (BaseBrivivelApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KeenHelper.initializeKeen(this);
    }

    /**
     * A null app id (push messages) means this build's own app, R.string.builder_app_id.
     */
    public synchronized ObjectGraph getObjectGraph(String appId) {
        if (appId == null) {
            appId = getString(R.string.builder_app_id);
        }
        ObjectGraph objectGraph = mObjectGraphs.get(appId);
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(new BrivivelAppModule(this, appId));
            mObjectGraphs.put(appId, objectGraph);
        }
        return objectGraph;
    }
}
