/*
 * Full-width popup menu that slides a button list in and out and opens one of four settings
 * screens. Construction inflates the layout, routes the five buttons to onClick, and makes a tap
 * on the backdrop close the popup. The caller then shows the window and calls appearPop to animate
 * the list in. Every way of closing it, whether a button or the backdrop, goes through
 * disAppearPop. That method plays the exit animation and dismisses the window only after the
 * animation ends. Both animation methods act on the shared ib_list view.
 */
package com.belvarex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belvarex.R;
import com.belvarex.ui.gesture.Activity_gesture;
import com.belvarex.ui.persettings.Per_settings;
import com.belvarex.ui.skin.Activity_skin;
import com.belvarex.ui.syssettings.Sys_settings;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 主页面pop逻辑
 * 设置页面
 *
 */
public class Home_pop extends PopupWindow implements View.OnClickListener {
    /**
     * Used to inflate the layout, load both animations, start the settings activities and report
     * the analytics event.
     */
    private Context context;
    /**
     * The animated container: disAppearPop sets it to GONE once the exit animation ends, and
     * appearPop makes it VISIBLE again.
     */
    private LinearLayout ib_list;

    /**
     * 创建pop
     * @param context 上下文对象
     */
    public Home_pop(Context context) {
        super(context);
        this.context = context;
        setView();
    }

    public Home_pop(Context context, int heigh) {
        super(context);
        this.context = context;
        setView();
    }

    /**
     * Both constructors call this, so ib_list is already set when appearPop or disAppearPop runs.
     */
    private void setView() {
        //下面的这两句设置，保证了输入法被推到Pop下面
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = LayoutInflater.from(context).inflate(R.layout.pop_home, null);
        // A tap on the root view outside the buttons closes the popup through the exit animation
        // rather than an instant dismiss.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disAppearPop();
            }
        });

        ib_list = (LinearLayout) view.findViewById(R.id.ib_list);
        view.findViewById(R.id.ib_perset).setOnClickListener(this);
        view.findViewById(R.id.ib_sys).setOnClickListener(this);
        view.findViewById(R.id.ib_skin).setOnClickListener(this);
        view.findViewById(R.id.ib_ges).setOnClickListener(this);
        view.findViewById(R.id.ib_close).setOnClickListener(this);

        // 内容，高度，宽度
        this.setWidth(LayoutParams.FILL_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);

        this.setBackgroundDrawable(null);

        this.setFocusable(true);
        this.setOutsideTouchable(true);

        this.setContentView(view);

    }

    /**
     * pop不见
     */
    public void disAppearPop() {
        // The window stays open while the list slides down and is dismissed only in
        // onAnimationEnd.
        Animation Ani = AnimationUtils.loadAnimation(context,R.anim.animation_disappear_y_down);
        Ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // new Handler() is bound to the thread that runs onAnimationEnd, the UI thread, so
                // hiding and dismissing run there after the callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Leaves the list GONE, so the next appearPop always starts from a hidden
                        // list.
                        ib_list.setVisibility(View.GONE);
                        dismiss();
                    }
                });
            }
        });
        // Stops an appear animation that may still be running, so the exit animation starts from
        // the list's current state.
        ib_list.clearAnimation();
        ib_list.startAnimation(Ani);
    }

    /**
     * 弹出
     */
    public void appearPop() {
        Animation Ani = AnimationUtils.loadAnimation(context,R.anim.animation_appear_y_down);
        // Must be made visible before animating, because the last close left it GONE.
        ib_list.setVisibility(View.VISIBLE);
        ib_list.startAnimation(Ani);
    }

    @Override
    public void onClick(View v) {
        // Every click sends one "Settings" event with count=1. The four page buttons also add
        // one key naming the page opened.
        Map<String, String> params = new HashMap<String, String>();
        params.put("count", "1");
        // Each page button starts its activity first and then plays the exit animation, so the new
        // screen opens while the popup slides away. ib_close only closes the popup, so params
        // keeps just count.
        switch (v.getId()) {
            case R.id.ib_perset:
                params.put("goperset", "去个人设置");
                context.startActivity(new Intent(context, Per_settings.class));
                disAppearPop();
                break;

            case R.id.ib_sys:
            	params.put("gosys", "去系统设置");
                context.startActivity(new Intent(context, Sys_settings.class));
                disAppearPop();
                break;

            case R.id.ib_skin:
            	params.put("goskin", "去皮肤页");
            	context.startActivity(new Intent(context, Activity_skin.class));
            	disAppearPop();
            	break;
            	
            case R.id.ib_ges:
            	params.put("goges", "去手势管理");
            	context.startActivity(new Intent(context, Activity_gesture.class));
            	disAppearPop();
            	break;

            case R.id.ib_close:
            	disAppearPop();
            	break;
        }
        // Placed after the switch, so the event is also sent for a view id that no case matches.
        MobclickAgent.onEvent(context, "Settings", params);
    }
}
