// Stands in for the Android support library: support fragments over a framework FragmentManager.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    /**
     * Every call is forwarded to this framework manager, unlike the support library, whose
     * FragmentManager keeps its own fragments and back stack apart from the framework's.
     */
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) { this.manager = manager; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(manager.beginTransaction()); }
    public boolean executePendingTransactions() { return manager.executePendingTransactions(); }
    public Fragment findFragmentById(int id) { return Fragment.of(manager.findFragmentById(id)); }
    public Fragment findFragmentByTag(String tag) { return Fragment.of(manager.findFragmentByTag(tag)); }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            fragments.add(Fragment.of(fragment));
        }
        return fragments;
    }

    public void popBackStack() { manager.popBackStack(); }
    public void popBackStack(String name, int flags) { manager.popBackStack(name, flags); }
    public void popBackStack(int id, int flags) { manager.popBackStack(id, flags); }
    public boolean popBackStackImmediate() { return manager.popBackStackImmediate(); }
    public boolean popBackStackImmediate(int id, int flags) { return manager.popBackStackImmediate(id, flags); }
    public int getBackStackEntryCount() { return manager.getBackStackEntryCount(); }
}
