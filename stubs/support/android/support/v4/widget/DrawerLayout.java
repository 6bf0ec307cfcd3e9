// Stands in for the Android support library: a frame whose layout_gravity start child is a drawer shown over the content while open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's drawer, this one has no edge swipe and no sliding animation; it only
 * appears or hides when code opens or closes it.
 */
public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);
        void onDrawerOpened(View drawerView);
        void onDrawerClosed(View drawerView);
        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;
    private boolean open;

    public DrawerLayout(Context context) { super(context); }
    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        drawer().setVisibility(INVISIBLE);
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) getChildAt(i).getLayoutParams()).gravity,
                    getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return getChildAt(i);
            }
        }
        throw new IllegalStateException("DrawerLayout has no child with layout_gravity start");
    }

    public void addDrawerListener(DrawerListener listener) { listeners.add(listener); }
    /**
     * The colour is ignored here, whereas the library draws it over the content while a drawer is
     * open.
     */
    public void setScrimColor(int color) { }

    public boolean isDrawerOpen(View drawerView) { return open && drawerView == drawer(); }
    /**
     * The gravity is ignored here, as it is in openDrawer and closeDrawer.
     */
    public boolean isDrawerOpen(int gravity) { return open; }
    public void openDrawer(int gravity) { setOpen(true); }
    public void closeDrawer(int gravity) { setOpen(false); }
    public void closeDrawer(View drawerView) { setOpen(false); }
    public void closeDrawers() { setOpen(false); }

    public int getDrawerLockMode(int edgeGravity) { return lockMode; }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            setOpen(true);
        } else if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            setOpen(false);
        }
    }

    private void setOpen(boolean open) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        View drawer = drawer();
        drawer.setVisibility(open ? VISIBLE : INVISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }
}
