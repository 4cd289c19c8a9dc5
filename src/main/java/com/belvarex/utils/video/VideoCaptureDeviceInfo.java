package com.belvarex.utils.video;

/**
 * 视频采集设备信息（现在的代码不读取任何字段）
 */
public class VideoCaptureDeviceInfo {
}
