/*
 * Keeps briefcase records as a JSON array in shared preferences, with a cached in-memory list
 * whose reads and writes hold the instance lock. Local changes go through saveLocal, which
 * replaces any record with the same id and rewrites storage. sync fetches server records newer
 * than the highest stored rev, merges them with local ones by keeping the newest timestamp per id,
 * stores the result, and uploads merged records the server did not return. Readers can query the
 * cached list or subscribe to getBriefcaseObservable, which re-reads storage whenever the
 * preference key changes.
 */
package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;
import android.util.Pair;

import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.BriefcaseListResponse;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Action1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Singleton
public class BriefcaseHelper {

    protected static final String LOCAL_BRIEFCASES = "local_briefcases";

    @Inject @ForApplication SharedPreferences  mSharedPreferences;
    @Inject SocialProvider mSocialProvider;
    @Inject ObjectMapper   mMapper;

    /**
     * Null until the first load, and read paths fill it from storage when null; loadFromStorage
     * swaps in a new list each time, so a list returned earlier is not updated by later loads.
     */
    private List<Briefcase> inMemoryCopy;


    public synchronized void saveLocal(Briefcase briefcase) {
        // Reloads first so the edit applies on top of what is persisted rather than on an older
        // cached list.
        loadFromStorage();
        int pos = -1;
        for (int i = 0; i < inMemoryCopy.size(); i++) {
            Briefcase localBf = inMemoryCopy.get(i);
            if (localBf.id.equals(briefcase.id)) {
                pos = i;
                break;
            }
        }
        // Only the first record with a matching id is removed; re-adding at the end means an
        // updated record moves to the last position.
        if (pos != -1) {
            inMemoryCopy.remove(pos);
        }
        inMemoryCopy.add(briefcase);
        saveToStorage();
    }

    public rx.Observable<List<Briefcase>> sync() {
        List<Briefcase> localBriefcases = loadFromStorage();
        // With an empty store lastRev stays null, so the request starts with no rev; otherwise the
        // greatest rev is chosen by string comparison.
        final int listBriefcasesSize = localBriefcases == null || localBriefcases.size() == 0
                ? 0
                : localBriefcases.size();
        final String lastRev = listBriefcasesSize == 0
                ? null
                : Collections.max(localBriefcases, (lhs, rhs) -> lhs.rev.compareTo(rhs.rev)).rev;

        // Server records are gathered into one list and paired with the merge result so the next
        // step can tell which merged records came from the server.
        return syncAllBriefcases(lastRev)
                .toList()
                .flatMap(loadedBriefcases -> merge(loadedBriefcases, localBriefcases)
                        .map(merged -> Pair.create(loadedBriefcases, merged)))
                .flatMap(pair -> {
                    List<Briefcase> loadedBriefcases = pair.first;
                    List<Briefcase> merged = pair.second;
                    List<Briefcase> toSave = new ArrayList<>();
                    // Cache swap, storage write and the diff happen under the same lock as
                    // saveLocal, so a concurrent local save cannot interleave with them.
                    synchronized (this) {
                        inMemoryCopy = merged;
                        saveToStorage();
                        for (Briefcase b : merged) {
                            // contains relies on Briefcase.equals; a merged record not equal to
                            // any server copy, such as a local record that won on timestamp, is
                            // queued for upload.
                            if (!loadedBriefcases.contains(b)) {
                                toSave.add(b);
                            }
                        }
                    }
                    if (toSave.isEmpty()) {
                        return Observable.just(merged);
                    } else {
                        // Uploads run through flatMap and last() waits for the final one; the
                        // already-stored merged list is emitted on success and, after logging, on
                        // failure too.
                        return Observable.from(toSave)
                                .flatMap(mSocialProvider::briefcaseSave)
                                .last()
                                .map((String[] ids) -> merged)
                                .onErrorReturn((Throwable e) -> {
                                    Timber.e(e, "Can not save briefcase on server");
                                    return merged;
                                });
                    }
                });
    }

    public rx.Observable<List<Briefcase>> getBriefcaseObservable() {
        // Emits the current store at once, then a fresh read on the io scheduler for each change
        // to the key; a null list becomes empty.
        return Observable.concat(Observable.just(loadFromStorage()), RxUtils
                .getSharedPrefUpdateObservable(mSharedPreferences, LOCAL_BRIEFCASES)
                .observeOn(Schedulers.io())
                .map(sp -> loadFromStorage()))
                .map(RxUtils.emptyIfNull());
    }

