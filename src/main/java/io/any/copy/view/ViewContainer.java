/*
 * Provides a FrameLayout that passes every key event it dispatches to an optional handler before
 * the normal dispatch. This lets a host with no Activity, such as a window overlay, react to keys
 * like back.
 */
package io.any.copy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class ViewContainer extends FrameLayout {

    public interface KeyEventHandler {
        void onKeyEvent(KeyEvent event);
    }

    public KeyEventHandler keyEventHandler;

    public ViewContainer(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewContainer(Context context) {
        super(context);
    }

    public void setKeyEventHandler(KeyEventHandler keyEventHandler) {
        this.keyEventHandler = keyEventHandler;
    }

    /**
     * The handler can only observe the event, because super.dispatchKeyEvent still runs and its
     * result is returned. With no handler set, this behaves as a plain FrameLayout.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventHandler != null) {
            keyEventHandler.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

}
