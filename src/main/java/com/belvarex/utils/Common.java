/*
 * A static toolbox with no instances. Its only shared state is the ToneGenerator used for call
 * tones; it is guarded by the class lock, and a new tone always stops the previous one first. File
 * helpers create missing folders and report failure by return value or log, except copy and
 * getDiskBitmap, which throw. copyLocalContactsToBoubi2 reads the system contacts and writes the
 * app's tables through their content providers.
 */
package com.belvarex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belvarex.R;
import com.belvarex.ui.beans.Base_extension;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.contacts.PinyinUtils;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Shared helpers: screen size, app folders, files, bitmaps, contacts copy, validators and call
 * tones.
 */
public class Common {

	private static final String THIS_FILE = "Common";

	// Number of head_<n> drawables the app ships
	private static final int HEAD_IMAGE_COUNT = 8;

	/**
	 * A 1, then a digit from 3 to 9, then nine more digits: eleven digits in all. Spaces and a
	 * country prefix do not match.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * A local part of word characters and . % + -, then '@', a domain, and a final label of at
	 * least two letters. A domain with no dot before a last label fails.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	// Tone lengths of the call screen, in ms
	private static final int UNLINE_TONE_MS = 3000;
	private static final int NOBODY_HOLD_TONE_MS = 3000;

	/**
	 * The tone generator playing now, or null. Only the synchronized playTone and stopAllRing
	 * touch it.
	 */
	private static ToneGenerator toneGenerator;

	/** {width, height} of the screen in pixels. */
	public static int[] getDevicePix(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These follow the current orientation, so width and height swap when the screen turns.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** A folder of the app's own storage (external when there is some), created if missing. */
	private static String appFolder(Context context, String name) {
		// getExternalFilesDir returns null when external storage is unavailable, hence the
		// fallback to internal storage.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, name);
		// mkdirs returns false for a folder that already exists; the result is ignored, since that
		// case is expected.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Folder of downloaded files (the new version's apk). */
	public static String getDownfilePath(Context context) {
		return appFolder(context, "download");
	}

	/** Folder of the gesture and head images. */
	public static String getImagePath(Context context) {
		return appFolder(context, "image");
	}

	/** Folder of camera pictures before they are cropped. */
	public static String getCachefilePath(Context context) {
		return appFolder(context, "cache");
	}

	/** The file the contacts are exported to before they are posted. */
	public static File getContactsTempFile(Context context) {
		return new File(context.getCacheDir(), "contacts_temp");
	}

	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void delFiles(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children go first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFiles(child);
			}
		}
		// The result is ignored, so a file that cannot be deleted is left in place without any
		// report.
		file.delete();
	}

