/*
 * Lists a user's leave requests, with every pending request first and the rest after, each group
 * keeping its original order. Tapping a request opens the request activity for a result, and an OK
 * result is passed back to the listener together with the request that was tapped. The host can
 * swap in new data from a leave cycle, after which the list and the empty view are refreshed.
 */
package app.leave.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.LeaveRequestActivity;

import java.util.ArrayList;
import java.util.List;

import app.adapter.AppliedLeaveAdapter;

import app.model.LeaveCycle;
import app.model.LeaveRequest;

import app.session.SessionManager;

public class LeaveStatusFragment extends Fragment implements AppliedLeaveAdapter.LeaveClickListener {

    /**
     * Replaced by every newInstance call, so getInstance returns the fragment created last.
     */
    private static LeaveStatusFragment instance;
    private RecyclerView recyclerView;
    private AppliedLeaveAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LeaveActionListener listener;
    private List<LeaveRequest> leaveRequests = new ArrayList<>();
    /**
     * The sorted copy the adapter reads. It is cleared and refilled in place, because the adapter
     * holds this same list.
     */
    private List<LeaveRequest> displayedLeaves = new ArrayList<>();
    private View emptyView;
    private LeaveRequest selectedLeave;
    private int organisationId;

    public LeaveStatusFragment() {
        // Required empty public constructor
    }

    public static LeaveStatusFragment getInstance() {
        return instance;
    }

    public interface LeaveActionListener {
        void onLeaveAction(LeaveRequest leaveRequest);
    }

    public static LeaveStatusFragment newInstance(List<LeaveRequest> leaveRequests, LeaveActionListener listener) {
        instance = new LeaveStatusFragment();
        instance.leaveRequests = leaveRequests;
        instance.listener = listener;
        return instance;
    }

    /**
     * Sorts leaveRequests into displayedLeaves and redraws. For example, requests with statuses
     * done, pending, done, pending are shown as pending, pending, done, done.
     */
    private void refreshList() {
        List<LeaveRequest> pendingLeaves = new ArrayList<>();
        List<LeaveRequest> otherLeaves = new ArrayList<>();
        for (LeaveRequest leaveRequest : leaveRequests) {
            // Only the exact status "pending" counts; a request with a null status goes to the
            // second group.
            if ("pending".equals(leaveRequest.getStatus())) {
                pendingLeaves.add(leaveRequest);
            } else {
                otherLeaves.add(leaveRequest);
            }
        }
        displayedLeaves.clear();
        displayedLeaves.addAll(pendingLeaves);
        displayedLeaves.addAll(otherLeaves);
        adapter.notifyDataSetChanged();
        // The empty view is chosen from the source list; both lists always hold the same number of
        // entries.
        if (leaveRequests.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK, such as a cancelled screen, leave the listener uncalled.
        if (resultCode == Activity.RESULT_OK) {
            listener.onLeaveAction(selectedLeave);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_leave_status, container, false);
        recyclerView = inflatedView.findViewById(R.id.appliedLeaveStatusList);
        emptyView = inflatedView.findViewById(R.id.empty);
        adapter = new AppliedLeaveAdapter(getContext(), displayedLeaves, this);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Reads the session's current user account once, when the view is created; the id is later
        // sent to the request screen.
        organisationId = SessionManager.getInstance().getUserAccount().getValue().getOrgId();
        refreshList();
        return inflatedView;
    }

    public void onLeaveDataChanged(LeaveCycle leaveCycle) {
        // This stores the new list on this fragment, then refreshes using this fragment's adapter
        // and views.
        leaveRequests = leaveCycle.getUpcomingLeaves();
        refreshList();
    }

    @Override
    public void onLeaveSelected(LeaveRequest leaveRequest) {
        // The request screen gets the tapped request, the "end_user" role and the organisation id,
        // and is started with request code 5.
        Intent intent = new Intent(getContext(), LeaveRequestActivity.class);
        intent.putExtra("leave", leaveRequest);
        intent.putExtra("role", "end_user");
        intent.putExtra("organisationId", organisationId);
        // When the fragment sits inside another fragment, the parent starts the activity, so the
        // request goes through the parent fragment.
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 5);
        } else {
            startActivityForResult(intent, 5);
        }
        // Remembered so that onActivityResult can report which request the returned result belongs
        // to.
        selectedLeave = leaveRequest;
    }
}