    public synchronized List<Briefcase> loadFromStorage() {
        try {
            // A missing key reads as "[]", giving an empty list; any parse failure is rethrown
            // unchecked.
            inMemoryCopy = mMapper.readValue(
                    mSharedPreferences.getString(LOCAL_BRIEFCASES, "[]"),
                    mMapper.getTypeFactory().constructCollectionType(ArrayList.class, Briefcase.class));
            return inMemoryCopy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized List<Briefcase> getBriefcases() {
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }
        return inMemoryCopy;
    }

    /**
     * The unchecked cast is backed by the isInstance check just before it.
     */
    public synchronized <T extends Briefcase> List<T> getBriefcasesByType(Class<T> clazz) {
        ArrayList<T> filtered = new ArrayList<>();
        for (Briefcase briefcase : getBriefcases()) {
            if (clazz.isInstance(briefcase)) {
                filtered.add((T) briefcase);
            }
        }
        return filtered;
    }

    /**
     * The action runs while the instance lock is held.
     */
    public synchronized <T extends Briefcase> void forEach(Class<T> clazz, Action1<T> action) {
        for (Briefcase briefcase : getBriefcases()) {
            if (clazz.isInstance(briefcase)) {
                action.call((T) briefcase);
            }
        }
    }

    private synchronized void saveToStorage() {
        try {
            String json = mMapper.writeValueAsString(inMemoryCopy);
            // apply() writes to disk later but updates the preferences' in-memory values at once,
            // so a following loadFromStorage reads this JSON.
            mSharedPreferences.edit().putString(LOCAL_BRIEFCASES, json).apply();
        } catch (JsonProcessingException e) {
            Timber.e(e, "problem saving local briefcases");
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean isBookmarked(Bookmarkable item) {
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }
        for (Briefcase bc : inMemoryCopy) {
            if (bc instanceof FollowBriefcase) {
                FollowBriefcase fbc = (FollowBriefcase) bc;
                // Follow records whose hidden status is true stay in the list but do not count as
                // bookmarked.
                if (item.getId().equals(fbc.attrs.targetId)
                        && !fbc.hidden.status) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearNotification(Notification notification) {
        // Goes through saveLocal, so it replaces any stored record with the same id.
        saveLocal(new NotificationClearBriefcase(notification.getEvent(), notification.getId()));
    }

    public synchronized boolean isInMySchedule(Session session) {
        if (inMemoryCopy == null) {
            inMemoryCopy = loadFromStorage();
        }
        for (Briefcase bc : inMemoryCopy) {
            if (bc instanceof ScheduleBriefcase) {
                ScheduleBriefcase scheduleBriefcase = (ScheduleBriefcase) bc;
                if (session.getId().equals(scheduleBriefcase.attrs.session)
                        && !scheduleBriefcase.hidden.status) {
                    return true;
                }
            }
        }

        return false;
    }

    private static rx.Observable<List<Briefcase>> merge(List<Briefcase> loaded, List<Briefcase> local) {
        // Server records come before local ones, then each id group is reduced to one record;
        // groups are concatenated, so the output holds one record per id.
        rx.Observable<Observable<Briefcase>> newestPerId = rx.Observable
                .concat(rx.Observable.from(loaded), rx.Observable.from(local))
                .subscribeOn(Schedulers.newThread())
                .groupBy(BriefcaseHelper::briefcaseId)
                .map(BriefcaseHelper::reduceGroup);
        return rx.Observable.concat(newestPerId).toList();
    }

    private static String briefcaseId(Briefcase b) {
        return b.id;
    }

    private static Observable<Briefcase> reduceGroup(GroupedObservable<String, Briefcase> groupedObs) {
        return groupedObs.reduce(BriefcaseHelper::newerBriefcase);
    }

    private static Briefcase newerBriefcase(Briefcase x, Briefcase y) {
        // Keeps the later timestamp, e.g. server 100 and local 200 gives local; on a tie x wins,
        // which in merge is the earlier-streamed server copy.
        return x.timestamp < y.timestamp ? y : x;
    }

    private rx.Observable<Briefcase> syncAllBriefcases(String rev) {
        return RxUtils.loadAllfromLastRev(rev, this::requestSync,
                briefcase -> briefcase.rev);
    }

    private rx.Observable<List<Briefcase>> requestSync(String rev) {
        // Each page's items become one list for the paging helper, which reads rev from each
        // record.
        return mSocialProvider.briefcaseSync(rev).map((BriefcaseListResponse resp) -> resp.items);
    }

}
