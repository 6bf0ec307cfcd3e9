// Stands in for the Android support library: an activity hosting support fragments, including <fragment> elements of its layouts.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;
    /** Fragments that started an activity for a result; index + 1 rides in the request code's upper 16 bits. */
    private final List<Fragment> requestFragments = new ArrayList<>();

    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (!requestFragments.contains(fragment)) {
            requestFragments.add(fragment);
        }
        // Request codes over 16 bits are masked silently here; the support library throws
        // IllegalArgumentException for them.
        startActivityForResult(intent, ((requestFragments.indexOf(fragment) + 1) << 16) + (requestCode & 0xffff));
    }

    /** A result for a fragment's request goes on to that fragment with its own request code. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 16) - 1;
        if (index >= 0 && index < requestFragments.size()) {
            requestFragments.get(index).onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework cannot rebuild support fragments from saved state; the app adds them again.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
    }

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fragments declared in the layout are in place once the layout is.
        getSupportFragmentManager().executePendingTransactions();
    }

    /** A <fragment android:name android:id android:tag> element becomes a frame holding that fragment. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        // Only android:name is read here; the support library also takes the class attribute.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.name, android.R.attr.id, android.R.attr.tag});
        String className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(className, true, getClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make fragment " + className, e);
        }
        FrameLayout frame = new FrameLayout(context);
        frame.setId(id);
        getSupportFragmentManager().beginTransaction().add(id, fragment, tag).commit();
        return frame;
    }
}
