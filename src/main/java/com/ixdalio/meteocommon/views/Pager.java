/*
 * A ViewPager that shows content pages with up to two native ad pages mixed in, and hands each
 * view's lifecycle to one of two Page objects. The adapter creates each view through the Page
 * chosen by its position and tags the view with that position; the methods here find views again
 * through the tag. The getIdForPosition family maps a pager position to a content item id, or to
 * -1 for an ad slot, and that id picks contentPage or adPage throughout. An embedded page-change
 * listener turns scroll events into hide, show, animation and "really selected" callbacks. The ad
 * positions, the item count and the first-page flags are static, so every Pager shares them.
 */
package com.ixdalio.meteocommon.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixdalio.android.SelectionView;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.meteocommon.R;

public class Pager extends ViewPager {

    private static final boolean LOG = false;

    public static final boolean NATIVE_AD_IN_SELECTOR = false;

    /**
     * Default native ad position
     */
    public static Integer NATIVE_AD_POSITION = 2;
    /**
     * Default second native ad position
     */
    public static Integer NATIVE_AD2_POSITION = null;

    /**
     * Default pager items count
     */
    public static int ITEM_COUNT = 10;

    /**
     * These make the first view instantiated after init or destroy be created with saveState true.
     * They are static, so they are shared across Pagers.
     */
    private static int firstIndex = -1;
    private static boolean firstIndexDone = false;

    private EmbeddedOnPageChangeListener embeddedOnPageChangeListener;

    private SelectionView selector;
    private Page contentPage;
    private Page adPage;
    /**
     * Instance copies read only by refreshAdPage. The position mapping, isAdPage and the adapter
     * count read the static NATIVE_AD_POSITION and NATIVE_AD2_POSITION instead.
     * setNativeAdPositions sets both together.
     */
    private Integer nativeAdPosition = 2;
    private Integer nativeAdPosition2 = null;

    private Page.SectionListener sectionListener = null;

    public Pager(Activity context, SelectionView selector) {
        // The application context is passed up, so getContext() here and in the adapter returns
        // the application, not the activity.
        super(context.getApplicationContext());
        this.selector = selector;

        // Routes a section change reported by a page to every attached view through openSections
        // or closeSections.
        sectionListener = new Page.SectionListener() {

            @Override
            public void onSectionOpened(int index) {
                openSections(index);
            }

            @Override
            public void onSectionClosed(int index) {
                closeSections(index);
            }
        };

        init();
    }

    /**
     * Does not rebuild the adapter; setContentPage or setAdPage creates a new one that reads the
     * new statics. Passing null removes that slot.
     */
    public void setNativeAdPositions(Integer nativeAdPosition, Integer nativeAdPosition2) {

        this.nativeAdPosition = nativeAdPosition;
        this.nativeAdPosition2 = nativeAdPosition2;
        NATIVE_AD_POSITION = nativeAdPosition;
        NATIVE_AD2_POSITION = nativeAdPosition2;
    }

    /**
     * Counts the configured slots that are non-null and non-negative. For example, positions 2 and
     * null give 1, so with ITEM_COUNT 10 and an ad page the adapter exposes 11 positions.
     */
    public static int getAdCount() {
        int adCount = 0;
        if (NATIVE_AD_POSITION != null && 0 <= NATIVE_AD_POSITION) {
            adCount++;
        }
        if (NATIVE_AD2_POSITION != null && 0 <= NATIVE_AD2_POSITION) {
            adCount++;
        }
        return adCount;
    }

    public int getItemCount() {
        return ITEM_COUNT;
    }

