/*
 * Adds a flag to ViewPager that, when cleared, makes it neither handle nor intercept touches, so
 * the user cannot swipe between pages while code can still change them.
 */
package info.melteria.each;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class NCViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public NCViewPager(Context context) {
        super(context);
    }

    public NCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, super is never called and false is returned, so touches pass through to
        // the pages' own views.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
