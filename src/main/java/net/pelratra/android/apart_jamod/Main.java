/*
 * Runs the application's main frame loop: mainLoop starts billing, sets up the UI manager and
 * frame timer, loads two tab-separated tables from a resource archive into Localizer, checks
 * purchase records, then pushes a BootForm and processes frames until the frame timer holds no
 * tasks. The static fields screen and countdown, written through setScreen, add a timeout to the
 * loop: while a set screen's state is 0 or 3, the loop counts passes down and then clears the
 * screen, which re-applies the ScreenLock. A Throwable that escapes the loop shows an error dialog
 * and, when game data exists, appends the error and task list to saved text before exitLoop runs.
 * Lifecycle callbacks register and dispose billing, and terminate stops the frame timer.
 */
package net.pelratra.android.apart_jamod;

import android.os.Bundle;

import app.billing.BillingManager;
import app.billing.ItemCatalog;
import app.billing.ItemInfo;
import app.billing.PurchaseRecord;

import com.test.apkutil.ApkUtil;

import app.screen.BootForm;
import app.screen.FrameTimer;
import app.screen.GameScreen2;

import app.core.Game;

import java.util.Vector;

import ralrarex.android.data.ResourceLocator;
import ralrarex.android.task.Task;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.UiException;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;


//アプリケーション（本処理）
public class Main extends IApplication {

    // 【概要】コンストラクタ
    public Main()
    {
        // 親クラスのコンストラクタ
        super();

        // スクリーンをセット
        setScreen(this);
    }


    // 【概要】スクリーンをセット
    public static void setScreen(GameScreen gameScreen)
    {
        // setScreen is static and is called from the constructor, so these singletons must already
        // be usable before mainLoop runs.
        Game game = Game.getInstance();
        ScreenLock lock = ScreenLock.getInstance();

        // countdown is reset on every call, so each newly set screen gets the full 20-pass grace
        // period again.
        screen = gameScreen;

        // カウンタ初期化
        countdown = 20;

        // A null screen sets the lock to 51 times saveData.values[3] (values[3] = 2 gives 102),
        // and a non-null screen sets it to 0.
        if (screen == null) {
            // ロックする
            lock.setLock(0, 51 * game.saveData.values[3]);
        } else {
            // ロックを解除する
            lock.setLock(0, 0);
        }
    }


