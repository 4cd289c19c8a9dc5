/*
 * A full-width PopupWindow built on the pop_select_pic layout. Only the inner button list
 * animates; the popup's root view catches taps around it. Callers show the window and then call
 * appearPop. Closing should go through disAppearPop so the slide finishes before dismiss. The two
 * buttons are handed out for the caller to set up.
 */
package com.belvarex.ui.persettings.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belvarex.R;

/**
 * Bottom popup with two buttons (camera and gallery in Per_settings); the caller sets their text
 * and clicks. appearPop slides the buttons up after showAtLocation, disAppearPop slides them down
 * and then dismisses.
 */
public class My_pop extends PopupWindow {
	private LinearLayout pop_list;
	private Button bt1;
	private Button bt2;

	public My_pop(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.pop_select_pic, null);
		// A tap beside the buttons closes the popup.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disAppearPop();
			}
		});
		pop_list = (LinearLayout) view.findViewById(R.id.pop_select_pic_list);
		bt1 = (Button) view.findViewById(R.id.pop_select_pic_bt1);
		bt2 = (Button) view.findViewById(R.id.pop_select_pic_bt2);

		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(null);
		// Focusable, so the popup receives key events, back included, instead of the window
		// beneath it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);
	}

	public Button getBt1() {
		return bt1;
	}

	public Button getBt2() {
		return bt2;
	}

	public void appearPop() {
		pop_list.setVisibility(View.VISIBLE);
		// Starts one list height below its resting place and slides up to it.
		pop_list.startAnimation(slide(1, 0));
	}

	public void disAppearPop() {
		Animation ani = slide(0, 1);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted instead of run inside onAnimationEnd, so hiding the view and dismissing
				// the window happen after the animation callback has returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						pop_list.setVisibility(View.GONE);
						dismiss();
					}
				});
			}
		});
		// Cancels a slide still running, such as appearPop's, so the closing slide starts from
		// now.
		pop_list.clearAnimation();
		pop_list.startAnimation(ani);
	}

	/** Vertical slide, in heights of the button list. */
	private Animation slide(float fromY, float toY) {
		// RELATIVE_TO_SELF with a value of 1 means one full height of pop_list: slide(1, 0) brings
		// the list up into view, and slide(0, 1) takes it back down.
		Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		ani.setDuration(200);
		return ani;
	}
}
