// Stand-in for the Wear support library's DotsPageIndicator (not served here): draws one dot per page of the pager's row 0.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private GridViewPager pager;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 10 * density;
        paint.setColor(Color.WHITE);
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        requestLayout();
        invalidate();
    }

    private int dotCount() {
        FragmentGridPagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null || adapter.getRowCount() == 0) {
            return 0;
        }
        return adapter.getColumnCount(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dots = dotCount();
        int width = (int) Math.ceil(dots == 0 ? 0 : (dots - 1) * spacing + 2 * radius)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dots = dotCount();
        if (dots == 0) {
            return;
        }
        float rowWidth = (dots - 1) * spacing;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Every dot is drawn alike in this stub; the Wear library's indicator draws the dot of the
        // current page in a separate selected colour.
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
