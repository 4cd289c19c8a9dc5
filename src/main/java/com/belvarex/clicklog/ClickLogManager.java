/*
 * Counts UI events and stores timing values in the "Click_Log" SharedPreferences file, and keeps
 * per-category text records in separate SharedPreferences files named in infoList. getInstance
 * must run first, because its constructor sets the static sp and context that every static method
 * reads. The edit methods write these stores, and saveClickLogToFile reads them back as
 * newline-separated Gson JSON, using getPageNameMap to turn each key into a display name.
 * uploadClickLogItems and uploadclickLogFile hand the results to ClickLogUploader, and
 * deleteAllLogs empties the counter file and every infoList file.
 */
package com.belvarex.clicklog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.belvarex.database.DBManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClickLogManager {
	/**
	 * These strings act as SharedPreferences keys and as getPageNameMap keys. Those that also
	 * appear in infoList name the info log files.
	 */
	public static final String ADD_CONTACT = "Add_Contact";
	public static final String BACKGROUD_BIDONG = "Background_bidong";
	public static final String BACKGROUD_CHAOREN = "Background_chaoren";
	public static final String BACKGROUD_DL_CHAOREN = "Background_dl_chaoren";
	public static final String BACKGROUD_DL_QIAOQIAOBAN = "Background_dl_qiaoqiaoban";
	public static final String BACKGROUD_DL_XIAODOUBI = "Background_dl_xiaodoubi";
	public static final String BACKGROUD_QIAOQIAOBAN = "Background_qiaoqiaoban";
	public static final String BACKGROUD_RANDOM = "background_random";
	public static final String BACKGROUD_XIAODOUBI = "background_xiaodoubi";
	public static final String CALL_CONTACT = "Call_Contact";
	public static final String CALL_LOG = "Call_log";
	public static final String CLOSE_REDENVELOP = "Close_RedEnvelop";
	public static final String CODE_GET = "Code_Get";
	public static final String CODE_INPUT = "Code_Input";
	public static final String CONTACT_DETAILS = "Contact_details";
	public static final String CONTACT_LIST = "Contact_list";
	public static final String DIAL_PAD = "Dial_pad";
	public static final String GAME_AUTORUN = "Game_Autorun";
	public static final String GAME_COMPLETE = "Game_Complete";
	public static final String GAME_FAIL = "Game_Fail";
	public static final String GAME_FAIL_HANGUP = "Game_Fail_Hangup";
	public static final String GAME_INFORMATION = "Game_Information";
	public static final String GAME_PRE_PAGE = "Game_pre_page";
	public static final String GAME_START = "Game_Start";
	public static final String GESTURE_KEYBOARD = "Gesture_Keyboard";
	public static final String GESTURE_SETTINGS = "Gesture_Settings";
	public static final String GET_CASH = "Get_Cash";
	public static final String GO_TO_PROFILE_REDENVELOP = "Go_To_Profile_RedEnvelop";
	public static final String GUIDE_PAGE = "Guide_Page";
	public static final String GUIDE_SKIP = "Guide_Skip";
	public static final String INCALL_ANIMATION = "Incall_Animation";
	public static final String INCALL_VIDEO_PLAY = "Incall_Video_Play";
	public static final String KEYBOARD_SKIN = "Keyboard_Skin";
	public static final String LATEST_CONTACT = "Latest_Contact";
	public static final String LAUNCH_DURATION = "Launch_duration";
	public static final String LOCAL_CALL_LOG = "Local_Call";
	public static final String LOCAL_CALL_NUM = "Local_Call_Num";
	public static final String LOCAL_CALL_SUCCESS_TIME = "Local_Call_Success_Time";
	public static final String LOCAL_CALL_WAIT_TIME = "Local_Call_Wait_Time";
	public static final String LOCAL_RECEIVE_LOG = "Local_Receive";
	public static final String LOCAL_RECEIVE_NUM = "Local_Receive_num";
	public static final String LOCAL_RECEIVE_WAIT_TIME = "Local_Receive_Wait_time";
	public static final String NEW_USER = "New_User";
	public static final String OPEN_RED_ENVELOP = "Open_Red_Envelop";
	public static final String PERSONALPROFILE_SETTING = "PersonalProfile_Settings";
	public static final String PERSONAL_PROFILE_CONTACTPAGE = "Personal_Profile_ContactPage";
	public static final String PER_SETTINGS = "Per_settings";
	public static final String PRIVACY_PERSON = "Privacy_Person";
	public static final String RECEIVE_LOCAL_CALL_SUCCESS_TIME = "Receive_Local_Call_Success_Time";
	public static final String RECEIVE_WEB_CALL_SUCCESS_TIME = "Receive_Web_Call_Success_Time";
	public static final String RECEIVE_WEB_TO_LOCAL_TIME = "Receive_Web_To_Local_Time";
	public static final String REG_BUTTON = "Reg_Button";
	public static final String REG_PAD = "Reg_pad";
	public static final String SEARCHACTION_CONTACT = "SearchAction_Contact";
	public static final String SEARCHBAR_CONTACT = "SearchBar_Contact";
	public static final String SETTINGS = "Settings";
	public static final String SHAKE = "Shake";
	public static final String SHARE = "Share";
	public static final String SHARE_FRIENDSCENTER = "Share_FriendsCenter";
	public static final String SHARE_QQ = "Share_QQ";
	public static final String SHARE_REDENVELOP = "Share_RedEnvelop";
	public static final String SHARE_SUCCESS = "Share_Success";
	public static final String SHARE_WECHAT_FRIENDS = "Share_WeChat_Friends";
	public static final String SHARE_WEIBO = "Share_Weibo";
	public static final String SYS_SETTINGS = "Sys_Settings";
	public static final String UNBIND_ACCOUNT = "Unbind_Account";
	public static final String UPDATE_CONTACTS_HEAD = "Update_Contacts_Head";
	public static final String WEB_AND_LOCAL_WAIT_TIME = "Web_And_Local_Wait_Time";
	public static final String WEB_CALL_LOG = "Web_Call";
	public static final String WEB_CALL_NUM = "Web_Call_Num";
	public static final String WEB_CALL_SUCCESS_TIME = "Web_Call_Success_Time";
	public static final String WEB_CALL_WAIT_TIME = "Web_Call_Wait_Time";
	public static final String WEB_RECEIVE_LOG = "Web_Receive";
	public static final String WEB_RECEIVE_NUM = "Web_Receive_Num";
	public static final String WEB_RECEIVE_WAIT_TIME = "Web_Receive_Wait_time";
	public static final String WEB_TO_LOCAL_TIME = "Web_To_Local_Time";

	/**
	 * Single instance created lazily by getInstance.
	 */
	private static ClickLogManager clickLogManager = null;
	/**
	 * Shared by every static method. It stays null until getInstance has run, so calling one of
	 * them earlier throws NullPointerException.
	 */
	private static SharedPreferences sp;

	/**
	 * Context kept from the first construction. It is used to open the info log files, the cache
	 * directory and the helper lookups.
	 */
	private static Context context = null;

	/**
	 * File name for the counters, kept apart from the per-category info files.
	 */
	private final String LOGNAME = "Click_Log";

	private ClickLogManager(Context context) {
		// Only the first context is stored. Because getInstance constructs the instance once, one
		// context serves the whole class.
		if(this.context == null){
			this.context = context;
		}
		sp = context.getSharedPreferences(LOGNAME, Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that concurrent first calls create a single instance. Later calls ignore
	 * their context argument.
	 */
	public static synchronized ClickLogManager getInstance(Context context) {
		if (clickLogManager == null) {
			clickLogManager = new ClickLogManager(context);
		}
		return clickLogManager;
	}

	/*
	 * 更新Click_Log.xml中的参数信息
	 */
	public static void editClickLog(String keyName) {
		// A missing key starts at 0, so the first call stores 1 and each later call adds exactly
		// one.
		int num = sp.getInt(keyName, 0);
		SharedPreferences.Editor editor = sp.edit();
		num++;
		editor.putInt(keyName, num);
		Log.i("ClickLogTrace", keyName + ":" + num);

		// commit writes synchronously before the method returns.
		editor.commit(); // 提交本次修改
	}
	
	/*
	 * 更新Click_Log.xml中的参数信息
	 */
	public static void editLaunchDurationClickLog(String keyName,int duration) {
		// Overwrites rather than accumulates: calling with 30 and then 45 leaves 45.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(keyName, duration);
		Log.i("ClickLogTrace", keyName + ":" + duration);

		editor.commit(); // 提交本次修改
	}
	
	//每次插入序列在一个xml中
	public static void editInfoLog(String info,String infoName){
		Log.i("ClickLogTrace", infoName + ":" + info);
		// infoName becomes the file name, so each category gets its own file. Only names listed in
		// infoList are read by saveClickLogToFile or cleared by deleteAllLogs.
		SharedPreferences local_sp = context.getSharedPreferences(infoName, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = local_sp.edit();
		
		// The key is "info_" plus the current milliseconds, so two calls in the same millisecond
		// for the same file leave only the second value.
		editor.putString("info_"+System.currentTimeMillis(), info);
		editor.commit(); // 提交本次修改
		
	}

	/*
	 * 更新Click_Log.xml中的operate_time的值
	 */
	public static void editClickLogOperateTime() {
		SharedPreferences.Editor editor = sp.edit();
		// Stores TimeUtil's value in the same file as the counters. getClickLogMap removes it
		// again so only counters remain.
		editor.putString(OPERATE_TIME, TimeUtil.getTimeOfYMD());
		editor.commit(); // 提交本次修改
	}

	public static String getOperateTime() {
		// Returns null until editClickLogOperateTime has run.
		return sp.getString(OPERATE_TIME, null);
	}

	public static Map<String, Integer> getClickLogMap() {
		@SuppressWarnings("unchecked")
		Map<String, Integer> map = (Map<String, Integer>) sp.getAll();
		// Removing operate_time leaves only the Integer values written by editClickLog and
		// editLaunchDurationClickLog.
		map.remove(OPERATE_TIME);
		return map;
	}
	
	private static Map<String, String> getInfoLogMap(String logName) {
		// Returns every timestamp-keyed string that editInfoLog saved under logName, or an empty
		// map if none was saved.
		SharedPreferences local_sp = context.getSharedPreferences(logName, Context.MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)local_sp.getAll();
		return map;
	}

	/*
	 * 删除Click_Log.xml中键值为key所对应的项
	 */
	public static void deleteClickLogOfKey(String key) {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit(); // 提交本次修改
	}

	/*
	 * 删除Click_Log.xml中的全部内容
	 */
	public static void deleteAllLogs() {
		// Clears the counters and operate_time first, then each infoList file. Info files under
		// any other name are left untouched.
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit(); // 提交本次修改
		for(int i  = 0;i<infoList.length;i++){
			// This local sp shadows the static field, so the counter file reference is not
			// replaced.
			SharedPreferences sp = context.getSharedPreferences(infoList[i], Context.MODE_PRIVATE);
			editor = sp.edit();
			editor.clear();
			editor.commit(); // 提交本次修改
		}
	}

	/*
	 * 上传Click_Log.xml中收集日志
	 */
	public static void uploadClickLogItems() {
		// getInstance is called only for its effect, and its return value is unused.
		ClickLogUploader.getInstance(context);
		// Sends the counter map together with the key-to-name map and the stored operate time.
		ClickLogUploader.asyncUploadClickLogItems(getClickLogMap(),
				getPageNameMap(), getOperateTime());
	}

	public static void uploadclickLogFile(){
		ClickLogUploader.getInstance(context);
		// Builds a log file from the counters and the info logs, then passes that File to the
		// uploader's other overload.
		ClickLogUploader.asyncUploadClickLogItems(saveClickLogToFile(getClickLogMap()));
	}
	
	/*
	 * 转成固定格式Json串
	 */
	public static String getJsonOfClickLogBean(ClickLogBean clickLogBean) {
		// Each call creates a new Gson and serializes the bean into one JSON object string.
		Gson gson = new Gson();
		return gson.toJson(clickLogBean);
	}

	/*
	 * 获取其键值对应的页面名称的键值对
	 */
	public static Map<String, String> getPageNameMap() {
		// A new HashMap is built on every call. A key missing here gives a null actionName in
		// saveClickLogToFile.
		Map<String, String> map = new HashMap<String, String>();
		map.put(GUIDE_PAGE, "引导页");
		map.put(GUIDE_SKIP, "引导跳过");
		map.put(CODE_GET, "获取验证码");
		map.put(CODE_INPUT, "填充验证码");
		map.put(REG_BUTTON, "注册");
		map.put(CONTACT_LIST, "通讯录");
		map.put(ADD_CONTACT, "添加联系人");
		map.put(CALL_LOG, "通话记录");
		map.put(SETTINGS, "设置");
		map.put(PER_SETTINGS, "个人设置");
		map.put(KEYBOARD_SKIN, "键盘皮肤");
		map.put(GESTURE_SETTINGS, "手势拨号");
		map.put(SYS_SETTINGS, "系统设置");
		map.put(INCALL_ANIMATION, "接听动画");
		map.put(GESTURE_KEYBOARD, "手势拨号键盘");
		map.put(SHARE, "分享");
		map.put(CONTACT_DETAILS, "通讯录详情");
		map.put(CALL_CONTACT, "拨打");
		map.put(LATEST_CONTACT, "最近联系人");

		map.put(SHARE_WECHAT_FRIENDS, "微信好友");
		map.put(SHARE_QQ, "QQ好友");
		map.put(SHARE_WEIBO, "新浪微博");
		map.put(SHARE_FRIENDSCENTER, "朋友圈");
		map.put(DIAL_PAD, "拨号页面");
		map.put(REG_PAD, "注册页面");

		map.put(LAUNCH_DURATION, "使用时长");
		map.put(GAME_START, "秒游开始");
		map.put(GAME_PRE_PAGE, "秒游开启界面");
		map.put(GAME_COMPLETE, "游戏成功");
		map.put(GAME_FAIL, "游戏失败");
		map.put(GAME_FAIL_HANGUP, "游戏失败_挂断");
		map.put(SHAKE, "摇一摇");
		map.put(LOCAL_CALL_NUM, "外拨本地电话的次数");
		map.put(WEB_CALL_NUM, "外拨网络电话的次数");
		map.put(WEB_RECEIVE_NUM, "接通网络电话的次数");
		map.put(LOCAL_RECEIVE_NUM, "接通本地电话的次数");

		map.put(BACKGROUD_BIDONG, "来电动画_使用_壁咚");
		map.put(BACKGROUD_CHAOREN, "来电动画_使用_超人");
		map.put(BACKGROUD_QIAOQIAOBAN, "来电动画_使用_跷跷板");
		map.put(BACKGROUD_RANDOM, "来电动画_使用_随机");
		map.put(BACKGROUD_XIAODOUBI, "来电动画_使用_小逗比");

		map.put(BACKGROUD_DL_CHAOREN, "来电动画_下载_超人");
		map.put(BACKGROUD_DL_QIAOQIAOBAN, "来电动画_下载_跷跷板");
		map.put(BACKGROUD_DL_XIAODOUBI, "来电动画_下载_小逗比");

		// 账户相关
		map.put(NEW_USER, "新增用户");
		map.put(GET_CASH, "提现");
		map.put(UNBIND_ACCOUNT, "解除绑定");
		map.put(PRIVACY_PERSON, "私密");
		// 通讯录相关
		
		map.put(UPDATE_CONTACTS_HEAD, "刷新联系人头像");
		map.put(PERSONAL_PROFILE_CONTACTPAGE, "个人资料_通讯录入口");
		map.put(OPEN_RED_ENVELOP, "红包页_拆红包");
		map.put(GO_TO_PROFILE_REDENVELOP, "红包页_去瞅瞅");
		map.put(SHARE_REDENVELOP, "红包页_分享");
		map.put(CLOSE_REDENVELOP, "红包页_关闭");
		
		map.put(PERSONALPROFILE_SETTING, "个人资料_设置");
		map.put(SEARCHBAR_CONTACT, "通讯录_搜索栏");
		map.put(SEARCHACTION_CONTACT, "通讯录_执行搜索");
		map.put(SHARE_SUCCESS, "分享成功");

		// 拨号接通、等待时长
		map.put(LOCAL_CALL_LOG, "外拨本地电话");
		map.put(WEB_CALL_LOG, "外拨网络电话");
		map.put(WEB_RECEIVE_LOG, "接通网络电话");
		map.put(LOCAL_RECEIVE_LOG, "接通本地电话");
		map.put(LOCAL_CALL_WAIT_TIME, "外拨本地电话_等待时长");
		map.put(WEB_CALL_WAIT_TIME, "外拨网络电话_等待时长");
		map.put(WEB_AND_LOCAL_WAIT_TIME, "外拨网络转本地_等待时长");
		map.put(LOCAL_RECEIVE_WAIT_TIME, "本地来电_等待时长");
		map.put(WEB_RECEIVE_WAIT_TIME, "网络来电_等待时长");
		// 拨号通话时长
		map.put(WEB_CALL_SUCCESS_TIME, "外拨网络电话_通话时长");
		map.put(LOCAL_CALL_SUCCESS_TIME, "外拨本地电话_通话时长");
		map.put(RECEIVE_WEB_CALL_SUCCESS_TIME, "网络来电_通话时长");
		map.put(RECEIVE_LOCAL_CALL_SUCCESS_TIME, "本地来电_通话时长");
		// 拨号转接时间
		map.put(WEB_TO_LOCAL_TIME, "外拨网络电话转本地_通话时长");
		map.put(RECEIVE_WEB_TO_LOCAL_TIME, "网络来电转本地_通话时长");

		map.put(GAME_AUTORUN, "游戏自动开启");
		map.put(GAME_INFORMATION, "秒游开启相关信息");
		
		map.put(INCALL_VIDEO_PLAY, "来电-来电动画展示");
		
		return map;
	}

	/**
	 * Stored alongside the counters but kept out of getClickLogMap and out of the file's counter
	 * lines.
	 */
	private static final String OPERATE_TIME = "operate_time";

	// 每类信息日志各自存放在一个xml中
	private static String[] infoList = { "Local_Call", "Web_Call",
			"Web_Receive", "Local_Receive", "Local_Call_Wait_Time",
			"Web_Call_Wait_Time", "Web_And_Local_Wait_Time",
			"Local_Receive_Wait_time", "Web_Receive_Wait_time",
			"Web_Call_Success_Time", "Local_Call_Success_Time",
			"Receive_Web_Call_Success_Time", "Receive_Local_Call_Success_Time",
			"Web_To_Local_Time", "Receive_Web_To_Local_Time", "Game_Information" };

	public static File saveClickLogToFile(Map<String, Integer> clickLogsMap) {
		// Including the current milliseconds in the name makes each call write a new file,
		// Click_Log_<millis>.log, under cacheDir/log.
		String fileName = context.getCacheDir()+"/log/" + "Click_Log_" + System.currentTimeMillis() + ".log";
		File file = new File(fileName);
		String clickLogBeanItemsJson = "";
		Map<String, String> pageNameMap = getPageNameMap();
		String operateTime = getOperateTime();
		Iterator<String> entryIterator = clickLogsMap.keySet().iterator();
		while (entryIterator.hasNext()) {
			String action = entryIterator.next();
			// The four call-count counters are left out of the file. They stay in sp and are still
			// sent by uploadClickLogItems.
			if(action.equals(ClickLogManager.LOCAL_CALL_NUM) ||action.equals(ClickLogManager.WEB_CALL_NUM)||action.equals(ClickLogManager.WEB_RECEIVE_NUM)||action.equals(ClickLogManager.LOCAL_RECEIVE_NUM)){
				continue;
			}
			// Converts the stored counter to text, for example 3 becomes "3", for the bean's count
			// field.
			String count = Integer.toString((int) clickLogsMap.get(action));
			String clientVersion = ParamsUtil.getVersion(context);
			String actionName = pageNameMap.get(action);
			String ClickTime = operateTime;
			String[] imeiimsi = ParamsUtil.getIMEIAndInfo(context);
			// Elements 3, 4 and 0 of the returned array are labelled ip, mac and imei here.
			// Elements 0 and 1 are also passed as the bean's last two arguments.
			String info = "ip:\""+imeiimsi[3]+"\";mac:\""+imeiimsi[4]+"\";imei:\""+imeiimsi[0]+"\"";
			ClickLogBean clb = new ClickLogBean(action,
					ParamsUtil.getChannelFolder(context), "39576270",
					clientVersion, "", count,
					ClickTime, DBManager.getInstance(context).queryExtensionId(), info, actionName, "File", imeiimsi[0], imeiimsi[1]);
			String tempJson = getJsonOfClickLogBean(clb);
			// Each bean becomes one JSON line, so the file holds one object per line.
			clickLogBeanItemsJson += tempJson + "\n";
		}
		
		// Second pass: every stored entry of every infoList file becomes one line, with count "1",
		// the file name as action and the stored string as info.
		for(int i =0;i<infoList.length;i++){
			String action = infoList[i];
			Map<String, String> map = getInfoLogMap(action);
			Iterator<String> entry = map.keySet().iterator();
			while (entry.hasNext()) {
				String tempAction = entry.next();
				String count = "1";
				String clientVersion = ParamsUtil.getVersion(context);
				// The display name is looked up by file name, not by the timestamp key, so all
				// entries from one file share it.
				String actionName = pageNameMap.get(action);
				String ClickTime = operateTime;
				String[] imeiImsi = ParamsUtil.getIMEIAndInfo(context);
				String info = map.get(tempAction);
				ClickLogBean clb = new ClickLogBean(action,
						ParamsUtil.getChannelFolder(context), "39576270",
						clientVersion, "", count,
						ClickTime, DBManager.getInstance(context).queryExtensionId(), info, actionName, "File", imeiImsi[0], imeiImsi[1]);
				
				String tempJson = getJsonOfClickLogBean(clb);
				clickLogBeanItemsJson += tempJson + "\n";
			}
			
			
		}
		
		try{
			// The log directory is created just before writing, because the file path built above
			// points inside it. mkdir creates only this last directory level.
			File cacheFile = new File(context.getCacheDir()+"/log/");
			if(!cacheFile.exists()){
				cacheFile.mkdir();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Writes counter lines followed by info lines. If both stores are empty, an empty string
		// is passed. The File built at the top is returned for upload.
		FileUtil.writeStringtoFile(file, clickLogBeanItemsJson);
		return file;
	}
}
