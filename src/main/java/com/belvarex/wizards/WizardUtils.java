/*
 * Holds WizardInfo, a plain mutable record whose only field is the wizard's id string.
 */
package com.belvarex.wizards;

/**
 * Account wizards: an account row names, in its "wizard" column, the wizard that made it.
 */
public class WizardUtils {

	public static class WizardInfo {
		public String id;

		public WizardInfo(String id) {
			this.id = id;
		}
	}
}
