/*
 * Supplies a fixed three-page pager in which each page is an AnimatedGifFragment playing the
 * zipped raw resource named by the prefix plus the page index. Every page reports the same
 * indicator icon, so the indicator draws identical marks for all pages.
 */
package by.obtevan.gifstory.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.ui.fragment.AnimatedGifFragment_;

import com.viewpagerindicator.IconPagerAdapter;

public class WelcomePagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private static final String ZIPPED_GIF_NAME_PREFIX = "welcome_gif";

    private static final int PAGES_COUNT = 3;

    public WelcomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.page_control;
    }

    @Override
    public Fragment getItem(int index) {
        // Page 0 needs resources named "welcome_gif0", both raw and drawable, and so on up to
        // PAGES_COUNT - 1.
        String rawZipName  = ZIPPED_GIF_NAME_PREFIX + index;
        return AnimatedGifFragment_.builder().rawZipName(rawZipName).build();
    }

    @Override
    public int getCount() {
        return PAGES_COUNT;
    }
}
