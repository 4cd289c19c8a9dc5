/*
 * Connects a DigitsEditText to a Dialpad. A key plays its DTMF tone and reaches the field as a key
 * event. Every text change is forwarded to the textChanged listener. The tone generator exists
 * only between onResume and onPause. placeCall and showing toasts cast the host to
 * Base_fragmentactivity, so the fragment must live in one.
 */
package com.belvarex.ui.dialpad;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvarex.R;
import com.belvarex.ui.Base_fragmentactivity;
import com.belvarex.ui.gesture.Fragment_gesture_call;
import com.belvarex.utils.Theme;
import com.belvarex.widgets.Dialpad;

/**
 * The dial page: the number field and the dialpad under it. The dialpad's gesture row holds the
 * gesture dialing panel, shown in place of the keys by set9Vis(true).
 */
public class DialerFragment extends Fragment implements Dialpad.OnDialKeyListener {

	/** Told of every change of the number, so the activity can swap its bottom buttons. */
	public interface textChanged {
		public void onTextChanged(DigitsEditText content);
	}

	private DigitsEditText digits;
	private Dialpad dialPad;
	private Fragment_gesture_call gesturePanel;
	/**
	 * May stay null, in which case text changes only update the field.
	 */
	private textChanged onTextChange;
	/**
	 * Null outside onResume to onPause, or when creation failed. Every use checks for null.
	 */
	private ToneGenerator toneGenerator;

	public void setOnTextChange(textChanged listener) {
		this.onTextChange = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialer_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		digits = (DigitsEditText) view.findViewById(R.id.digitsText);
		digits.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (onTextChange != null) {
					// Passes the field itself, so the listener reads its current text.
					onTextChange.onTextChanged(digits);
				}
			}
		});
		dialPad = (Dialpad) view.findViewById(R.id.dialPad);
		dialPad.setOnDialKeyListener(this);
		dialPad.applyTheme(new Theme(getActivity()));
		// A number handed over by a dial intent ("tel") is put in the field.
		if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("tel"))) {
			digits.setText(getArguments().getString("tel"));
			// The cursor goes to the end, so keys pressed next are added after the given number.
			digits.setSelection(digits.length());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// 80 on ToneGenerator's 0 to 100 volume scale, on the DTMF stream.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		} catch (RuntimeException e) {
			// No tone on a device that refuses one; the keys still type.
			toneGenerator = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (toneGenerator != null) {
			// Frees the generator's native resources. Nulling the field makes onTrigger skip the
			// tone until onResume creates a new one.
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/** A dialpad key: its DTMF tone is played and its key typed at the cursor. */
	@Override
	public void onTrigger(int keyCode, int dtmf) {
		if (toneGenerator != null) {
			// A 150 ms tone. startTone returns at once, so typing isn't held up.
			toneGenerator.startTone(dtmf, 150);
		}
		keyPressed(keyCode);
	}

	private void keyPressed(int keyCode) {
		// Only a synthetic down event is sent. The EditText inserts the key's character at the
		// cursor, or for KEYCODE_DEL removes the one before it, as it would for a hardware key.
		digits.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	public void deleteChar() {
		keyPressed(KeyEvent.KEYCODE_DEL);
	}

	public void deleteAll() {
		// Clears the Editable in place, so the TextWatcher still fires and the listener sees the
		// empty field.
		digits.getText().clear();
	}

	/** Calls the typed number over the web; only a number made of digits is called. */
	public void placeCall() {
		String number = digits.getText().toString();
		// Needs at least one digit and nothing else. "", "+123" and "12 34" all get the toast.
		if (!number.matches("[0-9]+")) {
			((Base_fragmentactivity) getActivity()).showToast(getString(R.string.dial_wrong_number));
			return;
		}
		((Base_fragmentactivity) getActivity()).placeCallAgora(number);
	}

	/** Shows the gesture panel in place of the keys, or the keys again. */
	public void set9Vis(boolean visible) {
		// The panel fragment is added only on the first call. commit runs later, on the main
		// thread. Later calls only switch visibility.
		if (visible && gesturePanel == null) {
			gesturePanel = new Fragment_gesture_call();
			getChildFragmentManager().beginTransaction().add(R.id.dialer_gesture_panel, gesturePanel)
					.commit();
		}
		dialPad.getT0().setVisibility(visible ? View.VISIBLE : View.GONE);
		dialPad.getRow_dialpad().setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	public boolean get9Vis() {
		// False before onViewCreated, while dialPad is still null.
		return dialPad != null && dialPad.getT0().getVisibility() == View.VISIBLE;
	}

	/** The gesture panel is the dialer's pop: it is closed when the page is left. */
	public void disAppearPop() {
		if (get9Vis()) {
			set9Vis(false);
		}
	}
}
