package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * A DoJa-style modal dialog. show() is called on the game thread: it posts an AlertDialog to the
 * UI thread and blocks until a button is pressed. Types: 0 info, 1 info, 2 error (one OK button)
 * and 3 yes/no. Results: 1 OK, 4 yes, 8 no. Back closes the dialog as OK or no.
 *
 * The dialog being shown can be answered from code with answer(int) (for tests and the start
 * command, which cannot press buttons).
 */
public class MessageDialog {
    public static final int TYPE_INFO = 0;
    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_YESNO = 3;
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_YES = 4;
    public static final int BUTTON_NO = 8;

    private final int type;
    private final String title;
    private final StringBuilder message = new StringBuilder();
    private int result;
    private boolean answered;
    private AlertDialog dialog;

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title == null ? "" : title;
    }

    public void setMessage(String text) {
        message.setLength(0);
        if (text != null) {
            message.append(text);
        }
    }

    /** Appends a line to the message. */
    public void addMessage(String text) {
        if (message.length() > 0) {
            message.append('\n');
        }
        if (text != null) {
            message.append(text);
        }
    }

    public String getMessage() {
        return message.toString();
    }

    public int getType() {
        return type;
    }

    /**
     * Blocks until answered and returns the button. Called on the UI thread, or with no running
     * activity, it cannot wait and returns the default answer (OK, or no for yes/no) at once.
     */
    public int show() {
        IApplication app = IApplication.getInstance();
        Handler handler = app == null ? null : app.getHandler();
        int fallback = type == TYPE_YESNO ? BUTTON_NO : BUTTON_OK;
        if (handler == null || Looper.myLooper() == Looper.getMainLooper() || app.isFinishing()) {
            return fallback;
        }
        synchronized (this) {
            answered = false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
        try {
            synchronized (this) {
                while (!answered) {
                    wait(200);
                    IApplication current = IApplication.getInstance();
                    if (current == null || current.isExitRequested()) {
                        answered = true;
                        result = fallback;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (this) {
                answered = true;
                result = fallback;
            }
        } finally {
            final AlertDialog d = dialog;
            if (d != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (d.isShowing()) {
                            d.dismiss();
                        }
                    }
                });
            }
        }
        return result;
    }

    /** Answers the dialog as if the button were pressed. */
    public void answer(int button) {
        synchronized (this) {
            if (answered) {
                return;
            }
            result = button;
            answered = true;
            notifyAll();
        }
    }

    private void open() {
        IApplication app = IApplication.getInstance();
        if (app == null || app.isFinishing()) {
            answer(type == TYPE_YESNO ? BUTTON_NO : BUTTON_OK);
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(app);
        b.setTitle(title);
        b.setMessage(message.toString());
        b.setCancelable(true);
        if (type == TYPE_YESNO) {
            b.setPositiveButton("\u306f\u3044", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(BUTTON_YES);
                }
            });
            b.setNegativeButton("\u3044\u3044\u3048", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(BUTTON_NO);
                }
            });
        } else {
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(BUTTON_OK);
                }
            });
        }
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                answer(type == TYPE_YESNO ? BUTTON_NO : BUTTON_OK);
            }
        });
        synchronized (this) {
            if (answered) {
                return;
            }
            dialog = b.create();
        }
        dialog.show();
    }
}
