/*
 * Empty Serializable supertype that lets the extension beans travel in Intent extras. The fixed
 * serialVersionUID keeps serialized forms compatible as long as it is unchanged.
 */
package com.belvarex.ui.beans;

import java.io.Serializable;

/**
 * Supertype of the extension beans that travel between screens (putExtra) and to the contacts
 * copy (Common.copyLocalContactsToBoubi2).
 */
public abstract class Base_extension implements Serializable {

	private static final long serialVersionUID = 1L;
}
