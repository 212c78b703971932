/*
 * Hosts a swipeable wizard whose pages come from an inline FragmentPagerAdapter, which yields a
 * single page at position 0. Swiping, the previous and next buttons and the Back key all move the
 * ViewPager. Its onPageSelected callback calls updateUI, which shows or hides the arrow buttons.
 * The adapter is kept as a field so updateUI can compare the current position with the page count.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.fragment.GotoWorksWizardPage;
import com.ralmefen.app.ui.fragment.WizardPage;
import com.ralmefen.app.ui.view.CirclePageIndicator;

public class WorksWizardActivity extends AppCompatActivity {
    /**
     * Read by updateUI on every page change to decide whether a next page exists.
     */
    private FragmentPagerAdapter mAdapter;

    private ViewPager     mViewPager;
    private ImageButton   mPrev;
    private ImageButton   mNext;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);

        mViewPager = (ViewPager) findViewById(R.id.sheets);
        mPrev = (ImageButton) findViewById(R.id.prev);
        mNext = (ImageButton) findViewById(R.id.next);

        // The pager only asks getItem for positions below getCount, so with a count of 1 only case
        // 0 is reached.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                WizardPage fragment = null;
                Bundle args = new Bundle();
                switch(position) {
                    case 0: fragment = new GotoWorksWizardPage();         break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 1;
            }
        };

        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                updateUI(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
        mViewPager.setHorizontalScrollBarEnabled(false);

        // The indicator is bound to the pager but hidden, so it follows the pages without showing
        // on screen.
        CirclePageIndicator indicators = (CirclePageIndicator) findViewById(R.id.indicators);
        indicators.setViewPager(mViewPager);
        indicators.setVisibility(View.GONE);

        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous is hidden on the first page, so a visible button never asks for a page
                // below zero.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        // The initial page is not reported through onPageSelected, so the buttons are set here
        // once for page 0.
        updateUI(0);
    }

    private void updateUI(int i) {
        // Example: with one page and i = 0, 0 + 1 < 1 is false, so Next is hidden, and 0 > 0 is
        // false, so Previous is hidden too.
        boolean next = ((i + 1) < mAdapter.getCount());

        mPrev.setVisibility(i > 0     ?  View.VISIBLE : View.GONE);
        mNext.setVisibility(next      ?  View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page. On the first page it goes to super, so the activity can
        // be left.
        int i = mViewPager.getCurrentItem();
        if(i > 0)
            mViewPager.setCurrentItem(i - 1);
        else
            super.onBackPressed();
    }
}
