/*
 * Shows a red-envelope dialog: it fetches an envelope from the server on create, plays a frame
 * animation when the open button is tapped, then asks the server to open it and shows a money,
 * empty, head-image or web result. The fetch response fills billNo, type, content and url, which
 * openRedEnvelope and animationOpenRE then read. A tap posts a message to mHandler 900 ms later;
 * the handler opens the envelope if billNo is set, or fetches again and marks the button
 * unclickable so that fetch's callback opens it. Any failure from either request goes through
 * openErroryIssue, which restores the open button. Both requests share one tag so onDestroy can
 * cancel them together.
 */
package com.belvarex.ui.newcall.redenevlope;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.R;
import com.belvarex.clicklog.ClickLogManager;
import com.belvarex.database.DBManager;
import com.belvarex.imageutils.UILManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.Activity_protocol;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.PostRequest;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.mysettings.MyPurseActivity;
import com.belvarex.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.image.DecodeStreamUtil;
import com.belvarex.utils.image.animation.SceneAnimation;

import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

public class Activity_redEnvelope extends Base_activity implements View.OnClickListener {
	/**
	 * Intent extra key for the call time; when the extra is absent the fetch sends "0".
	 */
	public static final String LABEL_CALLITEM = "calltime";
	private String calltime;
	private String targetId;
	private String targetPhone;

	private Bean_extension bean;
	private PostRequest getRedEnvelopePost;
	private PostRequest openREPost;

	private ImageView openBtn;
	private View closeView;
	private View unopenLay;
	private View openedLay;
	private View headLay;
	private ImageView headView;
	private View moneyLay;
	private TextView moneyText;
	private TextView chouchouText;
	private View emptyLay;
	private ImageView shareBtn;

	private ImageView redEnvelopeAnimation;
	private View endBtnLay;

	/**
	 * billNo, content, url and type are set only by a parsed fetch response. An empty billNo tells
	 * mHandler that nothing has been fetched yet.
	 */
	private String billNo = null;
	private String content = null;
	private String url = null;
	/**
	 * Values the code handles: 2 shows money, 3 shows the empty envelope, 4 opens a web page and 5
	 * shows a head image.
	 */
	private int type;

	// showEndLayAnima
	private boolean isFromDoubi = false;

