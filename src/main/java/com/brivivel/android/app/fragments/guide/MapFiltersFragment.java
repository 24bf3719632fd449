/*
 * Lets the user choose which place groups of a map feature to show, then reopens the map or its
 * list with that choice. newInstance packs the feature id, title, previous selection and a
 * list-only flag into the arguments. onViewCreated reads the config synchronously and lists only
 * the groups that have at least one place. It restores their checks from the previous selection
 * and puts Group.ALL at index 0. Clicks toggle isChecked on the Group objects, and check keeps ALL
 * consistent with the rest. The Done item collects the checked ids, leaves this screen and
 * switches to MapListFragment or MapFragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.MapGroupsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFiltersFragment extends BaseAppFragment {
    private static final String PARAM_SELECTED = "FilterDialog.PARAM_SELECTED";
    private static final String PARAM_FEATURE_ID = "FilterDialog.PARAM_FEATURE_ID";
    private static final String PARAM_FEATURE_TITLE = "FilterDialog.PARAM_FEATURE_TITLE";
    private static final String PARAM_IS_LIST = "FilterDialog.PARAM_IS_LIST";

    @InjectView(R.id.list)
    ListView mListView;

    /**
     * The selection may be null; onViewCreated treats a missing list as empty. isListOnly decides
     * which screen Done opens.
     */
    public static MapFiltersFragment newInstance(String fid, String title, ArrayList<String> selected, boolean isListOnly) {
        Bundle args = new Bundle();
        args.putStringArrayList(PARAM_SELECTED, selected);
        args.putString(PARAM_FEATURE_ID, fid);
        args.putString(PARAM_FEATURE_TITLE, title);
        args.putBoolean(PARAM_IS_LIST, isListOnly);

        MapFiltersFragment fragment = new MapFiltersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which adds the Done item.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // toBlocking().first() waits on the calling thread until the config stream emits, then
        // uses that first config.
        AppStageConfig data = getBaseActivity().getHoustonProvider().getApplicationConfig().toBlocking().first();

        MapFeature mapFeature = (MapFeature) data.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));
        if (mapFeature != null) {

            // Returning here leaves the list without an adapter, which onOptionsItemSelected
            // treats as a plain close.
            if (mapFeature.groups == null || mapFeature.groups.size() == 0) {
                return;
            }

            // Places are bucketed under every group whose id equals their group id. A group with
            // no places never becomes a key, so it is not listed. Because the keys live in a
            // HashMap, Group's equals and hashCode decide which groups merge.
            Map<Group, List<Place>> groups = new HashMap<>();
            for (Place place : mapFeature.places) {
                for (Group group : mapFeature.groups) {
                    if (group.id.equals(place.getGroupId())) {
                        if (groups.get(group) == null) {
                            groups.put(group, new ArrayList<>());
                        }
                        groups.get(group).add(place);
                    }
                }
            }

            // HashMap key order is unspecified, so the list is sorted by name before it is shown.
            List<Group> groupsList = new ArrayList<>(groups.keySet());

            ArrayList<String> selectedLast = getArguments().getStringArrayList(PARAM_SELECTED);
            if (selectedLast == null) {
                selectedLast = new ArrayList<>();
            }

            // Each group's check is set from the previous selection. hasSelected records whether
            // any real group starts checked.
            boolean hasSelected = false;
            for (Group group : groupsList) {
                group.isChecked = selectedLast.contains(group.id);
                if (group.isChecked) {
                    hasSelected = true;
                }
            }

            // The comparison uses String.compareTo, which is case-sensitive, so "Zoo" sorts before
            // "art". ALL is inserted after sorting so it stays at index 0, where check and Done
            // expect it.
            Collections.sort(groupsList, MapFiltersFragment::compareGroupNames);
            groupsList.add(0, Group.ALL);

            MapGroupsAdapter adapter = new MapGroupsAdapter(getActivity());
            adapter.swap(groupsList);
            adapter.setOnItemClickListener(this::onGroupItemClick);
            mListView.setAdapter(adapter);

            // With nothing preselected, this acts as a click on ALL, which checks it and clears
            // the others. If ALL is already checked, onGroupClick returns without changes.
            if(!hasSelected) {
                onGroupClick(groupsList.get(0));
            }
        }
    }

    private static int compareGroupNames(Group lhs, Group rhs) {
        return lhs.name.compareTo(rhs.name);
    }

    private void onGroupItemClick(Group group) {
        onGroupClick(group);
    }

    @Override
    public String getTitle(Context context) {
        return "Filter";
    }

    /**
     * Clicking a checked ALL does nothing, so ALL can only be unchecked by checking a real group.
     * Example: A and B are checked. Clicking A leaves 1 checked and ALL stays off. Clicking B then
     * leaves 0 checked, so check turns ALL back on.
     */
    public void onGroupClick(Group group) {
        if (group.equals(Group.ALL)) {
            if (group.isChecked) {
                return;
            }
        }

        group.isChecked = !group.isChecked;

        check(group);
    }

    // Index 0 holds Group.ALL; it is checked only when no other group is.
    private void check(Group group) {
        MapGroupsAdapter adapter = (MapGroupsAdapter) mListView.getAdapter();
        List<Group> list = adapter.getItems();
        // By the time this runs, ALL has just been switched on by onGroupClick, so every real
        // group is cleared.
        if (group.equals(Group.ALL)) {
            for (int i = 1; i < list.size(); i++) {
                list.get(i).isChecked = false;
            }
        } else {
            int count = 0;
            for (int i = 1; i < list.size(); i++) {
                if (list.get(i).isChecked) {
                    count++;
                }
            }

            // ALL mirrors "no real group checked". If 2 real groups are checked, ALL is false; if
            // 0 are checked, ALL is true.
            list.get(0).isChecked = (count == 0);
        }

        // The adapter is refreshed so the rows redraw with the changed isChecked values.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is the value onOptionsItemSelected matches to recognise Done.
        MenuItem item = menu.add(Menu.NONE, 1, 0, "Done");
        item.setIcon(R.drawable.ic_action_check);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 1) {
            MapGroupsAdapter adapter = (MapGroupsAdapter) mListView.getAdapter();
            List<Group> list = adapter == null ? null : adapter.getItems();

            // ALL means no filter, and a feature with no groups has no list to filter by. The
            // screen just closes and no new map is opened.
            if (list == null || list.get(0).isChecked) {
                getBaseActivity().onBackPressed();
                return true;
            }

            // ALL is unchecked at this point, so only ids of real groups are collected, in the
            // sorted display order.
            ArrayList<String> selectedGroups = new ArrayList<>();
            for (Group p : list) {
                if (p.isChecked) {
                    selectedGroups.add(p.id);
                }
            }

            boolean isListOnly = getArguments().getBoolean(PARAM_IS_LIST);

            // The activity is kept in a local variable so that, after this screen is popped, the
            // new screen is switched in on that same activity.
            final BaseAppActivity activity = getBaseActivity();
            activity.onBackPressed();

            // Both screens receive the same feature id, title and selected group ids; only the
            // list-only flag chooses between them.
            if (isListOnly) {
                activity.switchContent(MapListFragment.newInstance(
                        getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE),
                        selectedGroups));
            } else {
                activity.switchContent(MapFragment.newInstance(getArguments().getString(PARAM_FEATURE_ID),
                        getArguments().getString(PARAM_FEATURE_TITLE),
                        selectedGroups));
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
