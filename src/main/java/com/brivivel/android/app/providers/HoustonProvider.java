/*
 * Serves the app stage config as one shared stream: the saved config first (from preferences, or
 * else parsed from the bundled assets file), then configs fetched over the RPC client, each
 * written to preferences when it arrives. getApplicationConfig builds that stream once and pushes
 * a request into it. refresh pushes another request and reports loading as true, then false once a
 * new config or a terminal event arrives. Request-driven fetch failures that are not HTTP 304 go
 * to the errors subject. The class also wraps the demo-request and event-card RPC calls.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.util.Log;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Provides and caches application config file from Houston Backend
 * <br/>
 * Stores config in persistence storage {@link PersistanceManager}
 */
@Singleton
public class HoustonProvider {

    @Inject PersistanceManager preferences;
    @Inject RestClient apiClient;
    @Inject @ApiKey String mApiKey;
    /**
     * The event id is sent with each snapshot fetch unless the app is in single mode, and when it
     * is null it allows the asset fallback in getSavedConfig.
     */
    @Inject @EventId String mEventId;
    @Inject Context context;
    @Inject ObjectMapper mMapper;
    @Inject AppMetadataHelper mAppMetadataHelper;

    /**
     * Built at most once, under the synchronized getter, and then shared by every caller.
     */
    private Observable<AppStageConfig> mConfigObservable;
    /**
     * Each value pushed here starts one more network load in the merged part of the config stream;
     * the value itself is ignored.
     */
    private final PublishSubject<Void> requests = PublishSubject.create();
    /**
     * Receives request-driven load failures that checkNotModified does not report as 304; callers
     * read it through errors().
     */
    private final PublishSubject<Throwable> errors = PublishSubject.create();

    /**
     * Lazily creates the config observable inside a synchronized method.
     * <br/>
     * See {@link HoustonProvider#createAppObservable()}
     * for what {@link Observable} instance means
     */
    public synchronized Observable<AppStageConfig> getApplicationConfig() {
        // The null check runs under the method lock, so concurrent first callers cannot build two
        // separate streams.
        if (mConfigObservable == null) {
            mConfigObservable = createAppObservable();

            // hack!
            requests.onNext(null);
        }

        // All callers get the same instance, so they share its network loads and its one replayed
        // config.
        return mConfigObservable;
    }

    /**
     * Application config observable. Use this for app config subscription.
     * <p/>
     * Emits in order:
     * 1) The saved config from storage (or from assets), if there is one.
     * 2) Configs loaded from network: the first load and one for each new request.
     * A successfully loaded config is written to storage.
     * If a request fails, the error is passed to {@link #errors()} unless it is
     * "not modified", and the saved config ({@link #getSavedConfig}) is emitted instead.
     * The latest config is replayed to new subscribers.
     */
    private Observable<AppStageConfig> createAppObservable() {
        // Deferring the storage read makes it happen at subscribe time, not at build time. The
        // first load swallows any error into an empty stream, while request-driven loads report
        // the error and emit the saved config instead. refCount connects upstream on the first
        // subscriber and disconnects after the last one leaves.
        return Observable
                .concat(
                        Observable.defer(() ->
                           Observable
                           .just(getSavedConfig())
                           .filter(config -> config != null)
                        ),

                        Observable.merge(
                                loadLatest()
                                        .onErrorResumeNext(Observable.empty()),
                                requests
                                        .flatMap(v ->
                                                loadLatest()
                                                        .doOnError(ex -> {
                                                            Timber.e(ex, "LOL ERROR");
                                                            if (!checkNotModified(ex)) {
                                                                errors.onNext(ex);
                                                            }
                                                        })
                                                        .onErrorResumeNext(ex -> Observable.just(
                                                                getSavedConfig()
                                                        ))
                                        )
                        )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1)
                .refCount();
    }

    /**
     * A one-off fetch outside the shared stream: it saves the result, but subscribers of
     * getApplicationConfig do not receive it, and its failures do not reach errors().
     */
    public Observable<AppStageConfig> pullAndCache() {
        return loadLatest();
    }

