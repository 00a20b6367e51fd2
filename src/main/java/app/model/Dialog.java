/*
 * Builds one dialog line from lines[offset] of a tab-separated block: id, speaker, text, emotion
 * and next. It fills its own id field rather than recordId, and reads no flags.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Dialog extends BaseRecord {
    public static Game game;
    public int id;
    public String speaker;
    public String text;
    public int emotion;
    public int next;

    public Dialog() {}

    public Dialog(String[] lines, int offset) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(lines[offset], "\t", true);
        this.id = Integer.parseInt(v[0]);
        this.speaker = v[1];
        this.text = v[2];
        this.emotion = Integer.parseInt(v[3]);
        this.next = Integer.parseInt(v[4]);
    }
}
