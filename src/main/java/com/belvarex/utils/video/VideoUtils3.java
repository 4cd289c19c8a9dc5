/*
 * Reports no video capture devices: each call returns a new, empty ArrayList and ignores the
 * context.
 */
package com.belvarex.utils.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils3 extends VideoUtilsWrapper {

	@Override
	public List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context aContext) {
		return new ArrayList<VideoCaptureDeviceInfo>();
	}

	
	
	
}
