/*
 * Shows images full screen in a ViewPager, opening at the page given by the intent's "position"
 * extra; the image list comes from the "FileUrls" extra. Without an intent it opens at page 0 and
 * passes a null list to the adapter.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;

public class FullScreenViewActivity extends ActionBarActivity {

    ArrayList<String> mImagePaths;
    ViewPager mViewPager;
    FullScreenImageAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);

        int currentItem = 0;
        Intent intent = this.getIntent();
        if (intent != null) {
            currentItem = intent.getIntExtra("position", 0);
            mImagePaths = intent.getStringArrayListExtra("FileUrls");
        }

        mPagerAdapter = new FullScreenImageAdapter(this, mImagePaths);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
    }
}
