/*
 * Wraps a native voice engine for Android. Every native call is queued as a task on one shared
 * background thread, so calls run one at a time in the order they were made. Engine events come
 * back through onEvent, which turns binary payloads into handler callbacks, keeps session
 * statistics, switches the AudioManager mode and output route, and sends some join reports to the
 * stats server. Before any request is queued, the constructor must have created that thread, and
 * nativeInit is the first task it queues for that instance.
 */
package io.galtalio.voiceengine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.util.InetAddressUtils;

import io.galtalio.voiceengine.AgoraEvent.EvtType;
import io.galtalio.voiceengine.MediaNativeReq.PMediaReqJoinMeida;
import io.galtalio.voiceengine.MediaNativeReq.PMediaReqLeaveChannel;
import io.galtalio.voiceengine.MediaNativeReq.PMediaReqUserData;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResJoinMedia;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResNetworkTestResult;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResStaticData;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResUpdateSessionStats;
import io.galtalio.voiceengine.MediaNativeReq.PMediaResUserOffline;

public final class AgoraAudio {
	/**
	 * Static, so every instance shares one value. HttpUtil reads it to build the stats URL, which
	 * is why each entry point sets it on the caller's thread before queuing its native task.
	 */
	static String sVendor = null;

	private Context mContext;
	private IAudioEventHandler mHandler = null;
	/**
	 * Written by the event callbacks. Read only under this object's lock.
	 */
	private IAudioEventHandler.SessionStats mVoipStats = new IAudioEventHandler.SessionStats();
	/**
	 * A single output object that getVoipStats refills, so callers always get the same instance
	 * back and its fields change on the next refresh.
	 */
	private IAudioEventHandler.SessionStats mVoipStatsForApp = new IAudioEventHandler.SessionStats();
	private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
	/**
	 * Remembers the last non-headset route, so the Default case can restore it. Earpiece is the
	 * starting value.
	 */
	private int mAudioOutputRouting = AudioOutputRouting.Earpiece;
	/**
	 * Changed only by setAudioOutputRouting. While it is true, non-headset routes are stored but
	 * not sent to the engine.
	 */
	private boolean mIsHeadsetPluggedIn = false;

	static {
		// Both libraries load when the class is first initialized, before any native method below
		// can be bound.
		System.loadLibrary("HDACEngine");
		System.loadLibrary("audiojni");
	}

	/**
	 * These values go straight into the audioOutputRouting JSON field. Default (-1) is never sent
	 * as it is; it is turned into the stored route.
	 */
	public static class AudioOutputRouting {
		public static final int Default = -1;
		public static final int Headset = 0;
		public static final int Earpiece = 1;
		public static final int Loudearpiece = 2;
		public static final int Speakerphone = 3;
		public static final int Loudspeaker = 4;
	}

