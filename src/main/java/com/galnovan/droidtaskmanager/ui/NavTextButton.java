/*
 * A Button styled as a tab for NavScrollBar: bold white text on a dark background, horizontal
 * padding in dp, and a line drawn along its bottom edge. setHighLight changes that line's stroke
 * width on the shared paint, and the next draw shows the change. A touch-down switches to a
 * translucent pressed background, and any other touch action restores the normal look. onDraw
 * casts its layout params to LinearLayout.LayoutParams, so the button must sit inside a
 * LinearLayout.
 */
package com.galnovan.droidtaskmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 自定义顶部导航按钮
 */
public class NavTextButton extends Button {
	
	/** view参数参数对象 */
	private LinearLayout.LayoutParams mLayoutParams;
	/** 画笔 */
	private Paint mPaint;
	
	/** 按钮的文字颜色 */
	private final int TEXT_COLOR = 0xffffffff;
	/** 按钮按下去的背景颜色 */
	private final int BACKGROUND_COLOR_PRESSED = 0x5531b6ef;
	/** 按钮正常的背景颜色 */
	private final int BACKGROUND_COLOR = 0xff303030;
	/** 按钮的左右内填充 */
	private final int PADDING_SPACE = 18;
	/** 笔触颜色 */
	private final int STROKE_COLOR = 0xff31b6ef;
	/** 笔触宽度 */
	private final int STROKE_WIDTH = 3;
	/**
	 * This is the bottom-line width while the button is highlighted; otherwise STROKE_WIDTH is
	 * used.
	 */
	private final int STROKE_WIDTH_SELECTED = 10;
	/** 按钮字号大小 */
	private final float TEXT_SIZE = 18;
	
	/**
	 * 构造方法
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public NavTextButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		mPaint = new Paint();		
		mPaint.setColor(STROKE_COLOR);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		
		setFocusable(true);
		setClickable(true);
		setGravity(Gravity.CENTER);
		setPadding(dp2px(PADDING_SPACE), 0, dp2px(PADDING_SPACE), 0);
		// setTextSize with a bare float uses sp units.
		setTextSize(TEXT_SIZE);
		setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		
		drawButtonNormal();
	}
	
	/**
	 * 构造方法
	 * @param context
	 * @param attrs
	 */
	public NavTextButton(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	/**
	 * 构造方法
	 * @param context
	 */
	public NavTextButton(Context context){
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {// 绘制
		super.onDraw(canvas);
		
		// Each draw forces the button to wrap its text's width and fill its parent's height. It
		// also keeps these params for drawButtonPressed.
		mLayoutParams = (LinearLayout.LayoutParams)getLayoutParams();
		mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT; 
		this.setLayoutParams(mLayoutParams);
		
		canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN shows the pressed color. MOVE, UP and CANCEL all go back to the normal
		// background.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			drawButtonPressed();
		} else {
			drawButtonNormal();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 高亮笔触宽度
	 * @param isHighLight 是否高亮
	 */
	public void setHighLight(boolean isHighLight){
		if (isHighLight) {
			mPaint.setStrokeWidth(STROKE_WIDTH_SELECTED);		
		}else{
			mPaint.setStrokeWidth(STROKE_WIDTH);
		}
		// invalidate triggers onDraw, which redraws the bottom line with the new width.
		invalidate();
	}
	
	/** 绘制按钮常规背景 */
	private void drawButtonNormal() {
		setTextColor(TEXT_COLOR);
		setBackgroundColor(BACKGROUND_COLOR);
	}

	/** 绘制按钮按下背景 */
	private void drawButtonPressed() {
		// Reapplies the layout params cached by the most recent onDraw.
		setLayoutParams(mLayoutParams);
		setBackgroundColor(BACKGROUND_COLOR_PRESSED);
	}
	
	/**
	 * 单位换算 dp->px
	 * @param dpValue DP值
	 * @return PX值
	 */
	private int dp2px(int dpValue) {
	    float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	} 
}
