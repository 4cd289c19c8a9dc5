package cn.jpush.android.api;

import java.util.Set;

/**
 * Stands for the push service's callback for setting an alias and tags.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
