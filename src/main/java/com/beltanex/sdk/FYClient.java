/*
 * Singleton entry point that takes a SIP account from app credentials to a registered connection
 * and reports the outcome to listeners. init must run first: it sets the application context and
 * the main-looper handler that every listener callback and the registration task are posted
 * through. connect validates the credentials, moves the shared static state to connecting and
 * starts the service. probeServers picks the server host through ProberListener, and
 * setAccountInfo stores the phone credentials and posts registerAccount, whose core listener turns
 * registration events into onConnected or onConnectionFailed. State moves among idle (10),
 * connecting (11) and connected (12), and a failure is reported only when leaving a non-idle
 * state.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.beltanex.base.AccountStore;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreException;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipCoreListenerBase;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.sdk.util.NetUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FYClient {

	private FYClient() {
	}

	public static final int STATE_IDLE = 10;
	public static final int STATE_CONNECTED = 12;
	protected String clientIp;

	Context context;
	private Handler handler;
	protected int qualityType = -1;
	protected int clientIpIsp = -1;

	/** 当前平台ID */
	private String channelId;

	private String appToken;
	private String appId;
	private String accountId;
	private String accountPwd;
	String phoneId;
	String phonePwd;
	String serverHost;

	/**
	 * Static and shared by all instances: 10 idle, 11 connecting (no named constant), 12
	 * connected; it is written only by markConnecting, the core listener and
	 * notifyConnectionFailed.
	 */
	private static volatile int state = STATE_IDLE;
	private NetworkReceiver netReceiver;
	/**
	 * Set when connect registers netReceiver; disconnect reads it to decide whether to unregister.
	 */
	private volatile boolean receiverRegistered = false;
	/**
	 * Static, so listeners outlive any one connect; callbacks are always posted to handler rather
	 * than called on the thread that raised the event.
	 */
	private static List<FYClientListener> listeners = new ArrayList<FYClientListener>();

	public static FYClient instance() {
		return InstanceHolder.INSTANCE;
	}

	private static final class InstanceHolder {
		static final FYClient INSTANCE = new FYClient();
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountPwd() {
		return accountPwd;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppToken() {
		return appToken;
	}

	public String getChannelId() {
		return channelId;
	}

	static int getState() {
		return state;
	}

	/**
	 * 初始化SDK
	 *
	 * @param context
	 *            Context
	 * @param channelId
	 *            平台ID
	 * @param toggleLog
	 *            输出日志
	 */
	public void init(Context context, String channelId, boolean toggleLog) {
		// The application context is kept rather than the caller's, and later calls such as
		// registerReceiver and the AlertSettings calls use it.
		this.context = context.getApplicationContext();
		this.channelId = channelId;
		Logger.setLogEnabled(this.context, toggleLog);
		FYSipCoreFactoryImpl.setup();
		// setAccountInfo posts through this handler, so init must have run first; until then
		// listener notifications are skipped.
		this.handler = new Handler(context.getMainLooper());
		Logger.info("Acme SDK init, version:" + getVersion() + ", release:true");
	}

	public static String getVersion() {
		return "1.2.5";
	}

	/**
	 * 添加监听器
	 *
	 * @param listener
	 *            FYClientListener
	 */
	public static void addListener(FYClientListener listener) {
		// A null listener is only logged; ArrayList accepts duplicates, so a listener added twice
		// gets each callback twice.
		if (listener != null) {
			listeners.add(listener);
		} else {
			Logger.info("FYClientListener can not be null.");
		}
	}

	/**
	 * 移除监听器
	 *
	 * @param listener
	 *            FYClientListener
	 */
	public static void removeListener(FYClientListener listener) {
		// ArrayList.remove drops only the first matching entry.
		listeners.remove(listener);
	}

	private IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private FYSipCoreListenerBase coreListener = new SipCoreListener();

	private ProberListener proberListener = new ProberListener();

	private final class SipCoreListener extends FYSipCoreListenerBase {
		@Override
		public void registrationState(FYSipCore lc, FYSipProxyConfig proxyConfig, FYSipCore.RegistrationState state,
				String message) {
			String s = "=====>> registrationState:" + state + " ,message:" + message;
			Logger.debug();
			if (state == FYSipCore.RegistrationState.RegistrationOk) {
				// While NetworkReceiver reports itself active and the client is not yet connected,
				// this success is only logged: state is left unchanged and no onConnected is sent.
				if (NetworkReceiver.isActive() && FYClient.state != STATE_CONNECTED) {
					Logger.debug();
				} else if (FYClient.state == STATE_CONNECTED) {
					Logger.debug();
				} else {
					// Only a success reaching this branch notifies; a later RegistrationOk while
					// connected takes the branch above and stays silent.
					FYClient.state = STATE_CONNECTED;
					for (final FYClientListener listener : listeners) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onConnected();
									}
								}
							});
						}
					}
				}
				NetworkReceiver.reset();
			} else if (state == FYSipCore.RegistrationState.RegistrationProgress) {
				// A registration in progress moves state back to connecting without notifying
				// anyone.
				markConnecting();
			} else if (state == FYSipCore.RegistrationState.RegistrationFailed) {
				Logger.log(1, "client", "sip_注册失败 " + message);
				// An "io error" message maps to main code 301101, any other failure text to
				// 300000; both use sub code 300006, and notifyConnectionFailed drops them if state
				// is already idle.
				if ("io error".equals(message)) {
					notifyConnectionFailed(301101, 300006);
				} else {
					notifyConnectionFailed(300000, 300006);
				}
				NetworkReceiver.reset();
			} else if (state == FYSipCore.RegistrationState.RegistrationCleared) {
				// A cleared registration is reported as 301100 only when NetworkReceiver is not
				// active; while it is, the clear is only logged.
				if (NetworkReceiver.isActive()) {
					Logger.debug();
				} else {
					notifyConnectionFailed(301100, 300006);
				}
			}
		}
	}

	private final class ProberListener implements FYSipServerProberListener {
		@Override
		public void proberSuccessful(SipServer sipServer, ArrayList<SipServer> sipServers) {
			// The chosen domain is kept in serverHost, which registerAccount writes into the SIP
			// account.
			serverHost = sipServer.domain;
			ClientOps.applyServer(context, sipServer, sipServers);
		}

		@Override
		public void proberFailed(int errorCode) {
			// The prober's own error code becomes the sub code under main code 300000.
			notifyConnectionFailed(300000, errorCode);
		}
	}

	/**
	 * 向云平台发起注册
	 *
	 * @param appId
	 *            项目ID
	 * @param appToken
	 *            应用密钥
	 * @param accountId
	 *            用户ID
	 * @param accountPwd
	 *            用户密码
	 */
	public synchronized void connect(String appId, String appToken, String accountId, String accountPwd) {
		// A second connect while connecting is ignored; from idle or connected it restarts the
		// whole sequence.
		if (state == 11) {
			Logger.info("Can not call connect when connecting.");
			return;
		}
		// State goes to connecting before checkParams so that a validation failure, which notifies
		// only from a non-idle state, actually reaches listeners.
		markConnecting();

		this.appId = appId;
		this.appToken = appToken;
		this.accountId = accountId;
		this.accountPwd = accountPwd;

		// On invalid input checkParams has already notified and reset state to idle, so no service
		// or receiver is started.
		if (checkParams()) {
			Logger.info("FYClient", "invoke connect().");
			ClientOps.startSipService(context);
			int netType = NetUtil.getNetType(context);
			// The receiver of an earlier connect is replaced, so it is unregistered first.
			if (netReceiver != null) {
				context.unregisterReceiver(netReceiver);
			}
			netReceiver = new NetworkReceiver(netType);
			context.registerReceiver(netReceiver, connectivityFilter);
			receiverRegistered = true;
			ClientOps.uploadLog(context, false, null);
		}
	}

	/**
	 * 断开与云平台的连接
	 */
	public void disconnect() {
		Logger.info("FYClient", "invoke disconnect()");
		// logout is sent only when a connection was in progress or established and context exists;
		// stopSipService and receiver removal run regardless.
		if (state != STATE_IDLE) {
			if (context != null) {
				ClientOps.logout(context, accountId, phoneId);
			}
		}
		stopSipService();
		// Any exception from unregistering is logged here, so disconnect does not throw from this
		// step.
		try {
			if (receiverRegistered) {
				Logger.debug();
				context.unregisterReceiver(netReceiver);
				netReceiver = null;
			}
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * 设置提示铃声，为null时不响铃
	 *
	 * @param ring
	 *            铃声Uri
	 */
	public void setRing(Uri ring) {
		String path;
		// A null Uri is stored as the text no_ring, matching the documented choice of no ring.
		if (ring == null) {
			path = "no_ring";
		} else {
			path = ring.toString();
		}
		Logger.info("FYClient", "invoke setRing(): " + ring);
		AlertSettings.setRing(context, path);
	}

	/**
	 * 获取提示铃声
	 */
	public String getRing() {
		Logger.info("FYClient", "invoke getRing()");
		return AlertSettings.getRing(context);
	}

	/**
	 * 是否震动
	 */
	public boolean isVibratorEnabled() {
		Logger.info("FYClient", "invoke isVibratorEnabled()");
		return AlertSettings.isVibratorEnabled(context);
	}

	/**
	 * 设置是否震动
	 *
	 * @param enabled
	 *            是否震动
	 */
	public void setVibratorEnabled(boolean enabled) {
		Logger.info("FYClient", "invoke setVibratorEnabled(): " + enabled);
		AlertSettings.setVibratorEnabled(context, enabled);
	}

	/**
	 * 上传SDK日志
	 */
	public void uploadLog(FYUploadLogListener listener) {
		Logger.info("FYClient", "invoke uploadLog().");
		ClientOps.uploadLog(context, true, listener);
	}

	/**
	 * 当前登陆是否成功
	 */
	public boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	/**
	 * 获取当前账户的网络状态，未连接时为离线
	 */
	public FYAccountNetState getMyFyAccountNetState() {
		// qualityType is the value last passed to setAccountInfo, -1 before any; it is read only
		// while connected, otherwise Offline is returned.
		if (isConnected()) {
			return FYAccountNetState.fromInt(qualityType);
		}
		return FYAccountNetState.Offline;
	}

	/**
	 * 传入FyAccountId获取在线状态
	 * 
	 * <p>
	 * 网络类型参考FYAccountNetState
	 *
	 * @param fyAccountIds
	 *            用户id数组
	 * @param callback
	 *            回调
	 */
	public void getFyAccountNetState(String[] fyAccountIds, final FYAccountNetStateCallback callback) {
		// Accepts 1 to 10 ids and a non-null callback; a rejected call only writes a log line and
		// the callback is never invoked.
		if (fyAccountIds == null || fyAccountIds.length == 0) {
			Logger.info("fyAccountIds can not be empty.");
		} else if (fyAccountIds.length > 10) {
			Logger.info("fyAccountIds length must be less than 10.");
		} else if (callback == null) {
			Logger.info("callback can not be null.");
		} else {
			ClientOps.queryNetState(context, fyAccountIds, callback);
		}
	}

	/**
	 * Checks fields in a fixed order and reports only the first empty one, as codes 301000
	 * (context) through 301005 (channelId) with sub code 0; e.g. empty appToken and accountId
	 * yield 301002 alone. TextUtils.isEmpty treats null and empty alike.
	 */
	final boolean checkParams() {
		boolean isValid = true;
		if (context == null) {
			isValid = false;
			notifyConnectionFailed(301000, 0);
		} else if (TextUtils.isEmpty(appId)) {
			isValid = false;
			notifyConnectionFailed(301001, 0);
		} else if (TextUtils.isEmpty(appToken)) {
			isValid = false;
			notifyConnectionFailed(301002, 0);
		} else if (TextUtils.isEmpty(accountId)) {
			isValid = false;
			notifyConnectionFailed(301003, 0);
		} else if (TextUtils.isEmpty(accountPwd)) {
			isValid = false;
			notifyConnectionFailed(301004, 0);
		} else if (TextUtils.isEmpty(channelId)) {
			isValid = false;
			notifyConnectionFailed(301005, 0);
		}
		return isValid;
	}

	final void startRegistration() {
		// Only starts the SIP service through ClientOps; the account itself is registered in
		// registerAccount.
		ClientOps.startSipService(context);
	}

	final void notifyConnectionFailed(final int code, final int subCode) {
		// Fires once per non-idle period: the first failure resets state to idle and notifies,
		// later ones while idle are only logged. Example: proberFailed after a checkParams failure
		// finds state 10 and sends nothing.
		if (state == STATE_IDLE) {
			Logger.debug();
		} else {
			state = STATE_IDLE;
			// One FYError instance is shared by every listener's callback.
			final FYError error = new FYError(code, subCode);
			for (final FYClientListener listener : listeners) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onConnectionFailed(error);
							}
						}
					});
				}
			}
		}
	}

	private static void markConnecting() {
		if (state == 11) {
			Logger.debug();
		} else {
			state = 11;
		}
	}

	private void startSipService() {
		Logger.debug();
		// Goes through FYSipManager directly, unlike startRegistration, which uses ClientOps.
		FYSipManager.startService(context);
	}

	private void registerAccount() {
		Logger.debug();
		// The core may not exist yet; when it does, coreListener is removed before being added, so
		// each run attaches it by a single add.
		FYSipCore core = FYSipManager.getCoreIfReady();
		if (core != null) {
			core.removeListener(coreListener);
			core.addListener(coreListener);
		}
		FYCall.instance().init(context);
		try {
			// phonePwd is replaced by its decrypted form, so it must hold the encrypted value from
			// setAccountInfo each time this runs. A null phonePwd throws on getBytes and lands in
			// the general catch as sub code 300002.
			phonePwd = FYNativeHelper.decryptPwd(new String(phonePwd.getBytes(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.error("client", "sip_\u5bc6\u7801\u89e3\u5bc6\u7f16\u7801\u4e0d\u652f\u6301", e);
			notifyConnectionFailed(300000, 300001);
			return;
		} catch (Exception e) {
			Logger.error("client", "sip_\u5bc6\u7801\u89e3\u5bc6\u5f02\u5e38", e);
			notifyConnectionFailed(300000, 300002);
			return;
		}
		// Emptiness is checked after decryption, so an empty decrypted password gives 300004.
		if (TextUtils.isEmpty(phoneId)) {
			notifyConnectionFailed(300000, 300003);
		} else if (TextUtils.isEmpty(phonePwd)) {
			notifyConnectionFailed(300000, 300004);
		} else {
			try {
				AccountStore store = AccountStore.getInstance();
				int defIndex = AccountStore.getDefaultIndex();
				String s = "=====Default Account Index:" + defIndex;
				Logger.debug();
				if (defIndex >= 0) {
					AccountStore.setDefaultIndex(defIndex);
				}
				store.prepareAccounts();
				store.syncAccounts();
				int accountCount = AccountStore.getAccountCount();
				String info = "PhoneId:" + phoneId + ", SipDomain:" + serverHost;
				Logger.log(2, "client", "sip_" + info);
				// With an existing account its default entry is overwritten with the phone
				// credentials and serverHost; otherwise a new account is built from the core. Both
				// paths then apply changes and refresh registration.
				if (accountCount > 0) {
					// update the existing account in place
					String s2 = "=======> " + info;
					Logger.debug();
					AccountStore.setDefaultUsername(phoneId);
					AccountStore.setDefaultPassword(phonePwd);
					AccountStore.setDefaultDomain(serverHost);
					FYSipManager.getCore().refreshRegisters();
				} else {
					AccountStore.AccountBuilder builder = new AccountStore.AccountBuilder(FYSipManager.getCore());
					builder.setUsername(phoneId);
					builder.setPassword(phonePwd);
					builder.setDomain(serverHost);
					builder.saveNewAccount();
				}
				AccountStore.applyAccountChanges();
				// The core may have been missing when registerAccount began, so it is looked up
				// again here and coreListener attached to it.
				core = FYSipManager.getCore();
				core.removeListener(coreListener);
				core.addListener(coreListener);
				core.refreshRegisters();
			} catch (FYSipCoreException e) {
				Logger.error("client", "sip_\u65b0\u8d26\u6237\u4fdd\u5b58\u5931\u8d25", e);
				notifyConnectionFailed(300000, 300007);
			} catch (Exception e) {
				Logger.error("client", "sip_register error", e);
				notifyConnectionFailed(300000, 300005);
			}
		}
	}

	final void stopSipService() {
		try {
			// Needs both the manager instance and its core; otherwise it only logs. With both, it
			// reselects the default account and refreshes registration.
			if (FYSipManager.getInstance() == null) {
				Logger.debug();
			} else {
				FYSipCore lc = FYSipManager.getCore();
				if (lc == null) {
					Logger.debug();
				} else {
					AccountStore.getInstance();
					int defIndex = AccountStore.getDefaultIndex();
					if (defIndex >= 0) {
						AccountStore.setDefaultIndex(defIndex);
					}
					lc.refreshRegisters();
				}
			}
		} catch (Exception e) {
			if (context == null) {
				Logger.error();
			} else {
				Logger.error("client", "sip_stopSipService error", e);
			}
		}
	}

	final void probeServers(String ip, String[] addresses) {
		// clientIp is stored before probing; the probe result reaches ProberListener, which either
		// sets serverHost or reports failure.
		clientIp = ip;
		DomainProber prober = new DomainProber(proberListener, context);
		prober.probe(addresses);
	}

	final void setAccountInfo(final String phoneId, final String phonePwd, final int qualityType,
			final int clientIpIsp) {
		this.phoneId = phoneId;
		this.phonePwd = phonePwd;
		this.qualityType = qualityType;
		this.clientIpIsp = clientIpIsp;
		// Service start and registration run together on the main looper, in that order.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				startSipService();
				registerAccount();
			}
		};
		handler.post(task);
	}

}
