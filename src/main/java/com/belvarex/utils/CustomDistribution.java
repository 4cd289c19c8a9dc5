/*
 * Names the wizard that new accounts are tagged with; each call builds a fresh WizardInfo whose id
 * is "BASIC".
 */
package com.belvarex.utils;

import com.belvarex.wizards.WizardUtils;

/**
 * This distribution's own account wizard: the one the first login saves its account with.
 */
public class CustomDistribution {

	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return new WizardUtils.WizardInfo("BASIC");
	}
}
