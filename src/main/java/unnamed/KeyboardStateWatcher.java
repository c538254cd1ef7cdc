package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the soft keyboard opens or closes, judged by how much of the window's
 * height the visible frame has lost. Only changes are reported.
 */
public class KeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * A loss above this many dp is taken as an open keyboard; bars alone stay below it.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private final View rootView;
    private final List<Listener> listeners = new ArrayList<>();
    private final Rect visibleFrame = new Rect();
    private boolean keyboardShown;

    public KeyboardStateWatcher(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        final int heightDiff = rootView.getRootView().getHeight() - visibleFrame.height();
        final float density = rootView.getResources().getDisplayMetrics().density;
        final boolean shown = heightDiff > KEYBOARD_MIN_HEIGHT_DP * density;
        if (shown == keyboardShown) {
            return;
        }
        keyboardShown = shown;
        for (Listener listener : new ArrayList<>(listeners)) {
            if (shown) {
                listener.onKeyboardShown(heightDiff);
            } else {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface Listener {
        void onKeyboardShown(int heightDiff);

        void onKeyboardHidden();
    }
}
