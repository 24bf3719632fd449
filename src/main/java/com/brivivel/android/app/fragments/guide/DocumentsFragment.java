/*
 * Shows the files attached to one schedule session and starts a system download when one is
 * tapped. newInstance stores the session id in the fragment arguments, and onViewCreated
 * subscribes to the application config for as long as the view lives. Each config emission runs
 * showSessionFiles, which searches every schedule feature's days for the session with that id and
 * binds its files to the list. onItemClick reads the tapped FileItem back from the adapter and
 * hands its url to DownloadManager, reporting any failure with an alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.DocumentsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.FileItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class DocumentsFragment extends BaseAppFragment {
    /**
     * Argument key that carries the session id from newInstance to onViewCreated.
     */
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list) protected ListView mListView;

    public static DocumentsFragment newInstance(String sessionId) {
        final DocumentsFragment fragment = new DocumentsFragment();
        fragment.setArguments(
                Utils.fromStringPair(PARAM_SESSION_ID, sessionId)
        );
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_with_dividers;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String sessionID = getArguments().getString(PARAM_SESSION_ID);
        // The subscription is released when the view is destroyed, and every new config emission
        // repeats the session search and rebinds the list.
        unsubscribeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                        .subscribe(config -> showSessionFiles(sessionID, config))
        );
    }

    private void showSessionFiles(final String sessionId, final AppStageConfig appConfig) {
        Session searchedSession = null;

        // stop at the first session with the requested id
        final List<ScheduleFeature> scheduleFeatureList = appConfig.data.getFeaturesByClass(ScheduleFeature.class);
        // The label lets one break leave all three loops at once, so if an id repeats across days
        // or features, only the first match is used.
        search:
        for (ScheduleFeature scheduleFeature : scheduleFeatureList) {
            for (Day day : scheduleFeature.days) {
                for (Session session : day.sessions) {
                    if (session.id.equals(sessionId)) {
                        searchedSession = session;
                        break search;
                    }
                }
            }
        }

        // When the session is missing or has a null or empty file list, no adapter is set and the
        // list stays as the layout defines it.
        if ((searchedSession != null) && (searchedSession.files != null) && (!searchedSession.files.isEmpty())) {
            final DocumentsAdapter adapter = new DocumentsAdapter(getActivity(), searchedSession.files);
            mListView.setPadding(0, 0, 0, 0);
            mListView.setBackgroundColor(Color.WHITE);
            // The cache colour hint matches the white background set just above.
            mListView.setCacheColorHint(Color.WHITE);
            mListView.setAdapter(adapter);
        }
    }

    @OnItemClick(R.id.list)
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final FileItem fileItem = (FileItem) parent.getAdapter().getItem(position);

        // Any exception thrown while building or enqueuing the request is logged and shown as a
        // generic alert instead of leaving this handler.
        try {
            DownloadManager mgr = (DownloadManager) getBaseActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileItem.url));

            // setNotificationVisibility exists only from API 11, so older devices keep the
            // request's default notification behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileItem.name);
            // The returned download id is not kept, so the download continues in the system
            // service independently of this fragment.
            mgr.enqueue(request);

            Toast.makeText(
                    getActivity(),
                    "Start downloading " + fileItem.name + ", please check you downloads.",
                    Toast.LENGTH_SHORT
            ).show();
        } catch (Exception ex) {
            Timber.e(ex, "ERROR");
            Utils.showAlert(getActivity(), "Something wrong...");
        }
    }
}
