package visitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnetro.smartaccess.R;

import app.model.ApprovalTrail;
import app.model.Approver;
import app.model.VisitorRequest;

/**
 * The History tab of VisitorDetails: the visit's approval trail (who approved, rejected or checked
 * the visitor out, with their role and message), one line each, or a note when there is none.
 */
public class VisitorHistoryFragment extends Fragment {

    public static VisitorHistoryFragment newInstance(int organisationId, VisitorRequest visitor) {
        Bundle args = new Bundle();
        args.putInt("organisationId", organisationId);
        args.putSerializable("visitor", visitor);
        VisitorHistoryFragment fragment = new VisitorHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_history, container, false);
        LinearLayout list = view.findViewById(R.id.historyList);
        VisitorRequest visitor = (VisitorRequest) requireArguments().getSerializable("visitor");
        ApprovalTrail trail = visitor.getProcessedRequestData();
        if (trail != null) {
            addEntry(list, getString(R.string.approved_by), trail.getApprovedBy());
            addEntry(list, getString(R.string.rejected_by), trail.getRejectedBy());
            addEntry(list, getString(R.string.checked_out_by), trail.getCheckedOutBy());
        }
        view.findViewById(R.id.emptyHistory).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        return view;
    }

    private void addEntry(LinearLayout list, String label, Approver approver) {
        if (approver == null) {
            return;
        }
        String line = label + " " + approver.getName()
                + (approver.getRole() == null ? "" : " (" + approver.getRole() + ")")
                + (approver.getMessage() == null ? "" : ": " + approver.getMessage());
        TextView entry = new TextView(getContext());
        entry.setText(line);
        entry.setPadding(0, 16, 0, 16);
        list.addView(entry);
    }
}
