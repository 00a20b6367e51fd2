package ralrarex.android.task;

import java.io.IOException;

import ralrarex.android.frame.TaskItem;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;

/**
 * Tasks are stacked in a TaskQueue. queue is null until the task is pushed, so pushForm, finish
 * and showTitle do nothing before then.
 */
public abstract class Task implements TaskItem {

	protected int idleCount;
	protected int taskId;
	protected TaskQueue queue;
	// 0 created, 1 ready, 2 running, 3 frame done, 4 finished
	protected int state;
	protected String titleText = "";
	protected String subtitleText = "";

	public Task(int identifier) {
		this.taskId = identifier;
	}

	public final boolean pushForm(Task task) {
		if (queue != null) {
			queue.pushTask(this, task);
		}
		return true;
	}

	public abstract boolean runFrame() throws IOException, InterruptedException;

	public abstract void render(Canvas graphics);

	public abstract boolean update() throws IOException;

	public abstract boolean canResume();

	public abstract boolean isPausable();

	public final void showTitle(String titleTxt, String subtitleTxt) {
		// Titles are stored and shown only while the task is not finished (state 4).
		if (queue != null ? TaskQueue.isActiveTask(this) : false) {
			titleText = titleTxt;
			subtitleText = subtitleTxt;
			UiManager.getInstance().setTitles(titleTxt, subtitleTxt);
		}
	}

	public final boolean finish() {
		if (queue != null) {
			queue.popTask(this);
		}
		return true;
	}

	public final int getId() {
		return taskId;
	}

	/** The task's state: 0 created, 1 ready, 2 running, 3 frame done, 4 finished. */
	public int getState() {
		return state;
	}

	/** The kind of task, which is its id (e.g. 2 the map screen, 4 GameScreen2). */
	public int getKind() {
		return taskId;
	}

}