    /**
     * Returns true only for a RetrofitError that carries a response with status 304; a failure
     * with no response, such as a network error, returns false.
     */
    private boolean checkNotModified(Throwable ex) {
        if (ex instanceof RetrofitError) {
            RetrofitError retrofitError = (RetrofitError) ex;
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 304) {
                return true;
            }
        }

        return false;
    }

    /**
     * Storage is checked first, and the assets file is read only when storage holds nothing. Any
     * failure while opening or parsing the file is logged, and the method then returns null.
     */
    private AppStageConfig getSavedConfig() {
        Log.d("app config provider", "reading saved config");
        AppStageConfig config = preferences.getAppConfig();

        // For example, with no stored config and a non-null event id outside single mode, the
        // method skips the assets and returns null.
        if (config == null && (mEventId == null || mAppMetadataHelper.isSingle())) {
            InputStream is;
            try {
                is = context.getAssets().open("config.json");
                config = mMapper.readValue(is, AppStageConfig.class);

                // Persisting the parsed asset config means later calls read it from preferences
                // and do not parse the file again.
                preferences.saveApplicationConfig(config);

            }
            catch (Exception e) {
                Timber.e(e, "can not read config from assets");
            }
        }

        return config;
    }

    private Observable<AppStageConfig> loadLatest() {
        Log.d("app config provider", "loading from network");

        // Concatenating with "" turns the stored version into a String for the request, so 12
        // becomes "12".
        String currentVersion = preferences.getCurrentApplicationVersion()+"";
        return appStageConfig(currentVersion)
                .doOnNext(any -> Log.d("app config provider", "config loaded from network"))
                .doOnNext(config -> preferences.saveApplicationConfig(config))
                .onErrorResumeNext(ex -> {
                    // On a 304 the method emits the config already in preferences. Any other error
                    // is rethrown wrapped in a RuntimeException, so subscribers see the wrapper
                    // and not the original RetrofitError.
                    if (!checkNotModified(ex)) {
                        throw new RuntimeException(ex);
                    } else {
                        return Observable.just(preferences.getAppConfig());
                    }
                });
    }

    /**
     * Emits true at once. skip(1) drops the first item this subscription sees, which is the
     * replayed current config when one exists. materialize turns the next config into one
     * notification and the completion from first() into another, so each of them maps to false. An
     * error also maps to false.
     */
    public Observable<Boolean> refresh() {
        final Observable<Boolean> loadingStatus = Observable.concat(
                Observable.just(true),
                getApplicationConfig()
                        .skip(1)
                        .first()
                        .materialize()
                        .map(any -> false)
        )
                .cache()
                .observeOn(AndroidSchedulers.mainThread());

        requests.onNext(null);

        return loadingStatus;
    }

    /**
     * Maps an HTTP 200 status to true; any error is logged and turned into false, so this
     * observable never emits an error.
     */
    public Observable<Boolean> requestADemo(String name, String email, String company, String phone) {
        return apiClient
                .requestADemo(new RpcRequest("hub.requestDemo", name, email, company, phone))
                .map(response -> response.getStatus() == 200)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "request a demo failed");

                    return false;
                });
    }

    /**
     * Exposed as a plain Observable, so callers can subscribe but cannot push into the subject.
     */
    public Observable<Throwable> errors() {
        return errors.asObservable();
    }

    private Observable<AppStageConfig> appStageConfig(String currentVersion) {
        // Single mode sends a null event id in place of the injected one, together with the stored
        // version string.
        return apiClient.latestSnapshot(
                new RpcRequest("hub.snapshot.fetch"),
                mApiKey,
                mAppMetadataHelper.isSingle() ? null : mEventId,
                currentVersion
        );
    }

    /**
     * The events map is passed as the RPC parameters, and the reply is a map of event cards keyed
     * by string.
     */
    public Observable<Map<String, EventCardResponse>> eventCards(Map<String, Integer> events) {
        return apiClient.eventCards(new RpcRequest("hub.snapshot.eventCard", events), mApiKey);
    }
}
