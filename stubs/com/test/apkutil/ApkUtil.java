// Stand-in for outside code that can't be had: com.test.apkutil.ApkUtil, a helper that adds a
// launcher shortcut for the app. It sends the launcher's install-shortcut broadcast for the
// activity once (remembered in the app's preferences).
package com.test.apkutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

public final class ApkUtil {
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String PREFS = "apkutil";
    private static final String KEY_DONE = "shortcut_created";

    private ApkUtil() {
    }

    public static void creatShortcut(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClassName(activity.getPackageName(), activity.getClass().getName());
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        ApplicationInfo info = activity.getApplicationInfo();
        CharSequence label = info != null ? activity.getPackageManager().getApplicationLabel(info) : activity.getPackageName();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label == null ? activity.getPackageName() : label.toString());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra("duplicate", false);
        if (info != null && info.icon != 0) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(activity, info.icon));
        }
        activity.sendBroadcast(shortcut);
        prefs.edit().putBoolean(KEY_DONE, true).apply();
    }
}