    /**
     * ITEM_COUNT counts content items, not pager positions. This updates the shared count and the
     * selector's dots, and tells an attached adapter, without replacing it.
     */
    public void setCount(int count) {
        ITEM_COUNT = count;
        selector.setDotCount(count);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public Page getContentPage() {
        return contentPage;
    }

    public void setContentPage(Page contentPage) {
        this.contentPage = contentPage;
        this.contentPage.setSectionListener(sectionListener);
        // Clearing the last position stops the page-change listener from hiding or comparing
        // against a position from the old adapter; the next settled scroll then only records and
        // animates. This relies on the listener created in init, which destroy() sets to null.
        embeddedOnPageChangeListener.lastSelectedPosition = null;
        setAdapter(new NoFragmentPageAdapter(getContext(), this.contentPage, adPage));
        postInvalidate();
    }

    public void setAdPage(Page adPage) {
        this.adPage = adPage;
        // Without a content page no adapter is built, so the ad page is just stored for the next
        // setContentPage.
        if (contentPage != null) {
            embeddedOnPageChangeListener.lastSelectedPosition = null;
            setAdapter(new NoFragmentPageAdapter(getContext(), contentPage, this.adPage));
            postInvalidate();
        }
    }

    /**
     * Only views currently attached are visited, that is, the current page and the ones the pager
     * keeps off screen.
     */
    public void openSections(int index) {
        View tmpChildView;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            tmpChildView = getChildAt(i);
            // A child may be wrapped in a frame of that class; its first child is the tagged page
            // view.
            if (tmpChildView.getClass().getSimpleName().equals("NoSaveStateFrameLayout")) {
                tmpChildView = ((ViewGroup) tmpChildView).getChildAt(0);
            }
            if (tmpChildView.getTag() != null) {
                // The tag is the position set in instantiateItem. An id of -1 marks an ad slot, so
                // the ad page handles that view.
                int position = Integer.parseInt(tmpChildView.getTag().toString());
                int id = getIdForPosition(position, adPage);
                if (id != -1) {
                    contentPage.openSection(tmpChildView, position, id, index);
                } else {
                    adPage.openSection(tmpChildView, position, id, index);
                }
            }
        }
    }

