package ralrarex.android.frame;

/**
 * A task as the touch layer sees it: a tapped control writes its value back under a property key
 * (MainScreen packs the key into the upper 16 bits of a control's value). The defaults keep
 * nothing, so a task that has no properties need not implement them.
 */
public interface TaskItem {

    default void setValue(int key, int value) {
    }

    default int getValue(int key, int def) {
        return def;
    }
}
