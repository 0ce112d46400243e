/*
 * A relative layout that keeps a nested scroll view at the bottom of its drawing order, with a nav
 * pinned to the top and a footer pinned to the bottom drawn over it. Each nested scroll the scroll
 * view reports becomes a ratio passed to the single listener set here.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.nestscrollview;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.peldelia.emp.client.uitl.Tools;

/**
 * @description 嵌套滚动视图容器: the scroll area fills it, the nav sits on top and the footer at
 * the bottom; it reports how far the scroll area's parent has scrolled.
 */
public class EmpNestedScrollContainer extends RelativeLayout {

    /** 嵌套滚动变化的监听 */
    private OnNestedScrollChangeListener onNestedScrollChangeListener;

    public EmpNestedScrollContainer(Context context) {
        super(context);
    }

    /**
     * @description 设置嵌套滚动视图，其滚动比例报给监听
     * @param scrollView 嵌套滚动视图
     */
    public void setScrollArea(final EmpNestedScrollView scrollView) {
        // Index 0 places the scroll view under every other child, whether added before or after,
        // so the nav and footer stay visible over it.
        addView(scrollView, 0);
        scrollView.setScrollListener(new EmpNestedScrollView.NestedScrollListener() {

            @Override
            public void onNestedScroll(int dx, int dy, int[] consumed) {
                if (onNestedScrollChangeListener != null) {
                    // The ratio is the scroll view's scrollY over its getMaxScrollY, so 300 of
                    // 1200 gives 0.25. The listener is read on each event, so a listener set later
                    // still takes effect.
                    onNestedScrollChangeListener.nestedScrollChanged(
                            (float) scrollView.getScrollY() / scrollView.getMaxScrollY());
                }
            }
        });
    }

    /**
     * @description 设置顶部导航区
     * @param nav 导航区视图
     * @param backgroundColor 背景色
     */
    public void setNav(View nav, String backgroundColor) {
        // An empty color keeps the nav's own background; any other text goes through
        // Tools.parseColor.
        if (!Tools.isStrEmpty(backgroundColor)) {
            nav.setBackgroundColor(Tools.parseColor(backgroundColor));
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(nav, params);
    }

    /**
     * @description 设置底部
     * @param footer 底部视图
     */
    public void setFooter(View footer) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(footer, params);
    }

    public void setOnNestedScrollChangeListener(OnNestedScrollChangeListener listener) {
        this.onNestedScrollChangeListener = listener;
    }

    /**
     * @description 嵌套滚动变化的监听接口
     */
    public interface OnNestedScrollChangeListener {

        /**
         * @param percent 父视图已滚动的比例(0到1)
         */
        void nestedScrollChanged(float percent);
    }
}
