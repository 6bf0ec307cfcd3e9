// Stands in for the Android support library: a dialog fragment whose framework DialogFragment shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = android.app.DialogFragment.STYLE_NORMAL;
    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;
    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;
    public static final int STYLE_NO_INPUT = android.app.DialogFragment.STYLE_NO_INPUT;

    public void setStyle(int style, int theme) { host.setStyle(style, theme); }
    public Dialog onCreateDialog(Bundle savedInstanceState) { return host.createDialog(savedInstanceState); }
    public Dialog getDialog() { return host.getDialog(); }
    public void show(FragmentManager manager, String tag) { host.show(manager.manager, tag); }
    public int show(FragmentTransaction transaction, String tag) { return host.show(transaction.transaction, tag); }
    public void dismiss() { host.dismiss(); }
    public void onCancel(DialogInterface dialog) { }
}
