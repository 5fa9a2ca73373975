// Stand-in for the Wear support library's GridViewPager (not served here): shows the pages of the adapter's row 0 one under another, each as high as the pager, scrolled vertically; each fragment is added into its own container.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ScrollView {
    /** Holds one container per page, one under another. */
    private final LinearLayout stack;
    private FragmentGridPagerAdapter adapter;
    /** The fragments this pager added for the current adapter, in column order. */
    private final List<Fragment> pages = new ArrayList<>();

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        stack = new LinearLayout(context);
        stack.setOrientation(LinearLayout.VERTICAL);
        addView(stack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FragmentGridPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Takes out the previous adapter's pages, then adds one fragment per column of row 0, each in
     * a new container, in one transaction. The pages are built again on every call, so their
     * saved state is not needed: the transactions allow state loss.
     */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        FragmentGridPagerAdapter old = this.adapter;
        List<Fragment> gone = new ArrayList<>(pages);
        if (old == null && adapter != null) {
            // After the activity is recreated its FragmentManager brings back the pages of the
            // pager it had, whose containers no longer exist; they are found by their tags.
            for (int column = 0; ; column++) {
                Fragment restored = adapter.fragmentManager.findFragmentByTag(tag(column));
                if (restored == null) {
                    break;
                }
                gone.add(restored);
            }
        }
        FragmentManager goneManager = old != null ? old.fragmentManager
                : adapter != null ? adapter.fragmentManager : null;
        if (!gone.isEmpty()) {
            // A transaction of its own, run before the new pages are added, so the old fragments
            // are destroyed before the new ones are created.
            FragmentTransaction removal = goneManager.beginTransaction();
            for (Fragment fragment : gone) {
                removal.remove(fragment);
            }
            removal.commitAllowingStateLoss();
        }
        pages.clear();
        stack.removeAllViews();

        this.adapter = adapter;
        if (adapter == null) {
            return;
        }
        int columns = adapter.getRowCount() > 0 ? adapter.getColumnCount(0) : 0;
        if (columns == 0) {
            return;
        }
        FragmentTransaction addition = adapter.fragmentManager.beginTransaction();
        for (int column = 0; column < columns; column++) {
            FrameLayout container = new FrameLayout(getContext());
            container.setId(View.generateViewId());
            stack.addView(container, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            Fragment fragment = adapter.getFragment(0, column);
            pages.add(fragment);
            addition.add(container.getId(), fragment, tag(column));
        }
        addition.commitAllowingStateLoss();
    }

    /** Makes every page exactly as high as the pager, so one page fills the screen at a time. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int pageHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            for (int i = 0; i < stack.getChildCount(); i++) {
                stack.getChildAt(i).getLayoutParams().height = Math.max(0, pageHeight);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private String tag(int column) {
        return "GridViewPager:" + getId() + ":" + column;
    }
}
