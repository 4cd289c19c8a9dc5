/*
 * Inflates a twelve-key dial pad of image buttons and turns each key click into a call to one
 * registered listener with that key's Android key code and DTMF tone. A static map ties button ids
 * to the tone and key code pair, and a second map ties the same ids to name parts used to build
 * skin drawable names. Two theming methods restyle every key from the skin preference, one through
 * a Theme object and one from the app's own resources. Click listeners are attached in
 * onFinishInflate.
 */
package com.belvarex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TableRow;

import com.belvarex.R;
import com.belvarex.utils.Log;
import com.belvarex.utils.PreferencesWrapper;
import com.belvarex.utils.Theme;

import java.util.HashMap;
import java.util.Map;

/**
 * DialPad
 *
 */
public class Dialpad extends FrameLayout implements View.OnClickListener {
    private static final String THIS_FILE = "Dialpad";

    /**
     * Button id to {DTMF tone, key code}.
     */
    @SuppressLint("UseSparseArrays") 
    private static final Map<Integer, int[]> DIGITS_BTNS;
    
    static {
        // Each value is {tone, key code}: dispatchDialKeyEvent reads index 0 as the tone and index
        // 1 as the key code, so keep that order when adding keys.
        DIGITS_BTNS = new HashMap<Integer, int[]>();
        DIGITS_BTNS.put(R.id.button0, new int[]{ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0});
        DIGITS_BTNS.put(R.id.button1, new int[]{ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1});
        DIGITS_BTNS.put(R.id.button2, new int[]{ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2});
        DIGITS_BTNS.put(R.id.button3, new int[]{ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3});
        DIGITS_BTNS.put(R.id.button4, new int[]{ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4});
        DIGITS_BTNS.put(R.id.button5, new int[]{ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5});
        DIGITS_BTNS.put(R.id.button6, new int[]{ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6});
        DIGITS_BTNS.put(R.id.button7, new int[]{ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7});
        DIGITS_BTNS.put(R.id.button8, new int[]{ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8});
        DIGITS_BTNS.put(R.id.button9, new int[]{ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9});
        DIGITS_BTNS.put(R.id.buttonstar, new int[]{ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR});
        DIGITS_BTNS.put(R.id.buttonpound, new int[]{ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND});
    }
    
    /**
     * Needs an entry for every id in DIGITS_BTNS, since both applyTheme methods build drawable
     * names from it; a missing id would put the text null into the name.
     */
    private static final SparseArray<String> DIGITS_NAMES;
    static {
        DIGITS_NAMES = new SparseArray<String>();
        DIGITS_NAMES.put(R.id.button0, "0");
        DIGITS_NAMES.put(R.id.button1, "1");
        DIGITS_NAMES.put(R.id.button2, "2");
        DIGITS_NAMES.put(R.id.button3, "3");
        DIGITS_NAMES.put(R.id.button4, "4");
        DIGITS_NAMES.put(R.id.button5, "5");
        DIGITS_NAMES.put(R.id.button6, "6");
        DIGITS_NAMES.put(R.id.button7, "7");
        DIGITS_NAMES.put(R.id.button8, "8");
        DIGITS_NAMES.put(R.id.button9, "9");
        DIGITS_NAMES.put(R.id.buttonstar, "star");
        DIGITS_NAMES.put(R.id.buttonpound, "pound");
    }
    
