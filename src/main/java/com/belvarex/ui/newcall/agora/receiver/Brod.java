/*
 * Its static fields are shared by the call screen, the in-call game, the red envelope and
 * ServiceOfMonitor, so they can pass one web call's state without holding references to each
 * other. Nothing here resets them. Each keeps the last value written for as long as the process
 * lives, so whoever starts a call has to overwrite what an earlier call left. The action strings
 * are the only link between the senders and the receivers of these broadcasts.
 */
package com.belvarex.ui.newcall.agora.receiver;

/**
 * Broadcast actions of a web call and what the call screen leaves for the in-call game and the
 * red envelope after it. It holds constants and static fields only; it receives nothing.
 */
public class Brod {

	/** The in-call game's result; extra "gameresult" (boolean, won). */
	public static final String ACTION_REDENVELPOE_GAMERESULT = "com.belvarex.ACTION_REDENVELPOE_GAMERESULT";
	/** Opens the in-call game; extra "phone", the number called. */
	public static final String ACTION_FROM_DOUBI_OUTCALL_OPENGAME = "com.belvarex.ACTION_FROM_DOUBI_OUTCALL_OPENGAME";
	/** Closes the in-call game; extra "endButton" (boolean) when the user hung up. */
	public static final String ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME = "com.belvarex.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME";
	/** The web call was answered. */
	public static final String PHONE_ANSWERED = "com.belvarex.PHONE_ANSWERED";

	/** Extension id and number of the party called. */
	public static String targetId;
	public static String targetPhone;
	/** Set when a web call is handed over to a system (GSM) call. */
	public static boolean isWebToGSM = false;
	/** Talk time of the last web call, in seconds. */
	public static String totLong;
	/** Whether the game was played during the call. */
	public static boolean isPlayedGame = false;
}
