/*
 * Builds the extra, locally made timeline items (a login prompt and a static map card) by
 * combining the user profile, the application config and a persisted map of first-seen dates.
 * customItemUpdates joins the three streams and rebuilds the whole list whenever any of them
 * emits, once each has emitted at least once. getSavedDatesUpdates supplies the date map and
 * rereads it from SharedPreferences each time its key changes. The first time an item key is seen,
 * the current time is stored under it and written back as JSON, which makes the date stream emit
 * again; that second pass finds the key and writes nothing.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.custom.LoginTimelineItem;
import com.brivivel.android.app.model.timeline.custom.MapCustomTimeLineItem;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TimeLineCustomItemsProvider {

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @Inject SharedPreferences mSharedPreferences;
    @Inject ObjectMapper mObjectMapper;
    @Inject AppMetadataHelper mAppMetadataHelper;

    @Inject Context mContext;

    private static final String CUSTOM_ITEMS_TIMESTAMPS = "custom_times_timestamps";
    private static final String LOGIN_CUSTOM_ITEM_DATE = "login_custom_item_date";
    private static final String ABOUT_CUSTOM_ITEM_DATE = "about_custom_item_date";

    /**
     * Pixel width for the map image, fixed at construction so that the same size is requested
     * whatever the current orientation.
     */
    private final int screenWidth;
    @Inject
    public TimeLineCustomItemsProvider(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // the smallest side of the device in portrait, same (min side) but in landscape
        screenWidth = Math.min(width, height);
    }

    public Observable<List<TimeLineItem>> customItemUpdates() {

        // combineLatest waits until the profile, config and saved-dates streams have each emitted
        // once, then pairs the latest value of each on every later emission.
        return Observable.combineLatest(
                mReactiveDataFacade.getProfileUpdates(),
                mHoustonProvider.getApplicationConfig(),
                getSavedDatesUpdates(),
                ((profile, config, savedDates) -> new CustomItemsDataBundle(profile, config, savedDates)))
                .map((bundle) -> {
                    final Map<String, Date> savedTimestamps = bundle.savedTimestamps;
                    final AppStageConfig config = bundle.config;
                    List<TimeLineItem> customItems = new ArrayList<>(4);

                    // Gives each item a stable date: the first call for a key stores "now" in the
                    // map and persists the whole map, so later rebuilds and restarts reuse that
                    // first date instead of moving the item.
                    final Func1<String, Date> getDateOrNowFunc = key -> {
                        Date saved = savedTimestamps.get(key);
                        if (saved == null) {
                            saved = new Date();
                            savedTimestamps.put(key, saved);
                            try {
                                // apply() changes the watched key, so the date stream re-emits and
                                // this list is rebuilt once more; a map that fails to serialize is
                                // silently not persisted, and the in-memory date is still used.
                                mSharedPreferences.edit().putString(CUSTOM_ITEMS_TIMESTAMPS, mObjectMapper.writeValueAsString(savedTimestamps)).apply();
                            } catch (JsonProcessingException ignore) {
                            }
                        }
                        return saved;
                    };

                    // The login prompt appears only while there is no profile, and it keeps the
                    // date at which it was first shown.
                    if (bundle.profile == null) {
                        Date firstDate = getDateOrNowFunc.call(LOGIN_CUSTOM_ITEM_DATE);
                        customItems.add(new LoginTimelineItem(firstDate));
                    }

                    if (mAppMetadataHelper.isSingle()) {

                        // The map card is built only for single-app builds, only when the config
                        // has at least one MapFeature, and only if the chosen feature has a places
                        // array.
                        List<MapFeature> mapFeatures = config.data.getFeaturesByClass(MapFeature.class);
                        if (mapFeatures.size() > 0) {
                            // When there are several map features, the one ordered first by
                            // DataUtils.PriorityComparator is used.
                            MapFeature mapFeature = Collections.min(mapFeatures, new DataUtils.PriorityComparator());

                            // use the fixed height, but dynamic screen width
                            int h = mContext.getResources().getDimensionPixelOffset(R.dimen.timeline_map_height);
                            int w = screenWidth;

                            if (mapFeature.places != null) {

                                //compile map url
                                Utils.StatiGoogleMapBuilder mapBuilder = Utils.StatiGoogleMapBuilder.create(w, h, 2);
                                // A single marker gets a fixed zoom of 13; with two or more
                                // markers no zoom is set, and the builder's own handling applies.
                                if (mapFeature.places.length == 1) mapBuilder = mapBuilder.zoom(13);
                                for (Place place : mapFeature.places) {
                                    mapBuilder = mapBuilder.addMarker(place.lat, place.lng);
                                }
                                String url = mapBuilder.build();

                                // add to timeline
                                Date mapFeatureAddedDate = getDateOrNowFunc.call(mapFeature.id);
                                String eventTitle = mAppMetadataHelper.getApplicationName();

                                // The map feature's id is both the item id and the key of its
                                // first-seen date, so each distinct map feature gets its own date.
                                MapCustomTimeLineItem customMapItem = new MapCustomTimeLineItem(
                                        mapFeatureAddedDate, url, mapFeature.id, eventTitle);

                                customItems.add(customMapItem);
                            }
                        }
                    }

                    return customItems;
                });
    }

    private Observable<Map<String, Date>> getSavedDatesUpdates() {
        // Emitting the key once up front makes the current stored map load at subscription, and
        // each later change to the key loads it again.
        return Observable.concat(
                Observable.just(CUSTOM_ITEMS_TIMESTAMPS),
                RxUtils.getSharedPrefUpdateObservable(mSharedPreferences, CUSTOM_ITEMS_TIMESTAMPS))
                .observeOn(Schedulers.io())
                .map(key -> {
                    // A missing entry reads as "{}", so the first run yields an empty map rather
                    // than an error.
                    final String json = mSharedPreferences.getString(key, "{}");
                    Map<String, Date> savedTimestamps;
                    try {
                        savedTimestamps = mObjectMapper.readValue(json, mObjectMapper.getTypeFactory()
                                .constructMapType(HashMap.class, String.class, Date.class));
                    } catch (IOException e) {
                        // Unreadable JSON is treated like no saved dates; the next stored date
                        // then overwrites the entry with a fresh map.
                        savedTimestamps = new HashMap<>();
                    }
                    return savedTimestamps;
                });
    }


    /**
     * Holds one combined emission so the map step can read the profile, config and dates together.
     */
    static class CustomItemsDataBundle {

        Profile profile;
        AppStageConfig config;
        Map<String, Date> savedTimestamps;

        private CustomItemsDataBundle(Profile profile,
                                      AppStageConfig config,
                                      Map<String, Date> savedTimestamps) {
            this.profile = profile;
            this.config = config;
            this.savedTimestamps = savedTimestamps;
        }
    }
}