    // 【概要】開始処理
    @Override
    protected final void mainLoop()
    {
        // ゲーム情報を取得
        Game game = Game.getInstance();

        // 課金処理の開始
        BillingManager.init(this, getHandler());
        BillingManager.refresh();

        // UIマネージャを取得
        UiManager uiManager = UiManager.getInstance();
        FrameTimer frameTimer  = FrameTimer.getInstance();

        // アプリケーションを設定
        uiManager.setApplication(this);

        // フレームカウントをセット
        frameTimer.setFrameRate(game.frameRate);

        // The archive is declared outside the try so that finally can release it even when reading
        // or splitting fails.
        Archive archive = null;
        try {

            archive = new Archive(ResourceLocator.getFrames(1, 0));

            // Each line of softkey.txt becomes one row split on tabs; a null result leaves the
            // Localizer table unchanged.
            String[] source = StringUtil.readLines(archive, "softkey.txt");
            String[][] record;
            if(source!=null)
            {
                record = new String[source.length][];
                for(int i =0;i<record.length ;i++ )
                {
                    record[i] = StringUtil.split(source[i], "\t", false);
                }

                Localizer.setTable(record);
            }


            source = StringUtil.readLines(archive, "text.txt");
            if(source!=null)
            {
                record = new String[source.length][];
                for(int i =0;i<record.length ;i++ )
                {
                    // The two-character sequence backslash-n becomes a real newline, so a text
                    // entry can hold line breaks while staying one line in the file.
                    source[i] = StringUtil.replace(source[i],"\\n","\n");
                	record[i] = StringUtil.split(source[i], "\t", false);
                }

                Localizer.setIndexedTable(record);
            }
        }catch (Exception e)
        {
            // A failure here is only printed, and startup goes on with whatever tables were
            // already set.
            e.printStackTrace();
        }
        finally{
            if (archive != null)
            {
                archive.release();
            }
        }


        try {

            Vector vector = BillingManager.getInstance().getPurchasedRecords();

            for(int i=0; i<vector.size(); i++)
            {
                PurchaseRecord record = (PurchaseRecord)vector.elementAt(i);

                if (record.signedData != null &&
                    record.signedData.length() >0)
                {
                    String[] s = StringUtil.split(record.signedData, "\t", true);

                    // Only the first record with non-empty data decides. If its first tab field is
                    // a known item or 0, ads are turned off and the scan stops. That field must
                    // parse as an int, or the exception goes to the outer catch and the task loop
                    // never runs.
                    if (ItemCatalog.exists(Integer.parseInt(s[0])) == true)
                    {
                        // 正常状態に戻す
                        BillingManager.hideOverlay();
                        break;
                    }
                    if (Integer.parseInt(s[0]) == 0)
                    {
                        // 正常状態に戻す
                        BillingManager.hideOverlay();
                        break;
                    }
                }
            }

            AppConfig.initUrls();
            // BootForm is the first task, and the loop below ends once the timer's task count
            // drops to zero.
            frameTimer.push(new BootForm());

            // 実行可能なタスクを実行する
            while (frameTimer.getTaskCount() > 0)
            {
                try{
                    // At most one queued item is taken per pass, oldest first. Its screen is
                    // inserted at the current task index so it runs ahead of the current task.
                    if(Game.itemQueueEnabled==true&&game.itemQueue.size()>0){

                        ItemInfo itemInfo = (ItemInfo)game.itemQueue.elementAt(0);
                        game.itemQueue.removeElementAt(0);

                        GameScreen2 gameScreen2 = GameScreen2.fromSource(itemInfo);

                        frameTimer.insertTask(frameTimer.getTaskIndex(), gameScreen2);

                    }

                    // プロセスを取り出す
                    Task task = frameTimer.getCurrentTask();

                    // Billing timers are checked only on passes where a current task exists and
                    // its state is non-zero.
                    if (task != null &&
                        task.getState() != 0)
                    {
                        BillingManager.checkTimers();
                    }

                    // The frame rate is saved before processFrame() and restored after it, so any
                    // change made inside it does not carry into the next pass.
                    int count = frameTimer.getTargetFps();

                    frameTimer.processFrame();

                    frameTimer.setFrameRate(count);

                }
                catch (UiException e)
                {
                }

                // 実行タイムアウトカウントを行う
                if (screen == null) continue;

                // The countdown advances only while the screen's state is 0 or 3; any other state
                // pauses it without resetting it.
                int state = screen.getState();
                if (state != 3 &&
                    state != 0) continue;

                // Starting from 20, this check passes on 20 passes (values 20 down to 1). On the
                // 21st qualifying pass it reads 0, so setScreen(null) runs, which locks the screen
                // and resets countdown to 20.
                if (countdown-- > 0) continue;

                setScreen(null);
            }
        }


        // --------------------------------------------------------------------
        // エラートラップ、など
        // --------------------------------------------------------------------
        catch (Throwable e)
        {
            // 未生成時に例外が発生したら技術的エラーを表示する
            if (game.gameData == null) {

                // This branch runs when the failure happened before gameData was created, so
                // nothing is saved.
                MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
                dialog.addMessage("エラーが発生しました");
                dialog.show();

                if ((uiManager.getFlags() & 0x800) != 0)
                {
                    game.debugMessage("ERR["+e.toString()+"]");
                }

            } else {

                // スタック情報を生成する
                String stack = "";

                // The task list is built from each task's toString value, one per line, in timer
                // order.
                for (int i=0; i<frameTimer.getTaskCount(); i++)
                {
                    stack += frameTimer.getTaskAt(i)+"\n";
                }

                game.saveData.texts[10] += (e.toString()+":"+stack);
                // Only the newest 1024 characters are kept. For example, a length of 1500 keeps
                // the substring from index 476.
                if (game.saveData.texts[10].length() > 1024) {
                    game.saveData.texts[10] = game.saveData.texts[10].substring(game.saveData.texts[10].length()-1024);
                }

                // A save failure is ignored so that the error dialog below is still shown.
                try {
                    game.save();
                } catch (Exception ex) {
                }

                MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
                dialog.addMessage("エラーが発生しました。");
                dialog.show();

                if ((uiManager.getFlags() & 0x800) != 0)
                {
                    game.debugMessage("ERR["+e.toString()+"]");
                }

                System.out.println(game.saveData.texts[10]);

            }
        }


        // --------------------------------------------------------------------
        // 終了処理
        // --------------------------------------------------------------------
        exitLoop(); // フレームループ終了
    }


    // 【概要】終了処理
    @Override
    public final void terminate()
    {
        // Stopping the shared FrameTimer is what lets the task loop in mainLoop end.
        FrameTimer.getInstance().stop();
    }

    /** 
	 * Activity が最初に起動されたときに呼び出される。
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		// 親メソッドを呼び出し
		super.onCreate(icicle);
		
		//ショートカットがない場合作成する
		ApkUtil.creatShortcut(this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Billing is disposed here, pairing with BillingManager.init in mainLoop.
        BillingManager.dispose();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Billing is registered on every start, while onStop does nothing beyond the parent call.
        BillingManager.register();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    // 【概要】タスクを実行するためのメソッド
    @Override
    public final TaskQueue getTaskQueue()
    {
        // Returns the same FrameTimer singleton that mainLoop drives, so tasks queued from
        // elsewhere run in that loop.
        return FrameTimer.getInstance();
    }


    /**
     * These static fields are shared state between setScreen, which resets them, and mainLoop,
     * which reads screen and decrements countdown each pass.
     */
    public static int        countdown;
    public static GameScreen screen;
}
