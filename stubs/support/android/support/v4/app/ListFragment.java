// Stands in for the Android support library: a fragment showing an adapter in its view's ListView (@android:id/list).
package android.support.v4.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter adapter;
    private ListView list;

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() { return adapter; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        list = null;
    }
}
