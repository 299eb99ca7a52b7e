/*
 * Gives indicator views a single page-change hookup. Subclasses lay out their marks in
 * populateWithAdapter and move the highlight in toggleSelected, and setViewPager feeds both from a
 * pager. Both hooks are package-private, so subclasses must live in this package.
 */
package com.vallelix.ui.view.infinitePager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/*
 Shows which page of a ViewPager is selected. Attached to a pager, it is populated with the pager's
 current page and page count, and told of each page change.
 */
public abstract class PagerIndicator extends LinearLayout {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewPager(ViewPager pager) {
        // Unhooks the previous pager first, so a replaced pager can no longer move this indicator.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(listener);
        }
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        // The page count is read once, here. A pager without an adapter gives 0.
        populateWithAdapter(pager.getCurrentItem(), adapter == null ? 0 : adapter.getCount());
        listener = new ViewPager.SimpleOnPageChangeListener() {
            // Seeded with the page that is current at attach, so the first change reports the
            // right former page. For example, moving from 0 to 1 calls toggleSelected(0, 1).
            private int selected = pager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                toggleSelected(selected, position);
                selected = position;
            }
        };
        pager.addOnPageChangeListener(listener);
    }

    abstract void populateWithAdapter(int position, int count);

    abstract void toggleSelected(int former, int newSelected);
}
