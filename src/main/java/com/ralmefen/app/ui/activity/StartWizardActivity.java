/*
 * Runs a three-page swipe wizard for getting started, with previous and next buttons and a circle
 * indicator all bound to one ViewPager. Page 0 is a FirstWizardPage, page 1 a generic WizardPage
 * told its layout through res_id, and page 2 a GotoStartWizardPage. Each page change feeds
 * updateUI, which hides whichever button cannot move further. Back steps one page back before it
 * leaves the activity.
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
import com.ralmefen.app.ui.fragment.FirstWizardPage;
import com.ralmefen.app.ui.fragment.GotoStartWizardPage;
import com.ralmefen.app.ui.fragment.WizardPage;
import com.ralmefen.app.ui.view.CirclePageIndicator;

public class StartWizardActivity extends AppCompatActivity {
  private  ViewPager   mViewPager;
  private  ImageButton mPrev;
  private  ImageButton mNext;
  private  FragmentPagerAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wizard);

    mViewPager = findViewById(R.id.sheets);
    mPrev = findViewById(R.id.prev);
    mNext = findViewById(R.id.next);

    mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

      @Override
      public Fragment getItem(int position) {

        WizardPage fragment = null;
        Bundle   bundle   = new Bundle();

        // Page 0 gets an empty argument bundle, page 1 names its layout through res_id, and page 2
        // gets none. A position outside 0 to 2 returns null, so these cases must match getCount.
        switch (position) {
          case 0:
            fragment = new FirstWizardPage();
            fragment.setArguments(bundle);
            break;

          case 1:
            fragment = new WizardPage();
            bundle.putInt("res_id", R.layout.wizard_page_1);
            fragment.setArguments(bundle);
            break;

          case 2:
            fragment = new GotoStartWizardPage();
            break;
        }

        return fragment;
      }

      @Override
      public int getCount() {
        return 3;
      }
    };

    mViewPager.setAdapter(mAdapter);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        updateUI(position);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    mViewPager.setHorizontalScrollBarEnabled(false);

    CirclePageIndicator indicator = findViewById(R.id.indicators);
    indicator.setViewPager(mViewPager);

    mPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // ViewPager clamps the target into range, so from page 0 this leaves the page unchanged.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
      }
    });

    mNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // On the last page the clamp keeps the pager where it is.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
      }
    });
  }

  private void updateUI(int position) {
    // With 3 pages, position 2 gives 3 < 3, which is false, so next is hidden; position 0 hides
    // prev.
    boolean hasNext = position + 1 < mAdapter.getCount();

    mPrev.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
    mNext.setVisibility(hasNext ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onBackPressed() {
    int item = mViewPager.getCurrentItem();

    // Back walks the pages in reverse, one per press, and only from page 0 does the default
    // handling finish the activity.
    if (item > 0) {
      mViewPager.setCurrentItem(item - 1);
    } else {
      super.onBackPressed();
    }
  }

}
