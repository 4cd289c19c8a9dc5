/*
 * A single static helper that turns a name into a lower-case key with pinyin4j.
 */
package com.belvarex.ui.contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Builds the "firstword" sort key of a contact.
 */
public class PinyinUtils {

	/**
	 * Each Chinese character becomes its first reading in lower-case pinyin without tones ("ü" as
	 * "v"); Latin letters become lower case, like the pinyin, and other characters stay as they
	 * are. For example "张三A" gives "zhangsana".
	 */
	public static String getPingYin(String src) {
		// A new format is built on each call, so the method keeps no shared state.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder out = new StringBuilder();
		// src must not be null. An empty string gives "".
		for (char ch : src.toCharArray()) {
			String[] readings = null;
			try {
				// pinyin4j returns null for a character that isn't Chinese, which sends it to the
				// else branch.
				readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// the format above is a valid combination
			}
			if (readings != null && readings.length > 0) {
				// Only the first of several readings is kept, so a character with more than one
				// reading always gets the same one, whatever the name means.
				out.append(readings[0]);
			} else {
				out.append(Character.toLowerCase(ch));
			}
		}
		return out.toString();
	}
}
