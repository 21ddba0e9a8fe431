/*
 * Supplies a ViewPager with pages built from an array of layout resource ids, one page per entry.
 * Each page is inflated into the container when asked for, and the view itself is returned as the
 * page key, so isViewFromObject is an identity check and destroyItem removes that same view.
 */
package com.torvera.beaconapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * One intro page per layout.
 */
public class IntroViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    private int[] mLayouts;

    public IntroViewPagerAdapter(Context context, int[] layouts) {
        mContext = context;
        mLayouts = layouts;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(mLayouts[position], container, false);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mLayouts.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