	// when set, closing or going back starts the main screen
	private boolean isFromHelp = false;

	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_red_envelope);
		prefProviderWrapper = new PreferencesProviderWrapper(
				Activity_redEnvelope.this);
		if (getIntent().hasExtra(LABEL_CALLITEM))
			calltime = getIntent().getStringExtra(LABEL_CALLITEM);
		else
			calltime = "0";

		// Must be read before initwidget, which uses it to choose between the end-button animation
		// and showing the envelope at once.
		isFromDoubi = getIntent().getBooleanExtra("isFromDoubi", false);
		bean = DBManager.getInstance(this).getUserBean();
		// The views must exist before the fetch is queued, because its callback writes into
		// openedLay, moneyText and headView.
		initwidget();
		targetId = getIntent().getStringExtra("targetId");
		targetPhone = getIntent().getStringExtra("targetPhone");
		if (isFromDoubi)
			loadRedEnvelopeDate("call");
		else
			loadRedEnvelopeDate("install");

		// The click log is recorded only when the extra is false or missing.
		isFromHelp = getIntent().getBooleanExtra("isFromHelp", false);
		if (!isFromHelp) {
			// clicklog
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Game_Complete");
		}
	}

	/**
	 * Builds the request parameters in one of two ways. Push type 5 with a stored activityId uses
	 * the activity envelope URL and then resets the push type to 0, so later fetches use the
	 * normal URL. Any other case uses the regular URL with the offset ("call" or "install"), the
	 * call time and the target id and phone, each sent as "" when empty.
	 */
	private void loadRedEnvelopeDate(String redenvelopeOffset) {
		GenerateApiUrl generateUrl = new GenerateApiUrl(this);
		Map params = null;
		int pushType = prefProviderWrapper
				.getPreferenceIntegerValueHaveDefault(IncallReceiver.TYPE_PUSH,
						0);
		String activityId = prefProviderWrapper.getPreferenceStringValue(
				"activityId", null);
		if (pushType == 5 && activityId != null) {
			// reset the push type once the activity envelope is requested
			String activityuUrl = generateUrl.getActivityRedEnvelopeUrl(
					bean.getExtensionId(), activityId);
			params = getParamsFromUrl(activityuUrl);
			prefProviderWrapper.setPreferenceIntegerValue(
					IncallReceiver.TYPE_PUSH, 0);
		} else {
			String redenvelopeUrl = generateUrl.getRedEnvelopeUrl("", "",
					bean.getExtensionId(), TextUtils.isEmpty(targetId) ? ""
							: targetId,
					TextUtils.isEmpty(targetPhone) ? "" : targetPhone,
					redenvelopeOffset, "true", calltime);
			params = getParamsFromUrl(redenvelopeUrl);
		}

		getRedEnvelopePost = new PostRequest(generateUrl.getServerUrl(),
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("TAG", "获得红包response结果：" + response.toString());
							billNo = response.getString("billNo");
							type = response.getInt("type");
							content = response.getString("content");
							url = response.getString("url");

							// Only types 2 and 5 prepare the opened layout here. Type 2 puts
							// content in the money text. Type 5 keeps url as headImageUrl for
							// sharing and loads it into headView. Other types leave the layouts
							// unchanged.
							switch (type) {
							case 2:
								openedLay.setBackground(DecodeStreamUtil.getDrawable(
										R.drawable.redenvelope_opened_envelope_body_money,
										getResources()));
								moneyText.setText(content);
								break;
							case 5:
								openedLay.setBackground(DecodeStreamUtil.getDrawable(
										R.drawable.redenvelope_opened_envelope_body_head,
										getResources()));
								headImageUrl = url;
								UILManager.getInstance(Activity_redEnvelope.this);
								UILManager.loadHeadImage(url, headView);
								break;
							default:
								break;
							}
							// open right away if the button is no longer clickable
							if (!openBtn.isClickable())
								openRedEnvelope();
						} catch (Exception ex) {
							openErroryIssue();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						openErroryIssue();
						Log.e("TAG", "获得红包error结果：" + error.toString());
					}
				});
		// The same tag as openREPost, so the single cancelAll in onDestroy drops both requests.
		getRedEnvelopePost.setTag("Activity_redEnvelope");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				getRedEnvelopePost);
	}

	/**
	 * Restores the button after the tap hid it and cleared its image, so the user can try again.
	 */
	private void openErroryIssue() {
		// remove animetion
		if (ad != null) {
			ad.stop();
		}
		redEnvelopeAnimation.setVisibility(View.GONE);
		openBtn.setVisibility(View.VISIBLE);
		openBtn.setImageResource(R.drawable.redenvelope_btn);
		openBtn.setClickable(true);
		showToast(R.string.open_redenvelope_fail);
	}

	/**
	 * Looks up the views and decodes their images. When isFromDoubi is set, the unopened envelope
	 * and close button appear only after the end-button animation finishes; otherwise they appear
	 * at once.
	 */
	private void initwidget() {

		closeView = findViewById(R.id.redEnvelope_close);
		closeView.setOnClickListener(this);

		unopenLay = findViewById(R.id.redEnvelope_unopenContentLay);
		openBtn = (ImageView) findViewById(R.id.redEnvelope_openBtn);
		openBtn.setOnClickListener(this);

		openedLay = findViewById(R.id.redEnvelope_openedContentLay);

		headLay = findViewById(R.id.redEnvelope_openedHeadLay);
		headView = (ImageView) findViewById(R.id.redEnvelope_openedHead);

		moneyLay = findViewById(R.id.redEnvelope_openedMoneyLay);
		moneyText = (TextView) findViewById(R.id.redEnvelope_openedMoneyText);

		Spanned style = Html
				.fromHtml("<font color='#e0e0e0'>已存入个人--钱包，  </font><u><font color='#f4ab2b'>去提现，去瞅瞅</font></u>");
		chouchouText = (TextView) findViewById(R.id.redEnvelope_openedChouchou);
		chouchouText.setText(style);
		chouchouText.setOnClickListener(this);

		emptyLay = findViewById(R.id.redEnvelope_openedEmptyLay);

		shareBtn = (ImageView) findViewById(R.id.redEnvelope_openedShared);
		shareBtn.setOnClickListener(this);

		endBtnLay = findViewById(R.id.endbtnLay);
		redEnvelopeAnimation = (ImageView) findViewById(R.id.redEnvelope_animation);

		unopenLay.setBackground(DecodeStreamUtil.getDrawable(
				R.drawable.redenvelope_envelope, getResources()));
		openBtn.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.redenvelope_btn, getResources()));
		emptyLay.setBackground(DecodeStreamUtil.getDrawable(
				R.drawable.redenvelope_envelope_empty, getResources()));
		shareBtn.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.redenvelope_opened_share_btn, getResources()));
		headView.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.login_head, getResources()));
		if (isFromDoubi) {
			endBtnLay.setVisibility(View.VISIBLE);
			final Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.anim_translate_up_scale_little);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					endBtnLay.setVisibility(View.GONE);
					unopenLay.setVisibility(View.VISIBLE);
					closeView.setVisibility(View.VISIBLE);
				}
			});
			final View v = findViewById(R.id.endButton);
			// Waits for the first pre-draw, when the view is laid out, to start the animation. The
			// listener removes itself so this runs once, and returning false skips that one frame.
			v.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// anim when draw
							v.clearAnimation();
							v.startAnimation(anim);

							v.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							return false;
						}
					});
		} else {
			unopenLay.setVisibility(View.VISIBLE);
			closeView.setVisibility(View.VISIBLE);
		}

	}

	private void visiableRE() {
		unopenLay.setVisibility(View.GONE);
		openedLay.setVisibility(View.VISIBLE);
		moneyLay.setVisibility(View.VISIBLE);
	}

	private void visiableHead() {
		// Type 5 replaces the link text set in initwidget with the shorter "use it" wording.
		Spanned style = Html
				.fromHtml("<font color='#e0e0e0'>已存入个人--钱包，  </font><u><font color='#f4ab2b'>去使用</font></u>");
		chouchouText.setText(style);
		unopenLay.setVisibility(View.GONE);
		openedLay.setVisibility(View.VISIBLE);
		headLay.setVisibility(View.VISIBLE);
	}

	private void visiableNullRE() {
		unopenLay.setVisibility(View.GONE);
		emptyLay.setVisibility(View.VISIBLE);
	}

	/**
	 * When opened from help, back goes to the main screen with isFirstLogin true instead of simply
	 * popping this screen.
	 */
	@Override
	public void onBackPressed() {
		if (isFromHelp) {
			Intent in = new Intent(this, SipHome.class);
			in.putExtra("isFirstLogin", true);
			startActivity(in);
			finish();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// cancel net
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_redEnvelope");
		mHandler.removeMessages(0);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button is hidden and its image cleared. openErroryIssue restores both if the fetch
		// or open fails.
		case R.id.redEnvelope_openBtn:
			openBtn.setVisibility(View.GONE);
			openBtn.setImageResource(0);

			// clicklog
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Open_Red_Envelop");

			redEnvelopeAnimation.setVisibility(View.VISIBLE);
			// pFrameRess holds nine frames; nine at the 100 passed here make 900, the delay used
			// for the message below.
			new SceneAnimation(redEnvelopeAnimation, pFrameRess, 100);
			mHandler.sendEmptyMessageDelayed(0, 900);
			break;
		case R.id.redEnvelope_openedChouchou:
			Intent in = new Intent(this, MyPurseActivity.class);
			// isFirstLogin is the inverse of isFromDoubi, the same rule the share branch uses.
			in.putExtra("isFirstLogin", !isFromDoubi);
			startActivity(in);

			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Go_To_Profile_RedEnvelop");

			finish();
			break;
		case R.id.redEnvelope_openedShared:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Share_RedEnvelop");

			String extensionId = DBManager.getInstance(this)
					.queryExtensionId();
			Intent goWeibo = new Intent(this, Activity_shares.class);

			// headImageUrl is the default "re_share_icon" unless a type 5 response replaced it
			// with the envelope's image url.
			String url = GenerateApiUrl.getShareUrl(extensionId, content);
			goWeibo.putExtra("headImg", headImageUrl);
			goWeibo.putExtra("shareUrl", url);
			goWeibo.putExtra("shareTitle",
					getString(R.string.red_envelope_comeon));
			goWeibo.putExtra("shareText", "www.share.example");
			goWeibo.putExtra("isFirstLogin", !isFromDoubi);
			startActivity(goWeibo);
			finish();
			break;
		case R.id.redEnvelope_close:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Close_RedEnvelop");

			// The two images are cleared before leaving; when isFromHelp is set, the main screen
			// is started first, as in onBackPressed.
			shareBtn.setImageResource(0);
			headView.setImageResource(0);
			if (isFromHelp) {
				in = new Intent(this, SipHome.class);
				in.putExtra("isFirstLogin", true);
				startActivity(in);
				finish();
			} else
				finish();
			break;

		default:
			break;
		}
	}

	// open RedEnvelope
	private void openRedEnvelope() {

		// Sends billNo and type from the last fetch, so it must only run after a successful fetch;
		// mHandler and the fetch callback are its two callers. A true result plays the result;
		// false, a missing key or a network error restores the button.
		GenerateApiUrl generateUrl = new GenerateApiUrl(this);
		String url = generateUrl.openRedEnvelopeUrl("", "",
				bean.getExtensionId(), billNo, type + "");
		Map params = getParamsFromUrl(url);
		openREPost = new PostRequest(generateUrl.getServerUrl(), params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("TAG", "response结果：" + response.toString());
							boolean result = response.getBoolean("result");
							if (result)
								animationOpenRE();
							else
								openErroryIssue();
						} catch (Exception e) {
							openErroryIssue();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", "error结果：" + error.toString());
						openErroryIssue();
					}
				});
		openREPost.setTag("Activity_redEnvelope");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				openREPost);
	}

	// anim
	private void animationOpenRE() {
		// remove animetion
		if (ad != null) {
			ad.stop();
		}
		// Type 4 hands content as the title and url to Activity_protocol; its return ends this
		// screen through onActivityResult. Types other than 2 through 5 change no layout.
		switch (type) {
		case 2:
			visiableRE();
			break;
		case 3:
			visiableNullRE();
			break;
		case 4:
			Bundle b = new Bundle();
			b.putString("title", content);// title
			b.putString("url", url);
			Intent goWeb = new Intent(this, Activity_protocol.class);
			goWeb.putExtras(b);
			startActivityForResult(goWeb, 0);
			break;
		case 5:
			visiableHead();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning from the type 4 page closes the dialog whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	/**
	 * Default share image name, used unless a type 5 response sets a real url.
	 */
	private String headImageUrl = "re_share_icon";

	/**
	 * Created on the main thread, so it runs there. An empty billNo means no fetch response has
	 * been parsed, so it fetches instead of opening; the unclickable button has that fetch open.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (TextUtils.isEmpty(billNo)) {
				// Marks the button so the fetch callback opens the envelope as soon as data
				// arrives, instead of waiting for another tap.
				openBtn.setClickable(false);
				if (isFromDoubi)
					loadRedEnvelopeDate("call");
				else
					loadRedEnvelopeDate("install");
			} else {
				openRedEnvelope();
			}
		}
	};

	/**
	 * Frames of the opening spin started on tap and hidden again by openErroryIssue.
	 */
	int[] pFrameRess = { R.drawable.rotate_0, R.drawable.rotate_1,
			R.drawable.rotate_2, R.drawable.rotate_3, R.drawable.rotate_4,
			R.drawable.rotate_5, R.drawable.rotate_6, R.drawable.rotate_7,
			R.drawable.rotate_8 };

	private AnimationDrawable ad = null;
}
