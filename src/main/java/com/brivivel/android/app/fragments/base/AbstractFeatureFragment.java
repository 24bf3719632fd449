/*
 * Base for screens that show one configured feature as a swipe-to-refresh list with an empty-state
 * text. The fragment is created with a feature id and title and gets its providers injected on
 * attach. Once the view exists it subscribes to the application config, and each emission looks
 * the feature up by id. A missing feature falls back to the timeline screen; otherwise the empty
 * view is styled, the action bar title is set and the feature is handed to the subclass's
 * bindView. Pulling down triggers a provider refresh whose loading values drive the refresh
 * spinner.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.FeaturesUtils;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

import rx.android.observables.AndroidObservable;

public abstract class AbstractFeatureFragment<T extends Feature> extends SearchableFragment implements Injectable {
    @Inject @BriefcaseEventId protected String mBriefcaseEventId;
    @Inject protected HoustonProvider mHoustonProvider;
    @Inject protected HelperRepository mHelperRepository;

    protected String featureId;

    @InjectView(R.id.empty_text) protected TextView mEmptyTextView;
    @InjectView(R.id.list) protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mContentView;

    /**
     * Stores the feature's id and name under the keys that onCreate and getTitle read. The given
     * subclass is instantiated through the framework, so it can be recreated from the same
     * arguments.
     */
    public static <T extends Feature, F extends AbstractFeatureFragment<T>> F create(T feature,
                                                                                          Class<F> fragmentClass,
                                                                                          Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("featureId", feature.id);
        bundle.putString("title", feature.name);
        return (F) Fragment.instantiate(context, fragmentClass.getName(), bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection happens in onAttach, before this, so mHoustonProvider is already set.
        // super.onCreate must run first because it creates the set that unsubscribeOnDestroy adds
        // to.
        featureId = getArguments().getString("featureId");
        unsubscribeOnDestroy(mHoustonProvider.errors().subscribe(error -> {
            Log.e("feature fragment", "checking error handling", error);
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_abstract_feature, container, false);
        // The list layout is inflated without a parent and then added as the swipe layout's child.
        mContentView =  inflater.inflate(R.layout.list, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.addView(mContentView);

        // Injection runs after the list is added, so the list and empty text inside it are found
        // under rootView. This override does not call super, so getLayoutResource plays no part
        // here.
        ButterKnife.inject(this, rootView);
        mListView.setEmptyView(mEmptyTextView);
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString("title");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d("feature_fragment", "refreshing app");
            // Each pull adds a new refresh subscription, and all of them are released when the
            // view is destroyed. The emitted boolean shows or hides the spinner.
            unsubscribeOnDestroyView(mHoustonProvider.refresh().subscribe(loading -> {
                mSwipeRefreshLayout.setRefreshing(loading);
            }));
        });

        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);
        // super.onViewCreated above creates the set this subscription joins. It stays active until
        // the view is destroyed, so every new config re-runs the lookup and bindView.
        unsubscribeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig()).subscribe(config -> {
            T feature = (T) config.data.getFeatureById(featureId);
            if (feature == null) {
                // The feature id is not in the config, so the screen is replaced with the
                // timeline.
                getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
            } else {
                Drawable featureIcon = getResources().getDrawable(FeaturesUtils.getIconResource(getActivity(), feature));
                // The icon is tinted with the subtitle text colour and placed above the empty
                // text.
                featureIcon.setColorFilter(getResources().getColor(R.color.default_text_sub_title_color), PorterDuff.Mode.SRC_IN);
                mEmptyTextView.setCompoundDrawablesWithIntrinsicBounds(null, featureIcon, null, null);
                getBaseActivity().getSupportActionBar().setTitle(feature.name);
                getBaseActivity().getSupportActionBar().setSubtitle(null);

                bindView(feature);
            }
        }));
    }

    /**
     * Called on each config emission that contains the feature, so it may run more than once for
     * the same view.
     */
    protected abstract void bindView(T feature);
}
