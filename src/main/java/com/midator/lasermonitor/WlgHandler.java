/*
 * Forwards every message handled on its looper to the activity's DisposeMsg. It holds the activity
 * only weakly, so a queued message does not keep it alive, and messages that arrive after it is
 * collected are dropped.
 */
package com.midator.lasermonitor;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WlgHandler extends Handler {

    private WeakReference<MainActivity> mActivity;

    public WlgHandler(MainActivity activity)
    {
        mActivity = new WeakReference<MainActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        MainActivity activity = mActivity.get();
        if (activity != null)
            activity.DisposeMsg(msg);
    }
}
