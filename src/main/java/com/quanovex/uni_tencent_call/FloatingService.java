/*
 * Puts a small overlay label above other apps while a call screen sits in the background, and
 * redraws the elapsed call time every second from the start time in the start intent. onCreate
 * raises isStart and registers the local dismiss receiver. onStartCommand builds the overlay at
 * most once, and only when overlays are allowed. onDestroy undoes each of these steps, so the
 * flag, receiver, timer and overlay last exactly as long as the service.
 */
package com.quanovex.uni_tencent_call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The floating window of a call whose screen is in the background. While it runs isStart is true;
 * where the app may draw overlays it shows the call time, and a tap brings the call screen back.
 * ACTION_DISMISS_FLOATING, sent through LocalBroadcastManager, stops it.
 */
public class FloatingService extends Service {

    public static final String ACTION_DISMISS_FLOATING = "com.quanovex.uni_tencent_call.DISMISS_FLOATING";
    /**
     * Static, so code can read it without binding to the service. It says that an instance exists,
     * not that the overlay is showing, which it is not when overlay permission is missing.
     */
    public static boolean isStart = false;

    private WindowManager windowManager;
    private TextView window;
    private long startTime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms on the main looper. callTime shows 00:00 when startTime is 0,
     * that is, when the window floats before anyone joined.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            window.setText(TRTCMainActivity.callTime(startTime));
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStart = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter(ACTION_DISMISS_FLOATING));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps a second start, such as another float tap, from adding a second
        // overlay. Below API 23 overlay permission is granted at install, so canDrawOverlays is
        // only asked from M on.
        if (window == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            startTime = intent.getLongExtra("startTime", 0);
            // NEW_TASK is needed to start an activity from a Service context; REORDER_TO_FRONT
            // brings the running call screen forward instead of creating a new one.
            Intent screen = new Intent().setClassName(this, intent.getStringExtra("screen"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            window = new TextView(this);
            window.setBackgroundColor(Color.parseColor("#FF2E7D32"));
            window.setTextColor(Color.WHITE);
            window.setPadding(24, 16, 24, 16);
            window.setOnClickListener(v -> {
                startActivity(screen);
                stopSelf();
            });
            // TYPE_APPLICATION_OVERLAY is required from Android O and TYPE_PHONE is used before
            // it; FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(window, params);
            handler.post(tick);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        handler.removeCallbacks(tick);
        // window stays null when no overlay was added, and removing a view that was never added
        // would fail.
        if (window != null) {
            windowManager.removeView(window);
        }
        isStart = false;
        super.onDestroy();
    }
}
