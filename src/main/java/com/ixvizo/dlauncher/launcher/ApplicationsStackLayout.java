/*
 * Lays out the favorite apps as a single horizontal row of cells, each about 90% of a quarter of
 * the view's width, centred as if four cells wide and set 5% down from the top. Every layout pass
 * removes all children and rebuilds them from the list given to setFavorites, loading each icon
 * against a scaled mask, so setFavorites must be called before the first layout. Measuring accepts
 * only EXACTLY specs in both dimensions. Each cell holds its entry's intent as its tag, and a
 * click starts that intent.
 */
package com.ixvizo.dlauncher.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvizo.dlauncher.R;

import java.util.List;

public class ApplicationsStackLayout extends ViewGroup implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Side of each square favorite icon and its mask, read from resources in the constructor.
     */
    private int iconSize;

    private List<AppEntry> favorites;

    public ApplicationsStackLayout(Context context) {
        super(context);
        this.iconSize = (int) getResources().getDimension(R.dimen.fav_icon_size);
        initialize();
    }

    public ApplicationsStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.iconSize = (int) getResources().getDimension(R.dimen.fav_icon_size);
        initialize();
    }

    private void initialize() {
        this.inflater = LayoutInflater.from(getContext());

        // ViewGroups skip onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Any other mode throws, so the parent must give a fixed width and height.
        if (specWidthMode != MeasureSpec.EXACTLY || specHeightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ApplicationsStackLayout can only be used with measure spec mode=EXACTLY");
        }

        setMeasuredDimension(specWidthSize, specHeightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are discarded and recreated on every layout, so no cell view or listener
        // outlives one pass.
        removeAllViews();
        // The top offset is 5% of the height, e.g. 40 px for an 800 px view, and a left offset of
        // 0 asks layoutItems to centre the row.
        layoutItems(favorites, 0, (int) (getHeight() * 0.05));
    }

    private void layoutItems(List<AppEntry> items, int leftOffset, int topOffset) {
        // default iconmask layout
        Bitmap iconMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
        if (iconSize != iconMask.getWidth() || iconSize != iconMask.getHeight()) {
            Bitmap scaledMask = Bitmap.createScaledBitmap(iconMask, iconSize, iconSize, true);
            iconMask.recycle();
            iconMask = scaledMask;
        }

        final int favoriteCount = items.size();

        for (int i = 0; i < favoriteCount; i++) {
            final AppEntry appEntry = items.get(i);
            appEntry.loadIcon(getContext(), iconSize, iconSize, iconMask);

            View viewItem = createItemView(inflater, this, appEntry);

            ViewGroup.LayoutParams layoutParams = viewItem.getLayoutParams();
            // Cell width comes from createItemView's layout params and height from the full view
            // height, both measured EXACTLY.
            viewItem.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

            final int itemWidth = viewItem.getMeasuredWidth();
            final int itemHeight = viewItem.getMeasuredHeight();

            // Only the first cell sees 0 here, and later cells shift right by each cell's width;
            // for a 1080 px view each cell is (1080/4)*0.9 = 243 px, four take 972, so the row
            // starts at (1080-972)/2 = 54.
            if (leftOffset == 0) {
                leftOffset = Math.max(0, (getWidth() - (itemWidth * 4)) / 2);
            }

            // addViewInLayout attaches the child without requesting another layout, which addView
            // would do from inside onLayout.
            addViewInLayout(viewItem, -1, layoutParams);
            viewItem.layout(leftOffset, topOffset, leftOffset + itemWidth, topOffset + itemHeight);
            leftOffset += itemWidth;
        }
    }

    private View createItemView(LayoutInflater inflater, ViewGroup parent, AppEntry app) {
        TextView tv = (TextView) inflater.inflate(R.layout.application, parent, false);
        tv.setCompoundDrawables(null, app.icon, null, null);
        tv.setText(app.title);
        tv.setTag(app.intent);

        tv.setOnClickListener(this);

        ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
        // Needs the parent to already have its width, which holds when this is called during
        // onLayout.
        layoutParams.width = (int) ((parent.getWidth() / 4) * 0.9);
        layoutParams.height = LayoutParams.MATCH_PARENT;
        tv.setLayoutParams(layoutParams);

        return tv;
    }

    public void setFavorites(List<AppEntry> favorites) {
        this.favorites = favorites;
        // The new list is laid out on the next layout pass, which this requests.
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Cells without an intent ignore taps.
        if (v.getTag() != null) {
            getContext().startActivity((Intent) v.getTag());
        }
    }
}
