package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

/**
 * One exhibit map page of a PagerFragment: the map image, which can be zoomed and panned. The
 * image url comes in "BaseQueryFragment.PARAM_ARG", as ExhibitMap.getArgs puts it.
 */
public class ExhibitMapFragment extends BaseAppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PhotoView photoView = new PhotoView(inflater.getContext());
        Picasso.with(inflater.getContext())
                .load(getArguments().getString("BaseQueryFragment.PARAM_ARG"))
                .into(photoView);
        return photoView;
    }
}
