/*
 * Draws a red counter and two circles, with the count falling on every draw. Only the Context-only
 * constructor sets the red paint and starts a one-shot thread that, after a second, posts a redraw
 * to the UI thread; the XML constructors keep the default paint and start no thread.
 */
package com.sellara.see51.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DialogMy extends View {

    private Paint mPaint = new Paint();//画笔
    private int num = 5;

    public DialogMy(Context context) {
        super(context);

//设置画笔颜色：红色
        mPaint.setColor(Color.RED);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The redraw and the count change run on the UI thread, where onDraw runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();

                        // The decrement runs before the scheduled draw and onDraw decrements too,
                        // so a draw showing 5 is followed by a timer redraw showing 3 if nothing
                        // redrew in between.
                        num--;
                    }
                });
            }
        }).start();
    }
    public DialogMy(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public DialogMy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //自定义的 View 里面一般重写 onDraw() 方法，配合画笔 Paint 里面的一系列的 drawXXX 方法，
        // 将需要绘制的图形通过 Canvas 这个画布绘制在手机屏幕上。
        canvas.drawText(""+num, 10, 20, mPaint);//绘制文字

        canvas.drawCircle(60, 20, 10, mPaint);

        canvas.drawCircle(120, 20, 20, mPaint);

//设置抗锯齿
        mPaint.setAntiAlias(true);

        // Runs on every draw, so any redraw, not just the timer's, lowers the shown number.
        num--;
    }



}
