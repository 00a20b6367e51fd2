package ralrarex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ralrarex.android.ads.AdBannerView;
import ralrarex.android.resource.ResourceStreams;
import ralrarex.android.task.TaskQueue;
import ralrarex.app.config.AppConfig;

/**
 * The application: an Activity that shows the game's view (the UiManager) and runs the game on
 * its own thread. The subclass supplies mainLoop (the game thread's body), terminate and
 * getTaskQueue.
 *
 * onCreate hands the Context to the resource classes, builds the view (plus the ad banner when
 * ads are enabled) and then starts the game thread. When mainLoop returns it calls exitLoop,
 * which finishes the activity. isExitRequested turns true when the activity is being destroyed.
 *
 * getState (the GameScreen the main loop polls): 0 running (resumed), 1 created or started,
 * 2 paused, 3 stopped.
 */
public abstract class IApplication extends Activity implements GameScreen {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_CREATED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;

    private static volatile IApplication instance;

    /** The Play public key for billing, from the manifest meta-data "billing.key" if present. */
    public String billingKey;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread gameThread;
    private volatile boolean exitRequested;
    private volatile boolean loopEnded;
    private volatile int state = STATE_CREATED;
    private volatile int orientation = -1;
    private UiManager view;

    protected IApplication() {
        instance = this;
    }

    public static IApplication getInstance() {
        return instance;
    }

    public static Activity getActivity() {
        return instance;
    }

    /**
     * A platform property: "microedition.platform" is the device model; other keys come from the
     * Java system properties, then from the manifest's application meta-data.
     */
    public static String getProperty(String key) {
        if (key == null) {
            return null;
        }
        if (key.equals("microedition.platform")) {
            return Build.MODEL;
        }
        String v = System.getProperty(key);
        if (v != null) {
            return v;
        }
        IApplication app = instance;
        if (app != null) {
            Bundle meta = app.metaData();
            if (meta != null && meta.get(key) != null) {
                return String.valueOf(meta.get(key));
            }
        }
        return null;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the UI run n steps (about 33 ms each) while the game thread waits on a modal widget. */
    public static void process(int n) {
        for (int i = 0; i < Math.max(1, n); i++) {
            UiManager.getInstance().getFrameListener().tick();
            sleep(33);
        }
    }

    // ------------------------------------------------------------ what the subclass supplies

    /** The game thread's body. */
    protected abstract void mainLoop();

    /** Stops the game (the task queue). */
    public abstract void terminate();

    public abstract TaskQueue getTaskQueue();

    // ------------------------------------------------------------ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ResourceStreams.setContext(this);
        Bundle meta = metaData();
        if (billingKey == null && meta != null && meta.getString("billing.key") != null) {
            billingKey = meta.getString("billing.key");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        view = UiManager.attach(this);
        view.setApplication(this);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (AppConfig.adsEnabled) {
            AdBannerView ad = new AdBannerView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    AdBannerView.getHeightPx(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            root.addView(ad, lp);
            view.setFocusView(ad);
        }
        setContentView(root);
        view.requestFocus();
        // Started once the subclass's onCreate has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startGameThread();
            }
        });
    }

    private synchronized void startGameThread() {
        if (gameThread != null || exitRequested) {
            return;
        }
        gameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainLoop();
                } catch (Throwable t) {
                    t.printStackTrace();
                    exitLoop();
                }
            }
        }, "game");
        gameThread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        state = STATE_CREATED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        state = STATE_RUNNING;
        ScreenLock.getInstance().onActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = STATE_PAUSED;
        ScreenLock.getInstance().onInactive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        state = STATE_STOPPED;
    }

    @Override
    protected void onDestroy() {
        exitRequested = true;
        if (!loopEnded) {
            try {
                terminate();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /** Ends the game: called by mainLoop when it is done; finishes the activity. */
    protected void exitLoop() {
        loopEnded = true;
        exitRequested = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
    }

    /** Asks the game loop to stop; the task queue sees it at its next frame. */
    public void requestExit() {
        exitRequested = true;
    }

    public boolean isExitRequested() {
        return exitRequested;
    }

    @Override
    public int getState() {
        return state;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int bit = UiManager.keyBitFor(event.getKeyCode());
        if (bit != 0 && view != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                view.keyDown(bit);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                view.keyUp(bit);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ------------------------------------------------------------ screen

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    public void setInputEnabled(boolean on) {
        UiManager.getInstance().setInputEnabled(on);
    }

    /** Width of the game's view in device pixels (the display's before the view is laid out). */
    public int getDisplayWidth() {
        UiManager ui = UiManager.getInstance();
        return ui.getWidth() > 0 ? ui.getWidth() : displayMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        UiManager ui = UiManager.getInstance();
        return ui.getHeight() > 0 ? ui.getHeight() : displayMetrics().heightPixels;
    }

    /** The game view's scale percent (the keypad overlay sizes itself from it). */
    public int getScreenWidth() {
        return getScalePercent();
    }

    /** The battery level in percent (the status bar's battery icon uses it); 100 if unknown. */
    public int getScreenHeight() {
        try {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    return level * 100 / scale;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return 100;
    }

    /** Percent by which the 240x240 logical screen is scaled to the view. */
    public int getScalePercent() {
        return UiManager.getInstance().getScale();
    }

    public boolean isLandscape() {
        return getDisplayWidth() > getDisplayHeight();
    }

    public int getOrientation() {
        return orientation;
    }

    /** -1 free, 0 portrait, 1 landscape. */
    public void setOrientation(int o) {
        orientation = o;
        final int requested = o == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : o == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(requested);
            }
        });
    }

    /** Sets every sound channel's volume (0..255). */
    public void setVolume(int v) {
        ScreenLock lock = ScreenLock.getInstance();
        for (int i = 0; i < ScreenLock.CHANNELS; i++) {
            lock.setVolume(i, v);
        }
        lock.apply();
    }

    private DisplayMetrics displayMetrics() {
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(m);
        return m;
    }

    private Bundle metaData() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
