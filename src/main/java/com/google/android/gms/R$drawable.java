/*
 * Holds fixed int identifiers for drawable images. It has no state and no methods, so reading a
 * field is its only use.
 */
package com.google.android.gms;

/**
 * The class is final and has only static final int fields, so it never needs an instance. Each
 * field is a compile-time constant, so code that reads it has the number built in and must be
 * recompiled if a value here changes.
 */
public final class R$drawable {
	/**
	 * The sign-in entries run as consecutive integers from 2130837628 to 2130837651, one per name,
	 * so no two of them share a value.
	 */
	public static final int common_signin_btn_icon_dark = 2130837628;
	public static final int common_signin_btn_icon_disabled_dark = 2130837629;
	public static final int common_signin_btn_icon_disabled_focus_dark = 2130837630;
	public static final int common_signin_btn_icon_disabled_focus_light = 2130837631;
	public static final int common_signin_btn_icon_disabled_light = 2130837632;
	public static final int common_signin_btn_icon_focus_dark = 2130837633;
	public static final int common_signin_btn_icon_focus_light = 2130837634;
	public static final int common_signin_btn_icon_light = 2130837635;
	public static final int common_signin_btn_icon_normal_dark = 2130837636;
	public static final int common_signin_btn_icon_normal_light = 2130837637;
	public static final int common_signin_btn_icon_pressed_dark = 2130837638;
	public static final int common_signin_btn_icon_pressed_light = 2130837639;
	public static final int common_signin_btn_text_dark = 2130837640;
	public static final int common_signin_btn_text_disabled_dark = 2130837641;
	public static final int common_signin_btn_text_disabled_focus_dark = 2130837642;
	public static final int common_signin_btn_text_disabled_focus_light = 2130837643;
	public static final int common_signin_btn_text_disabled_light = 2130837644;
	public static final int common_signin_btn_text_focus_dark = 2130837645;
	public static final int common_signin_btn_text_focus_light = 2130837646;
	public static final int common_signin_btn_text_light = 2130837647;
	public static final int common_signin_btn_text_normal_dark = 2130837648;
	public static final int common_signin_btn_text_normal_light = 2130837649;
	public static final int common_signin_btn_text_pressed_dark = 2130837650;
	public static final int common_signin_btn_text_pressed_light = 2130837651;
	/**
	 * The four plus-one entries form a separate run, 2130837704 to 2130837707, after a gap that
	 * follows the sign-in block.
	 */
	public static final int ic_plusone_medium_off_client = 2130837704;
	public static final int ic_plusone_small_off_client = 2130837705;
	public static final int ic_plusone_standard_off_client = 2130837706;
	public static final int ic_plusone_tall_off_client = 2130837707;
	/**
	 * This pair, 2130837732 and 2130837733, holds the highest values. Every value in the class is
	 * distinct, so each one maps back to a single name.
	 */
	public static final int powered_by_google_dark = 2130837732;
	public static final int powered_by_google_light = 2130837733;
}
