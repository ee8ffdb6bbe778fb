/*
 * A Button subclass whose three standard View constructors pass straight to Button, and which
 * declares drag, drop and remove callback interfaces with matching setters; drag and drop report
 * from and to positions, while remove reports a single index.
 */
package digital.dispatch.mobilebooker.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomMotionButton extends Button {

    public CustomMotionButton(Context context) {
        super(context);
    }

    public CustomMotionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMotionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragListener(DragListener listener) {
    }

    public void setDropListener(DropListener listener) {
    }

    public void setRemoveListener(RemoveListener listener) {
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

}
