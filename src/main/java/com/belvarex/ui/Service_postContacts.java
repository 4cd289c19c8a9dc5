/*
 * Bound service that owns the contacts upload thread. Clients bind, get the service through
 * ServiceBinder.getService, and call Start to launch a PostLocalContactsThread. stopPostIfCan
 * stops the thread on request, and onDestroy stops it when the service goes away.
 */
package com.belvarex.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Service_postContacts extends Service {

    private PostLocalContactsThread thread;

    /**
     * Each call starts a fresh thread and replaces the reference; a thread from an earlier call is
     * no longer reachable through this field.
     */
    public void Start() {
        thread = new PostLocalContactsThread(this);
        thread.start();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    class ServiceBinder extends Binder {
        public Service_postContacts getService() {
            return Service_postContacts.this;
        }
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            try {
                // The interrupt comes first, so a running transformTableToJson2 can see it at the
                // next contact and return false.
                thread.interrupt();
                thread.stop();
            } catch (Exception e) {
            }
            thread = null;
        }
        super.onDestroy();
    }

    /**
     * 尝试停止上传线程
     */
    public void stopPostIfCan() {
        // If Start was never called, thread.interrupt throws a NullPointerException; the catch
        // absorbs it and thread just stays null.
        try {
            thread.interrupt();
            thread.stop();
        } catch (Exception e) {
        }
        thread = null;
    }
}
