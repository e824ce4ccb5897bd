/*
 * Lists message alerts and opens the linked moment when a row is tapped. onCreateView asks the
 * presenter for alerts newer than MomentsConfig.maxMessageCursor, and the presenter answers
 * through showAlerts, which installs an AlertAdapter. The adapter raises that cursor as it binds
 * rows, so on the next load alerts that were already displayed fall at or below the cursor and are
 * no longer returned. The presenter must arrive through accept before onCreateView runs.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.model.MomentNotice;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsContract.AlertsPresenter;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsContract.AlertsView;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;
import com.dalvinor.momentslibrary.moments.views.AlertMessageView;

import java.util.List;

public class MomentAlertsFragment extends Fragment implements AlertsView {
    private AlertAdapter adapter;
    private ListView listView;
    private AlertsPresenter presenter;

    /**
     * Wraps the delivered list object directly rather than a copy, with one row per notice.
     */
    final class AlertAdapter extends BaseAdapter {
        private List<MomentNotice> alerts;

        public AlertAdapter(List<MomentNotice> list) {
            this.alerts = list;
        }

        public int getCount() {
            return this.alerts.size();
        }

        public Object getItem(int position) {
            return this.alerts.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one; otherwise it builds a new
            // AlertMessageView.
            if (convertView == null) {
                convertView = new AlertMessageView(MomentAlertsFragment.this.getActivity());
            }
            MomentNotice alert = (MomentNotice) getItem(position);
            ((AlertMessageView) convertView).setAlertMessage(alert);
            MomentsConfig momentsConfig = MomentsConfig.getInstance();
            // Rows bind only as they scroll into view, so the cursor moves past alerts that were
            // actually displayed. For example, with the cursor at 10, a row with cursorId 15
            // raises it to 15 and cancels and reschedules saveTask; a later row with 12 leaves it
            // unchanged.
            if (alert.cursorId > momentsConfig.maxMessageCursor) {
                momentsConfig.maxMessageCursor = alert.cursorId;
                momentsConfig.saveTask.cancel();
                momentsConfig.saveTask.schedule(500);
            }
            return convertView;
        }
    }

    private void setPresenter(AlertsPresenter alertsPresenter) {
        this.presenter = alertsPresenter;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_moment_alerts, container, false);
        this.listView = (ListView) rootView.findViewById(R.id.list_view);
        // Runs after listView is assigned because the presenter's query runs synchronously and
        // calls showAlerts, which sets the adapter on listView.
        this.presenter.loadAlerts(MomentsConfig.getInstance().maxMessageCursor);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                MomentNotice notice = (MomentNotice) MomentAlertsFragment.this.adapter.getItem(index);
                Intent intent = new Intent(MomentAlertsFragment.this.getActivity(), MomentsActivity.class);
                intent.putExtra("momentsName", MomentAlertsFragment.this.getString(R.string.momentDetail));
                // notice.moment is non-null here because the presenter only returns notices whose
                // moment it resolved.
                intent.putExtra("momentUUID", notice.moment.uniqueId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MomentAlertsFragment.this.getActivity().startActivity(intent);
            }
        });
        return rootView;
    }

    public final void showAlerts(List<MomentNotice> list) {
        // Only the first delivered list is installed. Later calls are ignored and do not refresh
        // the adapter.
        if (this.adapter == null) {
            this.adapter = new AlertAdapter(list);
            this.listView.setAdapter(this.adapter);
        }
    }

    /**
     * The presenter's constructor calls this with itself, which is how the presenter field is set
     * before onCreateView uses it.
     */
    public final void accept(AlertsPresenter alertsPresenter) {
        this.presenter = alertsPresenter;
    }
}
