/*
 * Exercises the personal settings screen for a signed-in user set up by the SignedIn rule, which
 * also records the profile the server receives. The first test edits the name and email and
 * follows the checks made on save, the request and the two local stores it updates. The second
 * drives the head picture through gallery and camera results delivered by Robolectric, including a
 * cancel and an unreadable file, then compares the saved file with what was uploaded. The last two
 * open the screen with no contacts row of one's own and run the unbind confirmation.
 */
package com.belvarex.ui.persettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvarex.R;
import com.belvarex.api.SipManager;
import com.belvarex.api.SipProfile;
import com.belvarex.database.DBManager;
import com.belvarex.ui.mysettings.MySettingsActivity;
import com.belvarex.ui.mysettings.SignedIn;
import com.belvarex.ui.persettings.widgets.My_pop;
import com.belvarex.utils.contacts.SipContacts;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Personal settings: name and email, the head picture, the unbind. */
@RunWith(RobolectricTestRunner.class)
public class Per_settingsTest {
	@Rule
	public final SignedIn user = new SignedIn();

	@Test
	public void editedNameAndEmailAreCheckedSentAndStored() throws Exception {
		Per_settings per = Robolectric.buildActivity(Per_settings.class).setup().get();
		EditText name = (EditText) per.findViewById(R.id.name_tv);
		EditText email = (EditText) per.findViewById(R.id.email_tv);
		assertEquals("13800000001", ((TextView) per.findViewById(R.id.phone_tv)).getText().toString());
		// Both fields start from the stored profile; joined so one assertion checks both.
		assertEquals("张三z@a.cn", name.getText().toString() + email.getText());
		View save = per.findViewById(R.id.layout_titlebar_rightBtn);
		// The save button stays hidden until a field changes.
		assertEquals(View.INVISIBLE, save.getVisibility());
		name.setText("");
		assertEquals(View.VISIBLE, save.getVisibility());
		shadowOf(per).setCurrentFocus(name);
		save.performClick();
		// An empty name is refused before any request is made.
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("李四");
		email.setText("li@");
		save.performClick();
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		// A badly formed email is refused and the field goes back to the stored value.
		assertEquals("z@a.cn", email.getText().toString());
		email.setText("li@b.cn");
		save.performClick();
		// Waits for the submit request to finish before its result is checked.
		SignedIn.settle();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// A successful save hides the button again.
		assertEquals(View.INVISIBLE, save.getVisibility());
		// The JSON the stub last received; the new values must have been sent and also stored in
		// the user table and the own contacts row.
		JSONObject sent = user.profile();
		assertEquals("李四li@b.cn", sent.getString("realName") + sent.getString("email"));
		assertEquals("李四", DBManager.getInstance(per).getUserBean().getRealName());
		assertEquals("li@b.cn", SipProfile.getMyInfoFromContacts(per).getEmail());
	}

	/** Clicks the head and the popup's button; returns the picker's intent. */
	private static Intent pick(Activity per, boolean camera) {
		per.findViewById(R.id.hv_head).performClick();
		// The popup opened by the head click; bt1 starts the camera and bt2 the gallery.
		My_pop pop = (My_pop) shadowOf(per.getApplication()).getLatestPopupWindow();
		(camera ? pop.getBt1() : pop.getBt2()).performClick();
		// The picker started for a result, so its intent can be answered with receiveResult.
		return shadowOf(per).getNextStartedActivityForResult().intent;
	}

	@Test
	public void headPictureFromCameraOrGalleryIsClippedSavedAndUploaded() throws Exception {
		File picture = new File(user.app.getCacheDir(), "p.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A real 400 by 300 JPEG, so decoding the picked file succeeds.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Per_settings per = Robolectric.buildActivity(Per_settings.class).setup().get();
		Intent gallery = pick(per, false);
		// A cancelled pick must leave the screen unchanged.
		shadowOf(per).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		// a file that cannot be read closes the overlay; a later pick shows the clip again
		shadowOf(per).receiveResult(pick(per, false), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/none.jpg"))));
		assertEquals(View.GONE, per.findViewById(R.id.rl_head).getVisibility());
		gallery = pick(per, false);
		shadowOf(per).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, per.findViewById(R.id.rl_head).getVisibility());
		// A readable picture shows the clip view over the head layout.
		assertTrue(per.findViewById(R.id.rv_clip).isShown());

		Intent camera = pick(per, true);
		// The camera intent names where the photo goes; the JPEG is written there before RESULT_OK
		// comes back with no data.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		out = new FileOutputStream(output.getPath());
		out.write(Files.readAllBytes(picture.toPath()));
		out.close();
		shadowOf(per).receiveResult(camera, Activity.RESULT_OK, null);
		// Saving the clipped picture uploads it, and the screen finishes once the upload succeeds.
		per.findViewById(R.id.btn_save).performClick();
		SignedIn.settle();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(per.isFinishing());
		// The local path kept in the own contacts row.
		String head = SipProfile.getMyInfoFromContacts(per).getHeadImage();
		// The saved file and the image at the uploaded URL must have the same bytes.
		assertArrayEquals(Files.readAllBytes(new File(head).toPath()),
				new URL(user.profile().getString("headImage")).openStream().readAllBytes());
	}

	@Test
	public void opensBeforeTheOwnContactsRowIsWritten() {
		// Removes every contacts row, the user's own included.
		user.app.getContentResolver().delete(SipContacts.CONTACTS_URI_BASE, null, null);
		Per_settings per = Robolectric.buildActivity(Per_settings.class).setup().get();
		// With no own row the phone field is empty and the screen still opens.
		assertEquals("", ((TextView) per.findViewById(R.id.phone_tv)).getText().toString());
	}

	@Test
	public void unbindClearsTheUserAndOpensRegistration() throws Exception {
		// Started before the settings screen so the sign-out can be checked on both.
		MySettingsActivity hub = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
		ContentValues filter = new ContentValues();
		filter.put("matches", "^1");
		// A call filter row that unbinding must remove.
		user.app.getContentResolver().insert(SipManager.FILTER_URI, filter);
		Per_settings per = Robolectric.buildActivity(Per_settings.class).setup().get();
		per.findViewById(R.id.unbind).performClick();
		((AlertDialog) per.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignedIn.assertSignedOut(per, hub);
		// No filter rows are left after the unbind.
		assertEquals(0, user.app.getContentResolver().query(SipManager.FILTER_URI, null, null, null, null).getCount());
	}
}
