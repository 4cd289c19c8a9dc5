/*
 * A list view whose rows can be dragged left to reveal a delete button behind them, and which
 * reports plain taps to a listener. Touch down records the start point; horizontal moves shift the
 * row's inner item view between zero and minus the slide limit; release settles the row and
 * records APPEAR or DISAPPEAR in Adapter_calllog_list.stateList by adapter position. Gesture
 * fields shared across events are cleared on each release.
 */
package com.belvarex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belvarex.R;
import com.belvarex.ui.calllog.Adapter_calllog_list;
import com.belvarex.ui.sildState;

public class OptionsScrollListView extends ListView {

	private int downPositon;
	
	private int showDeleteX;
	
	private boolean intercept = false;

	private float xDown;
	private float yDown;

	private View mDownView;

	public boolean isIntercept() {
		return intercept;
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	/** 是否开始滑动 */
	private boolean isSild = false;

	private boolean isUpDown = false;
	
	private CheckableListItemView item;
	
	public OptionsScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initShowDeleteX(context);
	}

	public OptionsScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initShowDeleteX(context);
	}

	public OptionsScrollListView(Context context) {
		super(context);
		initShowDeleteX(context);

	}
	
	

	private void initShowDeleteX(Context context){
		Drawable drawable = context.getResources().getDrawable(R.drawable.btn_calllog_delete);
		// Slide limit in pixels: the delete icon's intrinsic width plus 20, so an icon 60 px wide
		// gives 80.
		showDeleteX = drawable.getIntrinsicWidth() + 20;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown = event.getX();
				yDown = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:

				float deltatX = event.getX() - xDown;
				float deltatY = event.getY() - yDown;
				
				// Moves within 5 px of the down point on both axes count as neither swipe nor
				// scroll.
				if(Math.abs(deltatX)<5 && Math.abs(deltatY)<5){
					isUpDown = false;
					break;
				}
				
				if(Math.abs(deltatX)>=Math.abs(deltatY)){
					
					int position = pointToPosition((int) xDown, (int) yDown);
					int firstv = getFirstVisiblePosition();
					// Turns the adapter position into a child index. Position 5 with first visible
					// 2 gives child 3. A negative result falls back to the last visible child.
					downPositon = position-firstv;
					if(downPositon < 0){
						downPositon = getLastVisiblePosition()-getFirstVisiblePosition();
					}
					
					isSild = true;
					mDownView = getChildAt(downPositon);

					// Assumes each row holds a CheckableListItemView with this id; only that inner
					// view is shifted.
					item = (CheckableListItemView)mDownView.findViewById(R.id.call_log_itemview);
					float translationX = item.getTranslationX();
					
					// Shifts only when dragging left from closed or partly open, or right from
					// partly open; a right drag on a closed row falls through to the list.
					if((translationX <= 0 && deltatX < 0) || (translationX < 0 && deltatX > 0)){
						
						// With limit 80: a left drag of 50 sets -50 and one of 120 clamps to -80;
						// a right drag of 30 from -80 gives -50, and any sum at or above zero
						// becomes 0.
						if(Math.abs(deltatX) <= showDeleteX){
							
							if(deltatX>0){
								float mTX = deltatX+translationX;
								item.setTranslationX(mTX>=0?0:mTX);
							}else{
								item.setTranslationX(deltatX);
							}
							
						}else{
							
							if(deltatX>0){
								item.setTranslationX(0);
							}else{
								item.setTranslationX(-showDeleteX);
							}
							
						}
						// Consuming the move keeps ListView from scrolling during a swipe.
						return true;
					}
					

				}else{
					// Once a swipe has begun, mostly vertical moves are consumed too, so the
					// gesture cannot become a scroll.
					if(isSild){
						return true;
					}
					isUpDown = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if(isSild && item != null){

					float deltatXUp = event.getX() - xDown;
					float translationXUp = item.getTranslationX();
					
					int position = pointToPosition((int) xDown, (int) yDown);
					int firstv = getFirstVisiblePosition();
					downPositon = position-firstv;
					if(downPositon < 0){
						downPositon = getLastVisiblePosition()-getFirstVisiblePosition();
					}
					// A left release short of the limit closes the row as DISAPPEAR, a full one
					// stays open as APPEAR; a right release on a still-shifted row reopens it
					// fully as APPEAR.
					if(deltatXUp < 0){
						if(Math.abs(translationXUp) < showDeleteX){
							Adapter_calllog_list.stateList.put(downPositon+getFirstVisiblePosition(), sildState.DISAPPEAR);
							item.setTranslationX(0);
						}else{
							Adapter_calllog_list.stateList.put(downPositon+getFirstVisiblePosition(), sildState.APPEAR);
						}
					}else if(deltatXUp > 0){
						if(translationXUp < 0){
							Adapter_calllog_list.stateList.put(downPositon+getFirstVisiblePosition(), sildState.APPEAR);
							item.setTranslationX(-showDeleteX);
						}else{
							Adapter_calllog_list.stateList.put(downPositon+getFirstVisiblePosition(), sildState.DISAPPEAR);
						}
					}
				}else{
					if(!isUpDown){
						int position = pointToPosition((int) event.getX(),
								(int) event.getY());
						if(listener != null && position != INVALID_POSITION){
							// Uses the same child index mapping as the swipe, so the listener gets
							// a child index, not an adapter position. A tap on no row picks none.
							listener.itemSingleClickUp(position-getFirstVisiblePosition());
						}
					}
				}

				// Clears the gesture state so the next down starts fresh; yDown is simply
				// overwritten by the next down.
				xDown = 0;
				mDownView = null;
				isSild = false;
				item = null;
				isUpDown = false;
				break;
		}

		return super.onTouchEvent(event);
	}

	
	private onItemSingleClickUp listener;
	
	public void setOnItemSingleClickUp(onItemSingleClickUp listener){
		this.listener = listener;
	}
	
	
	public interface onItemSingleClickUp{
		public void itemSingleClickUp(int lostPosition);
	}
	
}
