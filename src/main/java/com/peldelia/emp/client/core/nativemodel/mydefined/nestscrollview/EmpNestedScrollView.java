package com.peldelia.emp.client.core.nativemodel.mydefined.nestscrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldelia.emp.client.uitl.Tools;

/**
 * @description: EMP自定义嵌套滚动视图。NestedScroll的parent类。
 */
@SuppressLint("NewApi") public class EmpNestedScrollView extends LinearLayout implements
                NestedScrollingParent {
    
    /** 日志用的TAG */
    private static final String TAG = "NestedScroll";
    
    private Context mContext;

    /** scroller的具体操作类 */
    private ScrollerCompat mScroller;

    /** 嵌套滚动的操作抽象类，有两个，分别是child和parent。 */
    private NestedScrollingParentHelper nestedScrollingParentHelper;

    /** 父滚动视图最大滚动高度(像素) */
    private int maxScrollY;
    
    /** 是否需要向上滚动(父视图) */
    private boolean isNeedScrollUp;
    
    /** 是否需要向下滚动(父视图) */
    private boolean isNeedScrollDown;
    
    /** EMP嵌套滚动的监听接口 */
    NestedScrollListener scrollListener  = null;
    

    /**
     * Only this constructor runs initView; setMaxScrollY, fling and computeScroll need the
     * context, scroller and helper it creates.
     */
    public EmpNestedScrollView(Context context) {
        super(context);
        initView(context);
    }

    public EmpNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }

    public EmpNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * @description 初始化视图
     * @param context
     */
    private void initView(Context context){
        mContext = context;
        // 回弹效果的滚动类
        mScroller = ScrollerCompat.create(mContext);
        // 使用嵌套滚动的操作抽象类,若需要嵌套滚动必须要这个对象
        nestedScrollingParentHelper = new NestedScrollingParentHelper(this);
        
        // 设置布局参数
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(params);
    }
    
    /**
     * @description 滚动之前的快速滑动。
     * @param target 子视图
     * @param velocityX X轴方向滑动速度
     * @param velocityY Y轴方向滑动速度
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Positive velocityY means the content is flung upward. While the parent is still below
        // maxScrollY it takes the whole fling from the child and flings itself.
        if(velocityY>0) {
            // 手指上滑时向上滚动此视图(还没到最大滚动y轴距离)
            if (getScrollY() < getMaxScrollY()) {
                fling((int) velocityY, getMaxScrollY());
                return true;
            }
        }
        return false;
    }

    /**
     * @description  在滚动之前的滚动动作。
     * @param target 子视图
     * @param dx X轴方向滚动距离
     * @param dy Y轴方向滚动距离
     * @param consumed 已滚动的距离，返回值。
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // 判断是否需要向上、下滚动
        isNeedScrollUp = (dy > 0 && getScrollY() < getMaxScrollY());
        // ViewCompat.canScrollVertically(target, -1) true 内部控件还可以继续向下滑动
        // getScrollY() > 0 父视图可以向下滑动的距离不为0
        isNeedScrollDown = (dy < 0 && getScrollY() > 0) 
                && !(ViewCompat.canScrollVertically(target, -1));
        
        if (isNeedScrollUp || isNeedScrollDown) {
            // 判断父和子视图是否需要向上或向下滚动
            // 移动的Y轴的距离(最多为父视图最大滑动值-已滚动值)
            int yMove = Math.min(dy, getMaxScrollY() - getScrollY());
            scrollBy(0, yMove);
            // 告知子视图Y轴方向的滚动已被父视图消耗
            consumed[1] = yMove;
        }
        // The listener runs on every pre-scroll, including ones where nothing was consumed and
        // consumed[1] is left as the caller set it.
        if (getScrollListener()!=null) {
            getScrollListener().onNestedScroll(dx, dy, consumed);
        }
    }

    /**
     * Any axis is accepted, but only the vertical distance is ever consumed.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // 默认接受所有方向的滑动
        return true;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes);
    }
    
    /**
     * @description 父滚动视图最大滚动距离
     * @return 最大滚动距离
     */
    public int getMaxScrollY() {
        return maxScrollY;
    }

    /**
     * @description 设置父滚动视图的最大滚动高度
     * @param maxHeight 最大滚动高度（dip）
     */
    public void setMaxScrollY(String maxHeight) {
        // The value arrives in dip as a string and is stored in pixels; mContext must already be
        // set by initView.
        this.maxScrollY = Tools.dip2px(mContext, maxHeight);
    }
    
    /**
     * @description 嵌套滚动视图快速滑动
     * @param velocityY Y轴方向的滑动速度
     * @param maxY Y轴方向的最大滚动位置
     */
    public void fling(int velocityY, int maxY) {
        // Limits the fling to Y between 0 and maxY. postInvalidate leads to computeScroll, which
        // applies each step.
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxY);
        postInvalidate();
    }
    
    /**
     * @description 滚动到指定位置(Y轴限制在0到最大滚动高度之间)
     * @param x X轴滚动位置
     * @param y Y轴滚动位置
     */
    @Override
    public void scrollTo(int x, int y) {
        // The same-position check uses the raw y before clamping. scrollBy also goes through here,
        // so every scroll stays within 0..maxScrollY.
        if (y != getScrollY()) {
            y = y < 0 ? 0 : Math.min(y, getMaxScrollY());
            super.scrollTo(x, y);
        }
    }

    @Override
    public void computeScroll() {
        // 快速滑动未结束时继续滚动
        if(mScroller.computeScrollOffset()) {
            // 滚动后重绘
            scrollTo(0, mScroller.getCurrY());
            // Invalidating again makes computeScroll run on the next frame until the scroller
            // finishes.
            invalidate();
        }
    }

    /**
     * @description EMP嵌套滚动的监听接口
     */
    public interface NestedScrollListener{
        
        /**
         * @description 嵌套滚动的事件.<br>
         * @param dx x轴滚动距离
         * @param dy y轴滚动距离
         * @param consumed 消耗的滚动距离。
         */
        public void onNestedScroll(int dx,int dy,int[] consumed);
    }

    /**
     * @return the scrollListener
     */
    public NestedScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * @param scrollListener the scrollListener to set
     */
    public void setScrollListener(NestedScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
