// Stands in for the Android support library: a framework FragmentTransaction on support fragments.
package android.support.v4.app;

/**
 * Each call is forwarded to the wrapped framework transaction, so it follows the framework's
 * checks and timing instead of the support library's own.
 */
public class FragmentTransaction {
    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) { this.transaction = transaction; }

    public FragmentTransaction add(Fragment fragment, String tag) { transaction.add(fragment.host, tag); return this; }
    public FragmentTransaction add(int containerViewId, Fragment fragment) { transaction.add(containerViewId, fragment.host); return this; }
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) { transaction.add(containerViewId, fragment.host, tag); return this; }
    public FragmentTransaction replace(int containerViewId, Fragment fragment) { transaction.replace(containerViewId, fragment.host); return this; }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) { transaction.replace(containerViewId, fragment.host, tag); return this; }
    public FragmentTransaction remove(Fragment fragment) { transaction.remove(fragment.host); return this; }
    public FragmentTransaction addToBackStack(String name) { transaction.addToBackStack(name); return this; }
    public int commit() { return transaction.commit(); }
    public int commitAllowingStateLoss() { return transaction.commitAllowingStateLoss(); }
}
