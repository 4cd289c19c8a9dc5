/*
 * A serializable holder for an id and a password string, with plain getters and setters.
 */
package com.belvarex.ui.beans;

import java.io.Serializable;

public class Bean_fy implements Serializable{

	private static final long serialVersionUID = 1L;
	private String fyId;
	private String fyPwd;

	public String getFyId() {
		return fyId;
	}

	public void setFyId(String fyId) {
		this.fyId = fyId;
	}
	public String getFyPwd() {
		return fyPwd;
	}
	public void setFyPwd(String fyPwd) {
		this.fyPwd = fyPwd;
	}
}