	/**
	 * With monitorHeadsetEvent false, no receiver is created, and joinChannel and leaveChannel
	 * skip registering it.
	 */
	public AgoraAudio(Context context, boolean monitorHeadsetEvent, IAudioEventHandler handler) {
		mHandler = handler;
		mContext = context;
		// Has to come before runInNativeThread, because posting goes through the handler this sets
		// up.
		createNativeThread();
		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				nativeInit(mContext, getDeviceId(), getAppStorageDir());
				Log.e("AGORA_SDK", "Agora voice engine initialized");
			}
		});
		runInNativeThread(req);

		if (monitorHeadsetEvent) {
			mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver(this);
		}
	}
	
	/**
	 * The delay value here is the sum passed in by the quality callback, delay plus jitter. For
	 * example, 40 ms delay plus 10 ms jitter is stored as 50.
	 */
	public synchronized void updateRealtimeStats(int delay, int lost) {
		mVoipStats.rtDelay = delay;
		mVoipStats.rtLost = lost;
	}

	public synchronized void udpateSessionStats(MediaNativeReq.PMediaResUpdateSessionStats stats) {
		mVoipStats.totalDuration = stats.totalDuration;
		// Transmit and receive are summed into one value. For example, 1200 tx plus 3400 rx gives
		// totalBytes 4600.
		mVoipStats.totalBytes = stats.totalTxBytes + stats.totalRxBytes;
		mVoipStats.avgDelay = stats.avgDelay;
		mVoipStats.avgLost = stats.avgLost;
	}

	/**
	 * Copies the six fields while holding the same lock as the two writers, so a reader never sees
	 * a half-updated set.
	 */
	public synchronized IAudioEventHandler.SessionStats getVoipStats() {
		mVoipStatsForApp.rtDelay = mVoipStats.rtDelay;
		mVoipStatsForApp.rtLost = mVoipStats.rtLost;
		mVoipStatsForApp.avgDelay = mVoipStats.avgDelay;
		mVoipStatsForApp.avgLost = mVoipStats.avgLost;
		mVoipStatsForApp.totalDuration = mVoipStats.totalDuration;
		mVoipStatsForApp.totalBytes = mVoipStats.totalBytes;

		return mVoipStatsForApp;
	}

	/**
	 * Returns a fixed /sdcard/<package> path only when the read permission is granted. Otherwise
	 * it returns null, and nativeInit receives a null storageDir.
	 */
	private String getAppStorageDir() {
		// get storage path
		if (mContext != null) {
			final String permission = "android.permission.READ_EXTERNAL_STORAGE";
			int res = mContext.checkCallingOrSelfPermission(permission);
			if (res == PackageManager.PERMISSION_GRANTED) {
				return "/sdcard/" + mContext.getApplicationInfo().packageName;
			} else {
				Log.d("AGORA_SDK", "read external storage is not granted");
			}
		}
		return null;
	}

	public String getDeviceId() {
		// Joins six build properties with slashes and lowercases the whole string, so the same
		// device always yields the same identifier.
		String deviceId = Build.MANUFACTURER + "/" + 
				Build.MODEL + "/" +  Build.PRODUCT + "/" + Build.DEVICE + "/" +
				android.os.Build.VERSION.SDK_INT + "/" + System.getProperty("os.version");
		return deviceId.toLowerCase();
	}

	/**
	 * Queues two requests, user data first and then the join, with sid 0. The single-threaded
	 * handler keeps them in that order, so the join always runs after the credentials are sent.
	 */
	public void joinChannel(final String vendorKey, final String channelName, final String optionalInfo, final int optionalUid) {

		// Registered here and unregistered in leaveChannel. Calling joinChannel twice without a
		// leave registers the same receiver twice.
		if (mHeadsetBroadcastReceiver != null) {
			mContext.registerReceiver(mHeadsetBroadcastReceiver, 
					new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}

		sVendor = vendorKey;		 
		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				MediaNativeReq.PMediaReqUserData userData = new MediaNativeReq.PMediaReqUserData();
				userData.key = vendorKey;
				userData.username = channelName;
				userData.mobileinfo = optionalInfo;
				userData.uid = optionalUid;
				sendRequest(PMediaReqUserData.uri, userData.marshall());
			}
		});
		runInNativeThread(req);
		NativeReq req2 = new NativeReq(new Runnable() {			
			public void run() {
				MediaNativeReq.PMediaReqJoinMeida joinChannel = new MediaNativeReq.PMediaReqJoinMeida();
				joinChannel.sid = 0;
				sendRequest(PMediaReqJoinMeida.uri, joinChannel.marshall());
			}
		});
		runInNativeThread(req2);		
	}

	/**
	 * Updates the vendor key synchronously, then hands the servers string unchanged to the native
	 * side on the engine thread.
	 */
	public void connectAudioServers(final String vendorKey, final String servers) {
		sVendor = vendorKey;		 
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				nativeConnectAudioServers(servers);
			}
		});
		runInNativeThread(req);
	}

	public void leaveChannel() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Swallowing it lets leaveChannel be called at any time.
		if (mHeadsetBroadcastReceiver != null) {
			// Without a joinChannel since the last leaveChannel the receiver is not registered.
			try {
				mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				MediaNativeReq.PMediaReqLeaveChannel leave = new MediaNativeReq.PMediaReqLeaveChannel();
				sendRequest(PMediaReqLeaveChannel.uri, leave.marshall());
			}
		});
		runInNativeThread(req);
		// The key is cleared on the calling thread right away, not when the queued leave request
		// actually runs.
		sVendor = null;
	}

	public void startEchoTest(final String vendorKey) {
		sVendor = vendorKey;		 
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				nativeStartEchoTest(vendorKey);
			}
		});
		runInNativeThread(req);
	}

	public void stopEchoTest() {
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				nativeStopEchoTest();
			}
		});
		runInNativeThread(req);
	}

	public void startNetworkTest(final String vendorKey) {
		sVendor = vendorKey;		 
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				nativeStartNetworkTest(vendorKey);
			}
		});
		runInNativeThread(req);
	}

	public void stopNetworkTest() {
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				nativeStopNetworkTest();
			}
		});
		runInNativeThread(req);
	}
	
	/**
	 * Both branches send a fixed JSON string through setParameters, so mute takes effect
	 * asynchronously on the engine thread.
	 */
	public void mute(boolean on) {
		if (on)
			setParameters("{\"mediaSdk\":{\"mute\":true}}");
		else 
			setParameters("{\"mediaSdk\":{\"mute\":false}}");
	}

	public void enableLogCallback() {
		setProfile("{\"mediaSdk\":{\"logCallback\":true}}", true);
	}
	
	/** Specify the output device.
	 * 
	 * @param route
	 *        -1: Default. Restores the last selected non-headset output device.
	 *         0: Headset
	 *         1: Earpiece (default)
	 *         2: Loudearpiece
	 *         3: Speakerphone
	 *         4: Loudspeaker
	 */
	public void setAudioOutputRouting(int route) {
		// Route values outside -1..4 match no case and are ignored. Example: with a headset routed
		// (0), setSpeaker(true) stores 3 but sends nothing; a later Default call (-1) then sends
		// 3.
		switch (route)
        {
        case AudioOutputRouting.Default:
            mIsHeadsetPluggedIn = false;

            setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}", mAudioOutputRouting));
            break;

        case AudioOutputRouting.Headset:
            mIsHeadsetPluggedIn = true;

            setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}", route));
            break;

        case AudioOutputRouting.Earpiece:
        case AudioOutputRouting.Loudearpiece:
        case AudioOutputRouting.Speakerphone:
        case AudioOutputRouting.Loudspeaker:
            mAudioOutputRouting = route;

            if (!mIsHeadsetPluggedIn)
            {
                setParameters(String.format("{\"audioEngine\":{\"audioOutputRouting\":%d}}", route));
            }

            break;
        }
	}
	
	/** Enable speaker indicator
	 * 
	 * @param interval
	 *        Speaker indicator interval, in ms. -1: turn off speaker indicator.
	 * 
	 * @param smoothFactor
	 *        Smooth factor.
	 */
	public void enableSpeakersReport(int interval, int smoothFactor) {
		// A negative interval is clamped to 0 before formatting. For example, interval -1 with
		// smoothFactor 3 produces enableVolumeReport 0 and volumeSmoothFactor 3.
		setParameters(String.format("{\"audioEngine\":{\"enableVolumeReport\":%d, \"volumeSmoothFactor\":%d}}",
		        interval < 0 ? 0 : interval, smoothFactor));
	}
	
	/** Start playback recap
	 */
	public void startRecapPlay() {
		setParameters("{\"audioEngine\":{\"startRecapPlay\":true}}"); 
	}
	
	/** Enable/Disable recap function
	 * 
	 * @param interval
	 *        Recap timer interval, in ms. -1: disable recap.
	 */
	public void enableRecap(int interval) {
		// Same clamping as the speaker report: -1 is sent as enableRecapFunction 0.
		setParameters(String.format("{\"audioEngine\":{\"enableRecapFunction\":%d}}",
				interval < 0 ? 0 : interval));
	}
	
	/** Start recording a call to a file
	 * 
	 * @param filePath
	 *        A file path to store the call recording.
	 */
	public void startRecording(String filePath) {
		// The path is inserted between quotes with no escaping, so a path containing a quote or
		// backslash changes the JSON that is sent.
		setParameters(String.format("{\"audioEngine\":{\"callRecordingFile\":\"%s\"}}", filePath));
	}
	
	/** Stop recording audio streams.
	 */
	public void stopRecording() {
		setParameters("{\"audioEngine\":{\"stopCallRecording\":true}}"); 
	}
	
	/** Set speakerphone
	 *
	 * @param on
	 *        On or off
	 */
	public void setSpeaker(boolean on) {
		// The AudioManager speakerphone flag changes right away on the caller's thread, while the
		// engine route change below is queued. The engine route is also held back while a headset
		// is routed.
		getAudioManager().setSpeakerphoneOn(on);

		if (on) {
			setAudioOutputRouting(AudioOutputRouting.Speakerphone);
		}
		else {
			setAudioOutputRouting(AudioOutputRouting.Earpiece);
		}
	}
	
	/** Update profile parameters
	 *
	 * @param profile
	 *        in hyphen json format.
	 *
	 * @param merge
	 * 	  For internal use.
	 */
	public void setProfile(final String profile, boolean merge) {

		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				nativeSetProfile(profile, merge);
			}
		});
		runInNativeThread(req);
	}
	
	/** Get profile parameters
	 *
	 * @param cb
	 *        Get parameter callback.
	 */
	public void getProfile(final IGetStringCB cb) {
		
		NativeReq req = new NativeReq(new Runnable() {
			public void run() {
				// The callback runs on the engine thread, not on the caller's thread.
				cb.OnComplete(nativeGetProfile());
			}
		});
		runInNativeThread(req);
	}
	
    /** Set underlying parameters
     *
     * @param parameters
     *        in hyphen json format. For example, {"mediaSdk":{"mute":true}}
     */
	public void setParameters(final String parameters) {

		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				nativeSetParameters(parameters);
			}
		});
		runInNativeThread(req);
	}
	
	/** Get underlying parameters
	 *
	 * @param parameters
	 *        For example, {"mediaSdk":{"mute":""}}
	 *
	 * @param cb
	 *        Get parameter callback.
	 */
	public void getParameters(final String parameters, final IGetStringCB cb) {

		NativeReq req = new NativeReq(new Runnable() {			
			public void run() {
				// As with getProfile, the result is delivered on the engine thread once the queued
				// native query returns.
				cb.OnComplete(nativeGetParameters(parameters));
			}
		});
		runInNativeThread(req);
	}

	public interface IGetStringCB {
		public void OnComplete(String result);
	}

	public interface IGetIntCB {
		public void OnComplete(int result);
	}

	/**
	 * Static, so all instances share one engine thread and one queue.
	 */
	private static HandlerThread mNativeThread = null; 
	private static AtomicReference<Handler> mNativeThreadHandler = new AtomicReference<Handler>();

	private void asyncRun(Runnable r) {
		if (mNativeThread != null) {
		}
	}

	private static void createNativeThread() {
		// Double-checked creation: the handler is published only after the thread has started and
		// has a looper, so any thread that sees a non-null handler can post to it.
		if ( mNativeThreadHandler.get()== null)  {			
			synchronized (mNativeThreadHandler) {
				if ( mNativeThreadHandler.get() == null) {
					mNativeThread = new HandlerThread("media native");
					mNativeThread.start();
					Handler handler = new Handler(mNativeThread.getLooper());					
					mNativeThreadHandler.set(handler);
				}
			}
		}
	}

	private static void runInNativeThread(Runnable r) {
		// Assumes createNativeThread has already run; before that, get() returns null and posting
		// fails. Each task gets a second NativeReq wrapper, which does nothing beyond the extra
		// catch.
		mNativeThreadHandler.get().post(new NativeReq(r));
	}

	private void destroyInstance() {
		NativeReq req = new NativeReq(new Runnable() {				
			public void run() {						
				destroy();
			}
		});
		runInNativeThread(req);
	}

	/**
	 * Runs a task and discards any Throwable it throws, so one failing native call cannot kill the
	 * looper thread and block every task queued after it.
	 */
	private static class NativeReq implements Runnable {
		private Runnable mTask;

		public NativeReq(Runnable r) {
			mTask = r;
		}

		public void run() {
			try {
				if (mTask != null) {
					mTask.run();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Unlike onEvent, this does not check for a null handler first.
	 */
	private void onLogEvent(int level, String message) {
		mHandler.onLogEvent(level, message);
	}

	/**
	 * With no handler, every event is dropped, including the audio mode and routing changes made
	 * here. Ids not listed, such as EVT_JOIN_CREATE_CHANNEL_SUCCESS, are ignored.
	 */
	private void onEvent(int eventId, byte[] evt, String report) {

		if (mHandler == null)
			return;

		switch (eventId) {
		case EvtType.EVT_NATIVE_LOG:
			sendLogEvent(evt);
			break;
		case EvtType.EVT_LOAD_AUDIO_ENGINE_ERROR:
		case EvtType.EVT_START_CALL_ERROR:
			mHandler.onError(eventId);
			break;
		case EvtType.EVT_LOAD_AUDIO_ENGINE_SUCCESS:
			// Communication mode is set only once the engine reports a successful load. The route
			// is then reapplied: the headset if one was flagged, otherwise setSpeaker(false),
			// which selects the earpiece.
			getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
			
			if (mIsHeadsetPluggedIn) {
				setAudioOutputRouting(AudioOutputRouting.Headset);
			}
			else {
				setSpeaker(false);
			}

			mHandler.onLoadAudioEngineSuccess();
			break;
		case EvtType.EVT_JOIN_CREATE_CHANNEL_TIMEOUT:
		case EvtType.EVT_JOIN_CREATE_CHANNEL_FAILED:
			mHandler.onError(eventId);
			break;
		case EvtType.EVT_JOIN_GET_AUDIO_ADDR_SUCCESS:
			sendLogEvent(evt);
			// The report string goes to the stats server only for the events that call sendStats.
			// A null report is skipped.
			sendStats(report);
			break;
		case EvtType.EVT_JOIN_GET_AUDIO_ADDR_TIMEOUT:
		case EvtType.EVT_JOIN_GET_AUDIO_ADDR_FAILED:
		case EvtType.EVT_JOIN_GET_AUDIO_ADDR_ZERO_ADDR:
			mHandler.onError(eventId);
			sendStats(report);
			break;
		case EvtType.EVT_JOIN_CONNECT_MEDIA_SUCCESS:
			break;
		case EvtType.EVT_JOIN_CONNECT_MEDIA_TIMEOUT:
		case EvtType.EVT_JOIN_CONNECT_MEDIA_FAILED:
			mHandler.onError(eventId);
			break;
		case EvtType.EVT_JOIN_LOGIN_MEDIA_SUCCESS:
			PMediaResJoinMedia pmjm = new PMediaResJoinMedia();
			pmjm.unmarshall(evt);
			mHandler.onJoinSuccess(pmjm.sid, pmjm.uid);
			sendStats(report);
			break;
		case EvtType.EVT_JOIN_LOGIN_MEDIA_TIMEOUT_ALL:
			mHandler.onError(eventId);
			sendStats(report);
			break;
		case EvtType.EVT_JOIN_LOGIN_MEDIA_TIMEOUT_ONE:
			mHandler.onError(eventId);
			break;
		case EvtType.EVT_JOIN_LOGIN_MEDIA_FAILED:
			mHandler.onError(eventId);
			sendStats(report);
			break;
		case EvtType.EVT_JOIN_LOGIN_REGET_AUDIO_ADDR:
		case EvtType.EVT_NETWORK_DOWN:
			mHandler.onError(eventId);
			break;
		case EvtType.EVT_LEAVE_CHANNEL:
			// On leave, the audio mode returns to normal and the final stats in the payload are
			// stored before they are handed to onLeaveChannel.
			getAudioManager().setMode(AudioManager.MODE_NORMAL);

			PMediaResUpdateSessionStats sessionStats2 = new PMediaResUpdateSessionStats();
			sessionStats2.unmarshall(evt);
			udpateSessionStats(sessionStats2);

			mHandler.onLeaveChannel(getVoipStats());
			break;
		case EvtType.EVT_USER_OFFLINE:
			PMediaResUserOffline userOfflineData = new PMediaResUserOffline();
			userOfflineData.unmarshall(evt);
			mHandler.onUserOffline(userOfflineData.uid);
			break;
		case EvtType.EVT_NETWORK_BAD:
			
			break;
		case EvtType.EVT_SESSION_STATS_CALLBACK:
			PMediaResUpdateSessionStats sessionStats = new PMediaResUpdateSessionStats();
			sessionStats.unmarshall(evt);
			udpateSessionStats(sessionStats);
			mHandler.onUpdateSessionStats(getVoipStats());
			break;
		case EvtType.EVT_UPLOAD_LOG:
			sendLog(evt);
			break;
		case EvtType.EVT_NETWORK_TEST_CALLBACK:
			PMediaResNetworkTestResult networkTestResult = new PMediaResNetworkTestResult();
			networkTestResult.unmarshall(evt);
			mHandler.onNetworkTestResult(networkTestResult.quality);
			break;
		case EvtType.EVT_QUALITY_SPEAKER_CALLBACK:
			break;
		case EvtType.EVT_QUALITY_LISTEN_CALLBACK:
			PMediaResStaticData staticData = new PMediaResStaticData();
			staticData.unmarshall(evt);	    		
			mHandler.onQuality(staticData.peer_uid, staticData.delay, staticData.jitter, staticData.lost, staticData.lost2);
			// Only the listen-side quality event updates the realtime stats, using delay plus
			// jitter and the first loss figure.
			updateRealtimeStats(staticData.delay + staticData.jitter, staticData.lost);
			break;
		case EvtType.EVT_RECAP_STAT:
		    mHandler.onRecapStat(evt);
		    break;
		case EvtType.EVT_SPEAKERS_REPORT:
			onSpeakersReport(evt);
		    break;
		}
	}

	/**
	 * A null payload produces no callback. An empty or missing speaker list is reported as a null
	 * array together with the mix volume.
	 */
	private void onSpeakersReport(byte[] evt) {
		if(evt != null) {

			MediaNativeReq.PMediaResSpeakersReport report = new MediaNativeReq.PMediaResSpeakersReport();
			report.unmarshall(evt);

			if (report.speakers != null && report.speakers.length > 0)
            {
                IAudioEventHandler.SpeakerInfo[] speakers = new IAudioEventHandler.SpeakerInfo[report.speakers.length];

                for (int i = 0; i < report.speakers.length; i++)
                {
                	speakers[i] = new IAudioEventHandler.SpeakerInfo();

                	speakers[i].uid = report.speakers[i].uid;
                	speakers[i].volume = report.speakers[i].volume;
                }
                mHandler.onSpeakersReport(speakers, report.mixVolume);
            } 	
	        else {
            	mHandler.onSpeakersReport(null, report.mixVolume);
	        }
		}
	}
	
	private void sendLogEvent(byte[] evt) {
		try {
			// ISO-8859-1 maps each byte to exactly one char, and Java platforms are required to
			// support that charset, so the catch below is not expected to run.
			String msg = new String(evt, "ISO-8859-1");
			mHandler.onLogEvent(0, msg);
		} catch (UnsupportedEncodingException e) {

		}
	}

	private void sendStats(String report) {
		if (report != null) {  
			HttpUtil.sendStatsRequest(report);
		}
	}

	private void sendLog(byte[] logFile) {

	}

	private AudioManager getAudioManager() {
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return audioMgr;
	}

	private native void nativeInit(Object context, String deviceID, String storageDir);
	private native void nativeConnectAudioServers(String server);
	private native byte[] sendRequest(int uri, byte[] req);
	private native void destroy();
	private native void nativeStartEchoTest(String vendorKey);
	private native void nativeStopEchoTest();
	private native void nativeStartNetworkTest(String vendorKey);
	private native void nativeStopNetworkTest();
	private native String nativeGetProfile();
	private native void nativeSetProfile(String profile, boolean merge);
	private native void nativeSetParameters(String parameters);
	private native String nativeGetParameters(String parameters);

    public static String getSdkVersion() {
        return "0.8.2";
    }

    /**
     * Returns -1 when ACCESS_NETWORK_STATE is not granted, so Connectivity is never queried
     * without it.
     */
    public int getNetworkType() {
		final String permission = "android.permission.ACCESS_NETWORK_STATE";
		int res = mContext.checkCallingOrSelfPermission(permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			return Connectivity.getNetworkType(mContext);
		}
		return -1;
	}

	/**
	 * Returns the first non-loopback IPv4 address found, or 0 if there is none or the lookup
	 * throws.
	 */
	public int getLocalHost() {
		int port = 0;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (isIPv4) {
							byte[] aAddr = addr.getAddress();
							if (aAddr != null && aAddr.length >= 4) {
								return (aAddr[0] & 0xFF) | ((aAddr[1] &0xFF) << 8) | ((aAddr[2]&0xFF) << 16) | ((aAddr[3]&0xFF) << 24);
							}								
						}
					}
				}
			}
		} catch (Exception ex) { }
		return port;
	}
}