	/**
	 * Extracts every entry of the zip under dir. False when the zip cannot be read or an entry
	 * would land outside dir.
	 */
	public static boolean unZipToDirectory(String zip, String dir) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zip);
			File root = new File(dir);
			// The separator is appended so that a sibling folder sharing the prefix, such as dir2
			// beside dir, does not pass the check.
			String rootPath = root.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(root, entry.getName());
				// Canonical paths resolve ".." parts. An entry named ../x resolves outside root
				// and stops the extraction, while the entries written before it stay.
				if (!out.getCanonicalPath().startsWith(rootPath)) {
					return false;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are created because a zip does not have to list a directory
					// entry before the files inside it.
					out.getParentFile().mkdirs();
					// copy closes both streams, so each entry's output file is closed before the
					// next entry starts.
					copy(zipFile.getInputStream(entry), new FileOutputStream(out));
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(THIS_FILE, "unzip failed", e);
			return false;
		} finally {
			// Runs on every path, the early return above included.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Reads 8 KB at a time. read returns -1 only at the end of the stream and may return
			// fewer bytes than the buffer holds, which is why size bounds each write.
			byte[] buffer = new byte[8192];
			int size;
			while ((size = in.read(buffer)) != -1) {
				out.write(buffer, 0, size);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Copies the database bundled in the assets under dbName to the app's database of that name.
	 */
	public static void imporDatabase(Context context, String dbName) {
		// FileOutputStream truncates, so every call replaces the existing database of that name.
		File db = context.getDatabasePath(dbName);
		// The databases folder may not exist before the app's first database, so it is created.
		db.getParentFile().mkdirs();
		try {
			copy(context.getAssets().open(dbName), new FileOutputStream(db));
		} catch (IOException e) {
			Log.e(THIS_FILE, "import of " + dbName + " failed", e);
			// A partial copy is removed so it is not later opened as a broken database.
			db.delete();
		}
	}

	public static Bitmap getDiskBitmap(String path) throws FileNotFoundException {
		// decodeFile alone returns null for a missing file. Checking first turns that case into an
		// exception, so a null result means only a file that could not be decoded.
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		return BitmapFactory.decodeFile(path);
	}

	/** The bitmap scaled to w x h. */
	public static Bitmap zoomImg(Bitmap bm, int w, int h) {
		Matrix matrix = new Matrix();
		// Separate factors, so the aspect ratio is not kept: 400x200 to 100x100 scales by 0.25
		// across and 0.5 down.
		matrix.postScale((float) w / bm.getWidth(), (float) h / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/** Saves the bitmap as JPEG for a .jpg path, as PNG otherwise. */
	public static void saveBitmap2file(Bitmap bm, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// Only the .jpg ending, in any letter case, selects JPEG.
		boolean jpeg = path.toLowerCase().endsWith(".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bm.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(THIS_FILE, "saving " + path + " failed", e);
		}
	}

	/** Name of one of the head_1 … head_8 drawables, picked at random. */
	public static String randomHeadImage(Context context) {
		// nextInt(8) returns 0 to 7, so the suffix runs from 1 to 8.
		return "head_" + (new Random().nextInt(HEAD_IMAGE_COUNT) + 1);
	}

	/** Name of a head_<n> drawable, always the same for one contact id. */
	public static String pseudoRandomHeadImageByContactId(int contactId, Context context) {
		// Java's % keeps the sign of the dividend, hence abs. Id 13 gives 13 % 8 = 5 and head_6;
		// id -13 gives -5, then 5, and also head_6.
		return "head_" + (Math.abs(contactId % HEAD_IMAGE_COUNT) + 1);
	}

	/**
	 * Copies the system contacts into the contacts table (one row per contact, its first number and
	 * e-mail) and the contacts_phone table (one row per number, keyed by its Data row id), numbers
	 * without spaces or dashes. The user, from the account bean, gets a row of their own with
	 * isuser = 1. False when the system contacts cannot be read.
	 */
	public static boolean copyLocalContactsToBoubi2(Context context, Base_extension bean) {
		ContentResolver cr = context.getContentResolver();
		// Maps a contact id to {Data row id, address} of the first e-mail met; later e-mails of
		// the same contact are skipped by the containsKey check.
		Map<String, String[]> emails = new HashMap<String, String[]>();
		Cursor ec = cr.query(Email.CONTENT_URI, new String[] { Email._ID, Email.CONTACT_ID, Email.ADDRESS },
				null, null, null);
		if (ec != null) {
			while (ec.moveToNext()) {
				if (!emails.containsKey(ec.getString(1))) {
					emails.put(ec.getString(1), new String[] { ec.getString(0), ec.getString(2) });
				}
			}
			ec.close();
		}
		// Sorted by contact id so all numbers of one contact come together; lastContactId depends
		// on that order to make one contacts row per contact.
		Cursor pc = cr.query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.CONTACT_ID + " asc");
		if (pc == null) {
			return false;
		}
		ArrayList<ContentValues> contacts = new ArrayList<ContentValues>();
		ArrayList<ContentValues> phones = new ArrayList<ContentValues>();
		// The contact id of the previous row; a row with the same id only adds a number.
		String lastContactId = null;
		try {
			while (pc.moveToNext()) {
				// A stopped upload copies nothing, and the next run copies again.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				String contactId = pc.getString(1);
				// Example: "138 1234-5678" becomes "13812345678". A number that is empty after
				// this is skipped entirely, and its row does not start a contact either.
				String number = pc.isNull(3) ? "" : pc.getString(3).replace(" ", "").replace("-", "");
				if (number.length() == 0) {
					continue;
				}
				ContentValues phone = new ContentValues();
				// Keyed by the system Data row id, so each number keeps the same id from one copy
				// to the next.
				phone.put(Contacts_phone._ID, pc.getLong(0));
				phone.put(Contacts_phone.contacts_id, contactId);
				phone.put(Contacts_phone.phone_number, number);
				phones.add(phone);
				// Only a contact's first non-empty number goes into its contacts row; all of its
				// numbers go into contacts_phone.
				if (contactId.equals(lastContactId)) {
					continue;
				}
				lastContactId = contactId;
				// A contact without a display name is named by its number.
				String name = TextUtils.isEmpty(pc.getString(2)) ? number : pc.getString(2);
				ContentValues contact = new ContentValues();
				contact.put(SipContacts.CONTACTS_ID, contactId);
				contact.put(SipContacts.REAL_NAME, name);
				contact.put(SipContacts.USER_NAME, name);
				contact.put(SipContacts.FIRSTWORD, PinyinUtils.getPingYin(name));
				contact.put(SipContacts.PHONE_NUMBER, number);
				contact.put(SipContacts.EXTENSION_CODE, number);
				// The same contact id gives the same head image on every copy.
				contact.put(SipContacts.HEAD_IMAGE,
						pseudoRandomHeadImageByContactId((int) Long.parseLong(contactId), context));
				String[] email = emails.get(contactId);
				if (email != null) {
					contact.put(SipContacts.EMAIL_ID, email[0]);
					contact.put(SipContacts.EMAIL, email[1]);
				}
				contacts.add(contact);
			}
		} finally {
			pc.close();
		}
		if (bean != null) {
			// The cast requires the account bean to be a Bean_extension; any other subtype throws
			// ClassCastException.
			Bean_extension me = (Bean_extension) bean;
			ContentValues self = new ContentValues();
			self.put(SipContacts.REAL_NAME, me.getRealName());
			self.put(SipContacts.USER_NAME, me.getRealName());
			// The stored first word is used when set; otherwise it is derived from the real name,
			// as for other contacts.
			self.put(SipContacts.FIRSTWORD, TextUtils.isEmpty(me.getFirstWord()) ? PinyinUtils.getPingYin(me.getRealName())
					: me.getFirstWord());
			self.put(SipContacts.PHONE_NUMBER, me.getPhoneNumber());
			self.put(SipContacts.EXTENSION_CODE, me.getExtensionCode());
			self.put(SipContacts.EXTENSION_ID, me.getExtensionId());
			self.put(SipContacts.EMAIL, me.getEmail());
			self.put(SipContacts.HEAD_IMAGE, me.getHeadImage());
			self.put(SipContacts.SEX, me.getSex());
			// isuser 1 marks the user's own row among the copied contacts.
			self.put(SipContacts.ISUSER, 1);
			self.put(SipContacts.ISNEW, me.isNew() ? 1 : 0);
			self.put(SipContacts.FREE_MARK, me.isFreemark() ? 1 : 0);
			contacts.add(self);
		}
		// Both tables are written only after the whole read, contacts first. With no usable
		// numbers the arrays are simply empty.
		cr.bulkInsert(SipContacts.CONTACTS_URI_BASE, contacts.toArray(new ContentValues[contacts.size()]));
		cr.bulkInsert(Contacts_phone.CONTACTS_PHONE_URI_BASE, phones.toArray(new ContentValues[phones.size()]));
		return true;
	}

	/**
	 * {phone id (IMEI, else the Android id), phone info (model and Android version), line-1 number
	 * (null when unknown)}.
	 */
	public static String[] geIMEIAndInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneId = null;
		String line1 = null;
		try {
			// Both calls may throw SecurityException without the phone-state permission, and
			// getDeviceId may return null or an empty string, which the fallback below covers.
			phoneId = tm.getDeviceId();
			line1 = tm.getLine1Number();
		} catch (SecurityException e) {
			// no phone-state permission: the Android id stands for the phone
		}
		if (TextUtils.isEmpty(phoneId)) {
			phoneId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Example: model M1 with release 9 gives "M1,9".
		return new String[] { phoneId, Build.MODEL + "," + Build.VERSION.RELEASE, line1 };
	}

	/** An 11-digit mainland mobile number, such as 13812345678. */
	public static boolean isMobile(String number) {
		return number != null && MOBILE.matcher(number).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** True while a network is connected. */
	public static boolean netWorkEnable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service and having no active network both count as offline.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** Column of the three-column contacts grid that x falls in: 1 left, 2 middle, 3 right. */
	public static int checkPostionView(int x, Context context) {
		int width = getDevicePix(context)[0];
		// Example: on a screen 1080 wide the bounds are 360 and 720, so x 359 falls in column 1,
		// 360 in column 2 and 720 in column 3.
		if (x < width / 3) {
			return 1;
		}
		return x < width * 2 / 3 ? 2 : 3;
	}

	/**
	 * Whole days from the date (yyyy-MM-dd) to today; an unreadable date counts as long ago.
	 */
	public static int getChaTime(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date then = format.parse(date);
			// Today is parsed back from its own formatted text, so it is midnight like then and
			// the time of day does not shift the count. A date after today gives a negative
			// number.
			Date today = format.parse(format.format(new Date()));
			// rounded, so a day of 23 or 25 hours across a clock change still counts as one
			return (int) Math.round((today.getTime() - then.getTime()) / (24 * 3600 * 1000.0));
		} catch (ParseException e) {
			return Integer.MAX_VALUE;
		}
	}

	/** Plays a call tone for durationMs (-1: until stopAllRing); returns its length, 0 if none plays. */
	private static synchronized int playTone(int tone, int durationMs) {
		// Any tone still playing is stopped and released first, so at most one generator exists at
		// a time.
		stopAllRing();
		try {
			// 80 percent of the maximum volume, on the voice-call stream.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME * 8 / 10);
		} catch (RuntimeException e) {
			Log.e(THIS_FILE, "no tone generator", e);
			// The constructor throws when no generator can be created; the caller then gets 0, the
			// same as for a tone with no length.
			return 0;
		}
		toneGenerator.startTone(tone, durationMs);
		// -1 plays until stopped, so it has no length to report.
		return durationMs < 0 ? 0 : durationMs;
	}

	public static synchronized void stopAllRing() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			// release frees the generator's resources, and the field is cleared so a second stop
			// does nothing.
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/** The ringback tone while the callee is being reached; it plays until stopAllRing. */
	public static void playDuDu(Context context) {
		playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
	}

	/** The tone for a callee who is not online; returns its length in ms. */
	public static int playUnline(Context context) {
		return playTone(ToneGenerator.TONE_SUP_CONGESTION, UNLINE_TONE_MS);
	}

	/** The busy tone for a call nobody took; returns its length in ms. */
	public static int playNobodyHold(Context context) {
		return playTone(ToneGenerator.TONE_SUP_BUSY, NOBODY_HOLD_TONE_MS);
	}

	/** The name shown instead of a filtered (harassing) caller's. */
	public static int getSaoRao(Context context) {
		// Returns the string resource id, not the text; callers resolve it themselves.
		return R.string.saorao;
	}

	/**
	 * The query parameters of a url as a mutable map: only the text after the first '?', pairs
	 * without '=' dropped, nothing decoded. Example: "a?x=1&y&z=a=b" gives {x=1, z=a=b}.
	 */
	public static Map<String, String> getParamsFromUrl(String url) {
		Map<String, String> map = new HashMap<String, String>();
		if (url != null && url.indexOf('?') != -1) {
			// A later duplicate key overwrites an earlier one, so "a?x=1&x=2" gives {x=2}.
			for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
				// A fragment after '#' is not stripped and stays in the last value.
				String[] param = pair.split("=", 2);
				if (param.length == 2) {
					map.put(param[0], param[1]);
				}
			}
		}
		return map;
	}
}