    /**
     * Mirror of openSections, forwarding the close to the page of each attached view.
     */
    public void closeSections(int index) {
        View tmpChildView;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            tmpChildView = getChildAt(i);
            if (tmpChildView.getClass().getSimpleName().equals("NoSaveStateFrameLayout")) {
                tmpChildView = ((ViewGroup) tmpChildView).getChildAt(0);
            }
            if (tmpChildView.getTag() != null) {
                int position = Integer.parseInt(tmpChildView.getTag().toString());
                int id = getIdForPosition(position, adPage);
                if (id != -1) {
                    contentPage.closeSection(tmpChildView, position, id, index);
                } else {
                    adPage.closeSection(tmpChildView, position, id, index);
                }
            }
        }
    }

    /*
     * init pager
     */
    private void init() {

        // Resets the shared first-index state so this pager's first instantiated page is created
        // with saveState true.
        firstIndex = -1;
        firstIndexDone = false;

        setId(ViewUtil.generateViewId());
        setBackgroundColor(getContext().getResources().getColor(R.color.black));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOverScrollModeNewApi();
        // The gap between adjacent pages is twice the dimension.
        setPageMargin(getResources().getDimensionPixelOffset(R.dimen.pager_margin) * 2);

        // This listener drives hidePage, showPage and the animation calls from scroll events, and
        // it holds the last settled position.
        embeddedOnPageChangeListener = new EmbeddedOnPageChangeListener(this, selector);
        this.setOnPageChangeListener(embeddedOnPageChangeListener);

        sectionListener = new Page.SectionListener() {

            @Override
            public void onSectionOpened(int index) {
                openSections(index);
            }

            @Override
            public void onSectionClosed(int index) {
                closeSections(index);
            }
        };
    }

    /**
     * Disables the over-scroll effect.
     */
    private void setOverScrollModeNewApi() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Call this method to refresh the ad pages.
     */
    public void refreshAdPage() {
        // Refreshes the ad slots at this instance's positions, then tells the ad page the refresh
        // is done. It does nothing without an ad page.
        if (adPage != null) {
            if (nativeAdPosition != null && 0 <= nativeAdPosition) {
                refresh(nativeAdPosition);
            }
            if (nativeAdPosition2 != null && 0 < nativeAdPosition2) {
                refresh(nativeAdPosition2);
            }
            adPage.setRefreshDone();
        }
    }

    /**
     * @return true is this item is a page ad, false otherwise
     */
    private boolean isAdPage(int position) {
        // Uses the static positions and returns false whenever no ad page is set, matching
        // getPageForPosition.
        if (adPage == null) {
            return false;
        }
        return (NATIVE_AD_POSITION != null && position == NATIVE_AD_POSITION)
                || (NATIVE_AD2_POSITION != null && position == NATIVE_AD2_POSITION);
    }

    /**
     * Call this method to refresh all non ad pages
     */
    public void refreshContentPages() {
        // Loops over all the adapter's positions and skips ad slots. A position whose view is
        // not attached reaches the page with a null view, because findViewWithTag finds nothing.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (isAdPage(i)) {
                continue;
            }
            refresh(i);
        }
        contentPage.setRefreshDone();
    }

    /**
     * Call this method to refresh all views currently available.
     */
    public void refresh() {
        // Refreshes only attached, tagged children, then signals completion to both pages.
        View tmpChildView;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            tmpChildView = getChildAt(i);
            if (tmpChildView.getTag() != null) {
                int position = Integer.parseInt(tmpChildView.getTag().toString());
                refresh(position);
            }
        }
        contentPage.setRefreshDone();
        if (adPage != null) {
            adPage.setRefreshDone();
        }
    }

    /**
     * Refresh a given view
     */
    public void refresh(int position) {
        // Looks up the id so refresh(position, id) can choose between the ad page and the content
        // page.
        int id = getIdForPosition(position, adPage);
        refresh(position, id);
    }

    /**
     * Refresh a given view
     */
    public void refresh(int position, int id) {
        // The view was tagged with the boxed Integer position, and findViewWithTag matches by
        // equals, so an int position finds it. The result is null when that position is not
        // attached.
        ViewGroup v = (ViewGroup) findViewWithTag(position);
        if (id == -1) {

            adPage.refresh(v, position, id);
        } else {
            contentPage.refresh(v, position, id);
        }
    }

    public void showPage(int position) {
        int id = getIdForPosition(position, adPage);
        showPage(position, id);
    }

    public void showPage(int position, int id) {
        ViewGroup v = (ViewGroup) findViewWithTag(position);
        if (id == -1) {
            adPage.showPage(v, position, id);
        } else {
            if (contentPage == null) {
                // Logs an error instead of throwing when no content page is set.
                Analytics.getInstance(getContext()).onError("Pager.showPage: contentPage is null, position=" + position + " id=" + id + " v=" + v);
            } else {
                contentPage.showPage(v, position, id);
            }
        }
    }

    /*
     * Start animations when created or visible
     */
    public void startAnimations(int position) {
        int id = getIdForPosition(position, adPage);
        startAnimations(position, id);
    }

    public void startAnimations(int position, int id) {
        ViewGroup v = (ViewGroup) findViewWithTag(position);
        // Null pages are skipped here, so this can run from scroll callbacks before a page is
        // attached.
        if (id == -1) {
            if (adPage != null) {
                adPage.startAnimations(v, position, id);
            }
        } else {
            if (contentPage != null) {
                contentPage.startAnimations(v, position, id);
            }
        }
    }

    public void hidePage(int position) {
        int id = getIdForPosition(position, adPage);
        hidePage(position, id);
    }

    public void hidePage(int position, int id) {
        ViewGroup v = (ViewGroup) findViewWithTag(position);
        // Unattached positions are skipped here, unlike in showPage and refresh.
        if (v != null) {
            if (id == -1) {
                adPage.hidePage(v, position, id);
            } else {
                contentPage.hidePage(v, position, id);
            }
        }
    }

    /*
     * Stop animations when page invisible
     */
    public void stopAnimations(int position) {
        int id = getIdForPosition(position, adPage);
        stopAnimations(position, id);
    }

    public void stopAnimations(int position, int id) {
        ViewGroup v = (ViewGroup) findViewWithTag(position);
        if (id == -1) {
            if (adPage != null) {
                adPage.stopAnimations(v, position, id);
            }
        } else {
            if (contentPage != null) {
                contentPage.stopAnimations(v, position, id);
            }
        }
    }

    /**
     * Sets the listener to be called when a page is really selected.<br/>
     * Note that this callback is not called when the adjacent pages are automatically opened by the pager.
     */
    public void setOnPageReallySelectedListener(Page.OnPageReallySelectedListener listener) {
        embeddedOnPageChangeListener.setOnPageReallySelectedListener(listener);
    }

    /**
     * A static nested class, so it holds the Pager explicitly and reads pager.adPage directly to
     * map positions.
     */
    private static class EmbeddedOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private Pager pager;
        private Page.OnPageReallySelectedListener listener;
        private Integer lastSelectedPosition;
        private SelectionView selector;

        public EmbeddedOnPageChangeListener(Pager pager, SelectionView selector) {
            this.pager = pager;
            this.selector = selector;
        }

        public void setOnPageReallySelectedListener(Page.OnPageReallySelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The reported position is the page on the left. Once the offset reaches a full width,
            // the right page fills the screen, so the scroll is treated as settled on position +
            // 1.
            if (positionOffsetPixels >= pager.getWidth()) {
                // A deux doigts d'etre selectionné
                position++;
                positionOffsetPixels = 0;
            }
            final int id = getIdForPosition(position, pager.adPage);

            // A zero offset means a page has settled. Example of a change from 3 to 4 with one ad
            // at 2: hidePage(3, 2), setActiveDot(3), onPageReallySelected(3, 4, 3), showPage(4,
            // 3). The first settle only records the position, so no show or selection callback
            // fires for it.
            if (positionOffsetPixels == 0) {

                if (lastSelectedPosition != null && lastSelectedPosition != position) {
                    final int oldId = getIdForPosition(lastSelectedPosition, pager.adPage);

                    pager.hidePage(lastSelectedPosition, oldId);

                    if (selector != null) {
                        selector.setActiveDot(id);
                    }

                    // Onpagereallyselected
                    if (listener != null) {
                        listener.onPageReallySelected(lastSelectedPosition, position, id);
                    }

                    pager.showPage(position, id);
                }
                lastSelectedPosition = position;

                // Runs on every settled callback, not only on a change, so startAnimations can
                // repeat for the same page.
                pager.startAnimations(position, id);
            } else {
                // While dragging, animations stop on the reported page and on the last settled
                // one.
                pager.stopAnimations(position, id);

                if (lastSelectedPosition != null && lastSelectedPosition != position) {
                    final int idToStop = getIdForPosition(lastSelectedPosition, pager.adPage);
                    pager.stopAnimations(lastSelectedPosition, idToStop);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {//nothing
        }

        @Override
        public void onPageSelected(int position) {
            //nothing
        }

    }

    /**
     * Adapter that builds views directly from the two Page objects instead of fragments.
     */
    private static class NoFragmentPageAdapter extends PagerAdapter {

        private Context context;
        private Page contentPage;
        private Page adPage;

        public NoFragmentPageAdapter(Context context, Page contentPage, Page adPage) {
            this.context = context;
            this.contentPage = contentPage;
            this.adPage = adPage;
        }

        @Override
        public int getCount() {
            if (adPage != null) {
                // Ad slots are counted only when an ad page exists. For example, 10 items with ads
                // at 2 and 6 give 12 positions.
                return ITEM_COUNT + getAdCount();
            } else {
                return ITEM_COUNT;
            }
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            if (collection == null) {
                // The error view is returned without being added or tagged, so tag lookups never
                // find it.
                return getErrorView(context);
            }

            int id = getIdForPosition(position, adPage);

            boolean saveState = false;
            // Only the first item instantiated since the static reset gets saveState true. Every
            // later item, on any Pager, gets false.
            if (firstIndex == -1 && !firstIndexDone) {
                firstIndex = position;
                firstIndexDone = true;
                saveState = true;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = Pager.getPageForPosition(position, contentPage, adPage).onCreateView(inflater, (ViewGroup) collection, position, id, saveState);
            // findViewWithTag, openSections and destroy() all use this position tag to find the
            // view later.
            view.setTag(position);
            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Lets the owning page release the view before it is detached.
            int id = getIdForPosition(position, adPage);
            getPageForPosition(position, contentPage, adPage).onDestroyView((View) view, position, id);
            ((ViewPager) collection).removeView((View) view);
        }

    }

    /**
     * An ad position selects adPage only when one is set; otherwise contentPage handles every
     * position.
     */
    private static Page getPageForPosition(int position, Page contentPage, Page adPage) {

        boolean adTmpPage = false;

        if (adPage != null) {
            if (NATIVE_AD_POSITION != null && position == NATIVE_AD_POSITION) {
                adTmpPage = true;
            } else if (NATIVE_AD2_POSITION != null && position == NATIVE_AD2_POSITION) {
                adTmpPage = true;
            }
        }

        if (adTmpPage) {
            return adPage;
        }
        return contentPage;
    }

    /**
     * Public form that uses this pager's ad page.
     */
    public int getIdForPosition(int index) {
        return getIdForPosition(index, adPage != null);
    }

    /**
     * Map a ViewPager item position to the content item id, or -1 for an ad page.
     */
    private static int getIdForPosition(int index, Page adPage) {
        return getIdForPosition(index, adPage != null);
    }

    /**
     * Map a ViewPager item position to the content item id, or -1 for an ad page.
     */
    public static int getIdForPosition(int index, boolean hasAdPage) {
        // Reads the static ad positions at call time.
        return getIdForPosition(index, hasAdPage, NATIVE_AD_POSITION, NATIVE_AD2_POSITION);
    }

    /**
     * Map a ViewPager item position to the content item id, or -1 for an ad page.<br/>
     * <b>Example :</b><br/>
     * getIdForPosition(9, true, 1, 6) will return 7. Items at positions 1 and 6 are ad pages.
     */
    private static int getIdForPosition(int index, boolean hasAdPage, Integer adPagePosition, Integer ad2PagePosition) {
        // Worked example with ads at 2 and 6: positions 0 and 1 stay 0 and 1, 2 gives -1, 3 to 5
        // give 2 to 4, 6 gives -1 and 7 gives 5. With no ad page or a null first position, the
        // index comes back unchanged and the second position is ignored.
        int i = index;
        if (hasAdPage && adPagePosition != null) {
            if (index < adPagePosition) {
                i = index;
            } else if (index == adPagePosition) {
                i = -1;
            } else {
                if (ad2PagePosition == null) {
                    i = index - 1;
                } else {
                    // We have ad at position 1 and 6
                    if (index < ad2PagePosition) {
                        i = index - 1;
                    } else if (index == ad2PagePosition) {
                        i = -1;
                    } else {
                        i = index - 2;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Inverse of getIdForPosition when an ad page is present. It uses the static positions
     * whenever they are non-null and does not check for an ad page. With ads at 2 and 6: id 4 is
     * below 6 - 1, giving 5; id 5 gives 7.
     */
    public static int getPositionForId(int id) {
        if (id == -1) {
            return -1;
        } else {
            int i = id;
            if (NATIVE_AD_POSITION != null) {
                if (id < NATIVE_AD_POSITION) {
                    i = id;
                } else {
                    if (NATIVE_AD2_POSITION == null) {
                        i = id + 1;
                    } else {
                        // We have ad at position 1 and 6
                        if (id < NATIVE_AD2_POSITION - 1) {
                            i = id + 1;
                        } else {
                            i = id + 2;
                        }
                    }
                }
            }
            return i;
        }
    }

    /**
     * Fallback view returned when the adapter receives no container.
     */
    private static View getErrorView(Context ctx){

        RelativeLayout rl = new RelativeLayout(ctx);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView tv = new TextView(ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv.setLayoutParams(lp);
        tv.setText("Please quit and launch again");
        rl.addView(tv);

        return rl;
    }


    /**
     * Has each attached, tagged view destroyed by its Page, then drops the references and the
     * adapter and resets the shared first-index state. setContentPage and setAdPage cannot be used
     * afterwards, because the page-change listener is null.
     */
    public void destroy() {

        View tmpChildView;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            tmpChildView = getChildAt(i);
            if (tmpChildView.getTag() != null) {
                int position = Integer.parseInt(tmpChildView.getTag().toString());
                Page page = getPageForPosition(position, contentPage, adPage);
                int id = getIdForPosition(position, adPage);
                page.onDestroyView(tmpChildView, position, id);
            }
        }

        selector = null;
        embeddedOnPageChangeListener = null;
        this.setAdapter(null);
        adPage = null;
        contentPage = null;
        firstIndex = -1;
        firstIndexDone = false;
        sectionListener = null;
    }


}
