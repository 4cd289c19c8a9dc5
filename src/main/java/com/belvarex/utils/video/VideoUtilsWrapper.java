/*
 * Abstract source of the device's video capture devices, returned as a list for a given Context.
 */
package com.belvarex.utils.video;

import android.content.Context;

import java.util.List;

public abstract class VideoUtilsWrapper {

	public abstract List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context aContext);
}
