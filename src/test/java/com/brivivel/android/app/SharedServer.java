package com.brivivel.android.app;

import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineCustomItemsProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import dagger.Module;
import stubserver.ReplacementServer;

/** One replacement server per JVM with the app pointed at it; app objects come from the app's Dagger graph. */
public final class SharedServer {

    private static ReplacementServer server;

    public static synchronized ReplacementServer get() {
        if (server == null) {
            try {
                server = ReplacementServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // each Robolectric sandbox holds its own server: the app talks to the one of the running test
        ReplacementServer.pointAppAt(server);
        return server;
    }

    /** Names the providers as entry points of an activity's graph (BrivivelActivityModule lists only HoustonProvider). */
    @Module(addsTo = BrivivelActivityModule.class, injects = {SocialProvider.class, HoustonProvider.class, ReactiveDataFacade.class, TimeLineCustomItemsProvider.class})
    static class Providers {
    }

    /** The app's instance of type for the event (null: app level), as an activity's graph holds it. */
    public static <T> T provide(Class<T> type, String eventId) {
        get();
        return BrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph("demoapp")
                .plus(new BrivivelActivityModule(eventId), new Providers()).get(type);
    }
}
