/*
 * Builds a horizontally scrolling tab bar: addNavButton appends a NavTextButton to one inner
 * horizontal LinearLayout, and insertSeparator puts a thin separator View in front of every button
 * after the first. The children therefore alternate button, separator, button, so buttons sit at
 * even indices and a tab's position is its child index divided by two. A click or a
 * highLightButton call clears every button's highlight and then highlights one. The first
 * dispatchDraw after at least two children exist sizes the separators, and every draw paints a
 * bottom line across the bar.
 */
package com.galnovan.droidtaskmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 自定义导航滚动条（手动添加）
 */
public class NavScrollBar extends HorizontalScrollView implements View.OnClickListener{
	/**
	 * Receives the tab position from onClick. It stays null until setOnScrollBarButtonListener is
	 * called, and clicks are then not reported.
	 */
	private OnScrollBarButtonListener mOnScrollBarButtonListener;
	
	/** view参数参数对象 */
	private FrameLayout.LayoutParams mRootLayoutParams;
	/** view容器*/
	private LinearLayout mRootLayout;
	/** 当前上下文 */
	private Context mContext;
	/** 画笔 */
	private Paint mPaint;
	
	/** 背景颜色 */
	private final int BACKGROUND_COLOR = 0xff303030;
	/** 分隔条的颜色 */
	private final int SEPARATOR_COLOR = 0xff393939;
	/** 分隔条的宽度（dp） */
	private final int SEPARATOR_WIDTH = 2;
	/** 笔触颜色 */
	private final int STROKE_COLOR = 0xff31b6ef;
	/** 笔触宽度 */
	private final int STROKE_WIDTH = 3;
	/** 滚动条的高度，初始化为0，基于dispatchDraw函数初始化一次之后，永远都是大于零的数。 */
	private int mScrollBarHeight = 0;
	
	/**
	 * 构造函数
	 * @param context
	 * @param attrs
	 */
	public NavScrollBar(Context context, AttributeSet attrs){
		super(context, attrs);
		
		mContext = context;
		
		mPaint = new Paint();		
		mPaint.setColor(STROKE_COLOR);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		
		// 设置根容器
		mRootLayout = new LinearLayout(mContext);
		mRootLayoutParams = new FrameLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mRootLayout.setLayoutParams(mRootLayoutParams);
		mRootLayout.setBackgroundColor(BACKGROUND_COLOR);
		
		// The inner LinearLayout is this scroll view's only direct child, and every button and
		// separator goes into it.
		this.addView(mRootLayout);
	}
	
	/**
	 * 构造函数
	 * @param context
	 */
	public NavScrollBar(Context context){
		this(context, null);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Runs only until the first draw that finds a separator, so separator heights are computed
		// once. For example, a bar 90 px high gives separators 60 px high.
		if (mScrollBarHeight == 0) {
			// 子View的数量>1的话（分隔条），代表已经有导航按钮被添加
			if (mRootLayout.getChildCount()>1) {
				// 初始化，设置分隔条的高度为后续导航按钮高度的2/3
				for (int i = 0; i < mRootLayout.getChildCount(); i++) {
					// Odd indices hold separators; even indices hold buttons.
					if (i%2==1) {
						View separatorView = mRootLayout.getChildAt(i);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
						lp.height =  getHeight()*2/3;
						lp.gravity = Gravity.CENTER;
						separatorView.setLayoutParams(lp);
					}
				}
				
				mScrollBarHeight = getHeight();
			}
		}
		// 绘制底部笔触（在分隔条上绘制纯色的笔触）
		canvas.drawLine(10, getHeight(), getWidth(), getHeight(), mPaint);
	}

	@Override
	public void onClick(View v) {
		clearHighLight();
		((NavTextButton)v).setHighLight(true);
		
		// For example, the third button sits at child index 4 (button, separator, button,
		// separator, button), so 4 / 2 = 2.
		int position = (mRootLayout.indexOfChild(v))/2;// 根据子视图的在父视图中的索引值确定绑定的标签页的索引值
		
		if (mOnScrollBarButtonListener != null) {
			mOnScrollBarButtonListener.onScrollBarButtonSelected(position);
		}
	}
	
	/**
	 * 设置导航条事件监听
	 * @param listener
	 */
	public void setOnScrollBarButtonListener(OnScrollBarButtonListener listener){
		mOnScrollBarButtonListener = listener;
	}

	/**
	 * 添加导航按钮
	 * @param btnText 按钮文本
	 */
	public void addNavButton(String btnText){
		NavTextButton navTextBtn = new NavTextButton(mContext);
		navTextBtn.setText(btnText);
		navTextBtn.setOnClickListener(this);
		
		mRootLayout.addView(navTextBtn);
		
		// Runs after the button is added, so the new separator lands just before it.
		insertSeparator();// 插入分隔条
	}
	
	/**
	 * 高亮按钮
	 * @param position 索引值 ，基于导航按钮创建的顺序。顺序是从左至右。
	 */
	public void highLightButton(int position){
		clearHighLight();
		// 、、、注意数量值的计算、、、
		((NavTextButton)mRootLayout.getChildAt(position * 2)).setHighLight(true);
		// 使初始滚动到目标位置的滚动条上，位置为对应导航按钮的中央部位。
		this.smoothScrollTo(mRootLayout.getChildAt(position * 2).getLeft() 
				+ mRootLayout.getChildAt(position * 2).getWidth()/2 - getScreenWidth()/2 , 0);
	}
	
	/**
	 * 清除所有顶部导航按钮的高亮状态
	 */
	private void clearHighLight(){
		if (mRootLayout.getChildCount()>1) {
			for (int i = 0; i < mRootLayout.getChildCount(); i++) {
				// 、、、注意数量值的计算、、、
				if (i%2 == 0) {
					((NavTextButton)mRootLayout.getChildAt(i)).setHighLight(false);
				}
			}
		}
	}
	
	/**
	 * 在最新添加的导航按钮前插入分隔条
	 */
	private void insertSeparator(){
		if (mRootLayout.getChildCount()>1) {
			// 分割线的高度为导航按钮高度的2/3
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
					(dp2px(SEPARATOR_WIDTH), LayoutParams.MATCH_PARENT);
			
			View separatorView = new View(mContext);
			separatorView.setBackgroundColor(SEPARATOR_COLOR);
			separatorView.setLayoutParams(lp);
			
			// 插入倒数第二个位置，基于最后添加的总是导航按钮
			mRootLayout.addView(separatorView, mRootLayout.getChildCount()-1);
		}
	}
	
	/**
	 * 单位换算 dp->px
	 * @param dpValue DP值
	 * @return PX值
	 */
	private int dp2px(int dpValue) {
	    float scale = getResources().getDisplayMetrics().density;
	    // The 0.5 rounds to the nearest pixel. For example, 2 dp at density 2.75 gives 5.5 + 0.5 =
	    // 6.
	    return (int) (dpValue * scale + 0.5f);
	} 
	
	/**
	 * 获取屏幕宽度
	 * @return
	 */
	private int getScreenWidth(){
		 DisplayMetrics outMetrics = new DisplayMetrics();
		 
	     ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
	         .getDefaultDisplay().getMetrics(outMetrics);
	     
	     // Uses the full width of the default display, not the width of this view.
	     return outMetrics.widthPixels;
	}
	
	/**
	 * 导航条上的按钮点击选择事件
	 */
	public interface OnScrollBarButtonListener{
		/**
		 * 某个按钮被点击后的回调函数
		 * @param position 索引
		 */
		void onScrollBarButtonSelected(int position);
	}
}
