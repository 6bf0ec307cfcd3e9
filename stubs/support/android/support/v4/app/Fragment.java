// Stands in for the Android support library: a fragment run by a framework fragment it owns.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    /** The framework fragment that the framework FragmentManager manages for this one. */
    final Host host = new Host(this);
    private FragmentManager childFragmentManager;

    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).owner : null;
    }

    public FragmentActivity getActivity() { return (FragmentActivity) host.getActivity(); }
    public Context getContext() { return host.getContext(); }
    public Resources getResources() { return host.getResources(); }
    public final String getString(int resId) { return host.getString(resId); }
    public final String getString(int resId, Object... formatArgs) { return host.getString(resId, formatArgs); }
    public View getView() { return host.getView(); }
    public String getTag() { return host.getTag(); }
    public int getId() { return host.getId(); }
    public boolean isAdded() { return host.isAdded(); }
    public boolean isVisible() { return host.isVisible(); }
    public void setArguments(Bundle args) { host.setArguments(args); }
    public Bundle getArguments() { return host.getArguments(); }
    public void setRetainInstance(boolean retain) { host.setRetainInstance(retain); }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        host.setTargetFragment(fragment == null ? null : fragment.host, requestCode);
    }
    public Fragment getTargetFragment() { return of(host.getTargetFragment()); }
    public int getTargetRequestCode() { return host.getTargetRequestCode(); }

    public Fragment getParentFragment() { return of(host.getParentFragment()); }

    public FragmentManager getFragmentManager() {
        if (host.getFragmentManager() == null) {
            return null;
        }
        Fragment parent = getParentFragment();
        return parent != null ? parent.getChildFragmentManager() : getActivity().getSupportFragmentManager();
    }

    public FragmentManager getChildFragmentManager() {
        if (childFragmentManager == null) {
            childFragmentManager = new FragmentManager(host.getChildFragmentManager());
        }
        return childFragmentManager;
    }

    public void startActivity(Intent intent) { host.startActivity(intent); }
    /** As the support library does, the request goes out from the activity, whose onActivityResult sees the result first. */
    public void startActivityForResult(Intent intent, int requestCode) { getActivity().startActivityFromFragment(this, intent, requestCode); }

    public void onAttach(Context context) {
        Activity activity = host.getActivity();
        if (activity != null) {
            onAttach(activity);
        }
    }
    public void onAttach(Activity activity) { }
    /**
     * Unlike the support library, which throws SuperNotCalledException when an override of
     * onCreate, onStart or another lifecycle call skips super, these bodies are empty and nothing
     * here checks that a subclass calls them.
     */
    public void onCreate(Bundle savedInstanceState) { }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) { }
    public void onActivityCreated(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroyView() { }
    public void onDestroy() { }
    public void onDetach() { }
    public void onLowMemory() { }
    public void onHiddenChanged(boolean hidden) { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    /**
     * The framework fragment behind a support fragment: it hands every call it gets on to its
     * owner. It is a framework DialogFragment so that a support DialogFragment's dialog works;
     * for any other fragment it shows no dialog.
     */
    public static class Host extends android.app.DialogFragment {
        final Fragment owner;

        Host(Fragment owner) { this.owner = owner; }

        @Override public void onAttach(Context context) { super.onAttach(context); owner.onAttach(context); }
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(owner instanceof DialogFragment)) {
                setShowsDialog(false);
            }
            owner.onCreate(savedInstanceState);
        }
        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DialogFragment) owner).onCreateDialog(savedInstanceState);
        }
        Dialog createDialog(Bundle savedInstanceState) { return super.onCreateDialog(savedInstanceState); }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner.onCreateView(inflater, container, savedInstanceState);
        }
        @Override public void onViewCreated(View view, Bundle savedInstanceState) { owner.onViewCreated(view, savedInstanceState); }
        @Override public void onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); owner.onActivityCreated(savedInstanceState); }
        @Override public void onStart() { super.onStart(); owner.onStart(); }
        @Override public void onResume() { super.onResume(); owner.onResume(); }
        @Override public void onPause() { super.onPause(); owner.onPause(); }
        @Override public void onStop() { super.onStop(); owner.onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); owner.onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); owner.onDestroy(); }
        @Override public void onDetach() { super.onDetach(); owner.onDetach(); }
        @Override public void onLowMemory() { super.onLowMemory(); owner.onLowMemory(); }
        @Override public void onHiddenChanged(boolean hidden) { owner.onHiddenChanged(hidden); }
        @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); owner.onSaveInstanceState(outState); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { owner.onActivityResult(requestCode, resultCode, data); }
        @Override public void onCancel(DialogInterface dialog) { super.onCancel(dialog); ((DialogFragment) owner).onCancel(dialog); }
    }
}