    /**
     * Receives the key code first and the DTMF tone second, the reverse of the order stored in
     * DIGITS_BTNS.
     */
    public interface OnDialKeyListener {
		public void onTrigger(int keyCode, int dtmf);
	}
    
    
    /**
     * Both constructors store the context and a preferences wrapper for the theming methods, then
     * inflate the layout into this view.
     */
    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        prefs = new PreferencesWrapper(context);
        initLayout(context);
    }
    
    public Dialpad(Context context) {
        super(context);
        this.context=context;
        prefs = new PreferencesWrapper(context);
        initLayout(context);
    }
    
    private Resources remoteRes;
	private PreferencesWrapper prefs;
	private Context context;
    
    /**
     * Attaches the inflated layout as children of this FrameLayout and keeps the two table rows
     * for their getters; either is null if the layout lacks that id.
     */
    private void initLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad, this, true);
        setT0((TableRow)findViewById(R.id.mPassWordView_row));
        setRow_dialpad((TableRow) findViewById(R.id.row_dialpad));
        
    }
    
    /**
     * Ids missing from the layout are skipped, so a layout may leave out some keys.
     */
    @Override
    protected void onFinishInflate() {
        
        super.onFinishInflate();
        for(int id : DIGITS_BTNS.keySet()) {
            ImageButton b = (ImageButton) findViewById(id);
            if(b != null) {
                b.setOnClickListener(this);
            }
        }
    }
    
    private OnDialKeyListener onDialKeyListener;
    public void setOnDialKeyListener(OnDialKeyListener listener) {
        this.onDialKeyListener = listener;
    } 
    
    /**
     * Does nothing without a listener or for ids outside the map. Example: a click on button5
     * calls onTrigger(KEYCODE_5, TONE_DTMF_5).
     */
    private void dispatchDialKeyEvent(int viewId) {
 
        if(onDialKeyListener != null && DIGITS_BTNS.containsKey(viewId)) {
            int[] chars = DIGITS_BTNS.get(viewId);
            int keyCode = chars[1];
            int dtmfTone = chars[0];
            onDialKeyListener.onTrigger(keyCode, dtmfTone);
        }
    }

    @Override
    public void onClick(View v) {
        
        dispatchDialKeyEvent(v.getId());
    }
    
    /**
     * Gives each key the themed btn_dial background, sets its image from a skin drawable when the
     * theme has one, and applies the themed margin. With skin suffix _red, the star key looks up
     * dial_num_star_red.
     */
    public void applyTheme(Theme theme) {
        
        for(int id : DIGITS_BTNS.keySet()) {
            ImageButton b = (ImageButton) findViewById(id);
            theme.applyBackgroundStateListDrawable(b, "btn_dial");
            // The preference is read again for each key; if it is null, Java string concatenation
            // appends the text null to the name.
            String skin = prefs.getPreferenceStringValue("default_dialpad_skin");
            String dr_str="dial_num_"+DIGITS_NAMES.get(id)+skin;
            Log.e(THIS_FILE, dr_str);
            Drawable drawable = theme.getDrawableResource(dr_str.toString());
            if(drawable != null ){
            	b.setImageDrawable(drawable);
            }
            theme.applyLayoutMargin(b, "dialpad_btn_margin");
        	
        }
    }
    
    /**
     * Sets each button background from the app's own drawables for the selected skin.
     */
    public void applyTheme() {
    	// Unlike the Theme variant, this looks names up in the app's own resources and sets them
    	// as backgrounds rather than images.
    	remoteRes=context.getResources();
        for(int id : DIGITS_BTNS.keySet()) {
            ImageButton b = (ImageButton) findViewById(id);
            String skin = prefs.getPreferenceStringValue("default_dialpad_skin");
            String dr_str="dial_num_"+DIGITS_NAMES.get(id)+skin;
            // getIdentifier returns 0 when no drawable has this name, so such keys keep their
            // current background.
            int drawable = remoteRes.getIdentifier(dr_str, "drawable", context.getPackageName());
            if(drawable != 0 ){
            	b.setBackgroundResource(drawable);
            }
        }
    }
    
 
    private TableRow t0;
    private TableRow row_dialpad;

	public GestureDetector getOgl() {
		return ogl;
	}

	public void setOgl(GestureDetector ogl) {
		this.ogl = ogl;
	}

	private GestureDetector ogl;
	private float DownX = -1, DownY = -1;

	public TableRow getT0() {
		return t0;
	}

	public void setT0(TableRow t0) {
		this.t0 = t0;
	}

	public TableRow getRow_dialpad() {
		return row_dialpad;
	}

	public void setRow_dialpad(TableRow row_dialpad) {
		this.row_dialpad = row_dialpad;
	}
}
