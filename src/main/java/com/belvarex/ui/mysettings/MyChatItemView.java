/*
 * Row view for one of the user's own feedback messages. It shows either the text or a remotely
 * loaded picture, chosen by content type, plus an error icon when sending failed. Child views are
 * found in onFinishInflate, so the row must be inflated from XML before initFeedback is called.
 * Tapping a picture opens PictureReadActivity with the picture's URL.
 */
package com.belvarex.ui.mysettings;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.ui.syssettings.Feedback;
import com.belvarex.ui.syssettings.PictureReadActivity;

public class MyChatItemView extends RelativeLayout {
	private TextView tvMyChat;
	private WebImageView wivMyChat;
	private ImageView ivError;
	public Context _context;
	public MyChatItemView(Context context) {
		super(context);
		this._context = context;
	}

	public MyChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._context = context;
	}

	public MyChatItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this._context = context;
	}
	@Override
	protected void onFinishInflate() {
		// The fields are set only here. A view built in code without inflated children leaves them
		// null, and initFeedback would then fail.
		tvMyChat = (TextView) findViewById(R.id.tv_my_chat);
		wivMyChat = (WebImageView)findViewById(R.id.my_image_layout);
		ivError = (ImageView) findViewById(R.id.iv_error);
	}
	public void initFeedback(final Feedback fb){
		// content type "1" is text, "2" is a picture
		if (fb.getContentType().equals("1")) {
			wivMyChat.setVisibility(View.GONE);
			tvMyChat.setVisibility(View.VISIBLE);
			tvMyChat.setText(fb.getContent());
			// The error icon is only ever made visible here, never hidden, so its state otherwise
			// depends on the layout or on earlier calls.
			if (fb.isFail()) {
				ivError.setVisibility(View.VISIBLE);
			}
		}else if (fb.getContentType().equals("2")) {
			tvMyChat.setVisibility(View.GONE);
			wivMyChat.setVisibility(View.VISIBLE);
			wivMyChat.loadImageUrl(fb.getContent());
			wivMyChat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i("devtrace", "图片！");
					// Opens the viewer with the stored context, passing the message content as the
					// image URL.
					Intent intent = new Intent(_context,PictureReadActivity.class);
					intent.putExtra("URL",fb.getContent());
					_context.startActivity(intent);
				}
			});
			if (fb.isFail()) {
				ivError.setVisibility(View.VISIBLE);
			}
		}
	}
}
