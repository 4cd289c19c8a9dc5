/*
 * Two-value state, APPEAR or DISAPPEAR, with no fields or methods.
 */
package com.belvarex.ui;

/**
 * 侧滑状态
 *
 */
public enum sildState {
	APPEAR,DISAPPEAR
}
