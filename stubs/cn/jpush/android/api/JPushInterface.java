package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stands for the push service's client. There is no push service here: setting the alias and
 * tags always succeeds (code 0) at once, and no push ever arrives.
 */
public class JPushInterface {
	/** Extra of a push message intent: the message's own fields, as JSON text. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}
}
