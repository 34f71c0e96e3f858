/*
 * Shows one employee's leave or holiday request and lets the viewer act on it: a reviewer can
 * approve or reject a pending request with a remark, and the requester can withdraw it. onCreate
 * reads the intent to pick one of four entry modes. It either renders a passed object directly
 * through showLeave or showHoliday, or fetches a leave by id and renders it once the GET returns.
 * The organisationId, userId and leaveId fields are set in onCreate and reused by every request
 * URL, with leaveId holding the holiday id in holiday modes. Each action builds a JSON payload,
 * shows the spinner and sends it through ApiClient; its callback hides the spinner, then finishes
 * with RESULT_OK, offers a retry when no JSON came back, or shows the server's message in an error
 * dialog.
 */
package com.renvinia.smartaccess.Activities;

import static android.view.View.GONE;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.pelnetro.smartaccess.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.model.Holiday;
import app.model.LeaveRequest;
import app.model.UserAccount;

import app.session.SessionManager;

/**
 * Leave requests and holiday requests share one layout and one set of view fields; the holiday
 * paths reuse the leave views, put the holiday name in the type row and hide the duration row.
 */
public class LeaveRequestActivity extends BaseActivity {

    /**
     * Log tag, used only for the userId debug line when a leave object is passed in.
     */
    private static String TAG2 = LeaveRequestActivity.class.getSimpleName();
    private Toolbar toolbar;

    private TextView userName;
    private TextView appliedOn;
    private TextView startDate;
    private TextView endDate;
    private TextView leaveType;
    private TextView balanceCount;
    private TextView purpose;
    private TextView status;
    private TextView commentText;
    private TextView actionedBy;
    private TextView adminName;
    private TextView duration;
    private TextView date;
    private TextView reportingTo;
    /**
     * Remark box shown only to a reviewer of a pending request; its text becomes the
     * approverRemark sent on approve or reject.
     */
    private EditText commentInput;

    private View leaveDetailsLayout;
    private View approverRemarkLayout;
    private View balanceLayout;
    private View leaveTypeLayout;
    private View actionedByLayout;
    private View dateRangeLayout;
    private View dateLayout;
    private View reportingToLayout;
    private View durationLayout;
    private View purposeLayout;

    /**
     * The three action buttons get click listeners only when the status is "pending"; in the
     * approved, cancelled and rejected states showLeave and showHoliday hide all three.
     */
    private Button approvedButton;
    private Button rejectedButton;
    private Button withdrawButton;

    private View root;
    /**
     * Toggled only through showProgress, which posts the change instead of applying it directly.
     */
    private View progressSpinner;

    /**
     * Part of every request URL; set from the "organisationId" extra or, when that is absent, from
     * the session user's org id.
     */
    private int organisationId;
    /**
     * Id of the employee who owns the request, not necessarily the signed-in user; showLeave and
     * showHoliday compare it with the session's org user id to tell whether a manager is viewing
     * their own request.
     */
    private int userId;
    /**
     * Holds the leave id in leave modes and the holiday id in holiday modes; it is the path
     * segment before the action name and, for holidays, also the userHolidayId in the payload.
     */
    private int leaveId;

    /**
     * Stays "end_user" unless the intent carries a "role" extra; it is compared case-sensitively
     * to "end_user" but case-insensitively to "manager".
     */
    private String role = "end_user";
    private UserAccount currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave_request);

        root = findViewById( R.id.root );

        toolbar = findViewById( R.id.toolbar );

        leaveDetailsLayout = findViewById( R.id.leaveDetailsLayout );
        userName = findViewById( R.id.userName );
        appliedOn = findViewById( R.id.appliedOn );
        startDate = findViewById( R.id.startDate );
        endDate = findViewById( R.id.endDate );
        leaveType = findViewById( R.id.leave );
        balanceCount = findViewById( R.id.balanceCount );
        purpose = findViewById( R.id.purpose );
        status = findViewById( R.id.status );
        commentText = findViewById( R.id.commentText );
        actionedBy = findViewById( R.id.actionedBy );
        adminName = findViewById( R.id.adminName );

        duration = findViewById( R.id.duration );
        date = findViewById( R.id.date );
        reportingTo = findViewById( R.id.reportingTo );

        approverRemarkLayout = findViewById( R.id.approverRemarkLayout );
        balanceLayout = findViewById( R.id.balanceLayout );
        leaveTypeLayout = findViewById( R.id.leaveTypeLayout );
        actionedByLayout = findViewById( R.id.actionedByLayout );
        dateRangeLayout = findViewById( R.id.dateRangeLayout );
        dateLayout = findViewById( R.id.dateLayout );
        reportingToLayout = findViewById( R.id.reportingToLayout );
        durationLayout = findViewById( R.id.durationLayout );
        purposeLayout = findViewById( R.id.purposeLayout );

        commentInput = findViewById( R.id.commentInput );
        approvedButton = findViewById( R.id.approvedButton );
        rejectedButton = findViewById( R.id.rejectedButton );
        withdrawButton = findViewById( R.id.withdrawButton );

        progressSpinner = findViewById( R.id.progressSpinner );

        setSupportActionBar( toolbar );

        try{
            getSupportActionBar().setTitle("");
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowHomeEnabled( true );

        // The up arrow closes the screen without calling setResult, so the caller gets
        // RESULT_CANCELED unless an action has already set RESULT_OK.
        toolbar.setNavigationOnClickListener( this::onNavigationClick );

        final TextView toolTitle = findViewById( R.id.toolTitle );

        // The session fallback is evaluated even when the extra is present, because it is an
        // argument to getIntExtra, so a session user account must exist here.
        organisationId = getIntent().getIntExtra( "organisationId", SessionManager.getInstance().getUserAccount().getValue().getOrgId() );

        if( getIntent().hasExtra( "role" ) ) {
            role = getIntent().getStringExtra( "role" );
        }

        // Read from the same session holder that supplies the fallback org id above.
        currentUser = SessionManager.getInstance().getUserAccount().getValue();

        // Both this call and the one in loadLeave post to the spinner's queue, so this hide runs
        // first and cannot undo the later show.
        showProgress( false );
        // The checks run in this order, so an intent carrying both "leave" and "leaveId" is
        // rendered from the object and no request is sent.
        if( getIntent().hasExtra( "leave" ) ) { // Passing Leave Object Itself
            toolTitle.setText( getString( R.string.leave_request ) );
            final LeaveRequest leave = (LeaveRequest) getIntent().getSerializableExtra( "leave" );
            userId = leave.getUserId();
            leaveId = leave.getId();

            Log.d(TAG2, "userId : " + userId);

            // userId must already be set here, because the pending branch of showLeave compares it
            // with the session user.
            showLeave( leave );
        } else if( getIntent().hasExtra( "leaveId" ) ) { // Passing Just leaveId
            toolTitle.setText( getString( R.string.leave_request ) );

            // The details stay hidden until onLoadLeaveResult calls showLeave, which makes them
            // visible again.
            leaveDetailsLayout.setVisibility( GONE );
            // Missing extras default to 0, and that 0 goes into the GET URL unchanged.
            userId = getIntent().getIntExtra( "userId", 0 );
            leaveId = getIntent().getIntExtra( "leaveId", 0 );

            loadLeave();
        } else if( getIntent().hasExtra( "holiday" ) ) { // Passing Holiday Object
            toolTitle.setText( "Holiday Request" );
            final Holiday holiday = (Holiday) getIntent().getSerializableExtra( "holiday" );
            userId = holiday.getUserId();
            leaveId = holiday.getId();

            // As with a leave, userId is assigned before rendering because the pending check in
            // showHoliday reads it.
            showHoliday( holiday );
        }
        else if( getIntent().hasExtra( "holidayId" ) ) { // Passing holidayId
            toolTitle.setText( "Holiday Request" );
            // Hides the details and stores the ids from the "userId" and "holidayId" extras, each
            // defaulting to 0.
            leaveDetailsLayout.setVisibility( GONE );
            userId = getIntent().getIntExtra( "userId", 0 );
            leaveId = getIntent().getIntExtra( "holidayId", 0 );
        }
    }

    /**
     * Status matching below is exact and lowercase, so any other value, including a capitalised
     * one, leaves colours, buttons and listeners as the layout defines them.
     */
    private void showLeave( final LeaveRequest leave ) {
        leaveDetailsLayout.setVisibility( View.VISIBLE );

        userName.setText( leave.getEmployeeName() );
        leaveType.setText( leave.getLeaveName() );
        // appliedOn is parsed with a numeric zone offset pattern and reformatted for display; a
        // server value ending in "Z" must first be rewritten to "+0000", which onLoadLeaveResult
        // does for fetched leaves.
        appliedOn.setText( AppUtils.formatDate( AppUtils.parseDate( leave.getAppliedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ), "dd MMM, yyyy hh:mm aa" ) );

        // Equal from and till strings mean a one-day leave, shown as a single date row; otherwise
        // both ends are shown as a range. The raw strings are compared, so validFrom must be
        // non-null and both must use the same format.
        if( leave.getValidFrom().equals( leave.getValidTill() ) ) {
            dateRangeLayout.setVisibility( GONE );
            dateLayout.setVisibility( View.VISIBLE );

            date.setText( AppUtils.formatDate( AppUtils.parseDate( leave.getValidFrom(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
        } else {
            dateRangeLayout.setVisibility( View.VISIBLE );
            dateLayout.setVisibility( GONE );

            startDate.setText( AppUtils.formatDate( AppUtils.parseDate( leave.getValidFrom(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
            endDate.setText( AppUtils.formatDate( AppUtils.parseDate( leave.getValidTill(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
        }

        // For example, fullDay false with firstHalf true shows "First Half"; see formatDuration
        // for all cases.
        duration.setText( formatDuration( leave.isFullDay(), leave.isFirstHalf() ) );

        // Concatenating with "" hands setText a string; passing a bare int would make TextView
        // read it as a string resource id.
        balanceCount.setText( leave.getBalance() + "" );
        purpose.setText( leave.getUserRemark() );
        // A null or empty remark hides the whole purpose row rather than leaving a blank label.
        if( leave.getUserRemark() == null || leave.getUserRemark().isEmpty() ) {
            purposeLayout.setVisibility( GONE );
        }

        reportingTo.setText( leave.getReportingManager() );

        // Capitalises only the first letter for display, so "pending" becomes "Pending"; the guard
        // keeps substring away from a null or empty status. The comparisons below still use the
        // raw lowercase value.
        if( leave.getStatus() != null && leave.getStatus().length() > 0 ) {
            final String statusText = leave.getStatus().substring( 0, 1 ).toUpperCase() + leave.getStatus().substring( 1 );
            status.setText( statusText );
        }

        // Approved: nothing more can be done, so all three buttons go; the remark row is shown
        // read-only only when a non-empty remark exists.
        if( "approved".equals( leave.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorGreen ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );

            commentText.setText( leave.getApproverRemark() );

            if( leave.getApproverRemark() == null || leave.getApproverRemark().equals( "" ) ) {
                approverRemarkLayout.setVisibility( View.GONE );
            } else {
                approverRemarkLayout.setVisibility( View.VISIBLE );
                commentText.setVisibility( View.VISIBLE );
                commentInput.setVisibility( View.GONE );
            }

            // Both approved and rejected take the actioner from getApprovedBy; only the label
            // beside it differs.
            adminName.setText( leave.getApprovedBy() );
            actionedBy.setText( "Approved By" );
        } else if( "cancelled".equals( leave.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorBlack ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );
            approverRemarkLayout.setVisibility( View.GONE );
            actionedByLayout.setVisibility( GONE );

        } else if( "rejected".equals( leave.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorRed ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );
            approverRemarkLayout.setVisibility( View.VISIBLE );
            commentText.setVisibility( View.VISIBLE );
            commentInput.setVisibility( View.GONE );

            adminName.setText( leave.getApprovedBy() );
            actionedBy.setText( "Rejected By" );
            commentText.setText( leave.getApproverRemark() );
        } else if( "pending".equals( leave.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorPrimary ) );

            actionedByLayout.setVisibility( GONE );

            approvedButton.setOnClickListener( this::onApproveClick );
            rejectedButton.setOnClickListener( this::onRejectClick );
            withdrawButton.setOnClickListener( this::onWithdrawLeaveClick );

            // An end user, or a manager whose org user id equals the request's userId, sees only
            // withdraw; any other case gets the remark input with approve and reject. Example:
            // role "Manager", userId 42, session org user id 42 gives withdraw only; the same role
            // with session id 7 gives approve and reject, as does any role string other than these
            // two.
            if( "end_user".equals( role ) || ( "manager".equalsIgnoreCase( role ) && userId == SessionManager.getInstance().getUserAccount().getValue().getUserInfo().getOrgUserId() ) ) {
                approverRemarkLayout.setVisibility( GONE );
                approvedButton.setVisibility( GONE );
                rejectedButton.setVisibility( GONE );
                withdrawButton.setVisibility( View.VISIBLE );
            } else{
                approverRemarkLayout.setVisibility( View.VISIBLE );
                commentText.setVisibility( View.GONE );
                commentInput.setVisibility( View.VISIBLE );
                approvedButton.setVisibility( View.VISIBLE );
                rejectedButton.setVisibility( View.VISIBLE );
                withdrawButton.setVisibility( GONE );
            }
        }
    }

    /**
     * Mirrors showLeave for a Holiday, except that the duration row is hidden and the pending
     * handlers send PUTs to the holiday endpoint.
     */
    private void showHoliday( final Holiday holiday ) {
        leaveDetailsLayout.setVisibility( View.VISIBLE );

        userName.setText( holiday.getEmployeeName() );
        leaveType.setText( holiday.getHolidayName() );
        appliedOn.setText( AppUtils.formatDate( AppUtils.parseDate( holiday.getAppliedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ" ), "dd MMM, yyyy hh:mm aa" ) );

        if( holiday.getValidFrom().equals( holiday.getValidTill() ) ) {
            dateRangeLayout.setVisibility( GONE );
            dateLayout.setVisibility( View.VISIBLE );

            date.setText( AppUtils.formatDate( AppUtils.parseDate( holiday.getValidFrom(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
        } else {
            dateRangeLayout.setVisibility( View.VISIBLE );
            dateLayout.setVisibility( GONE );

            startDate.setText( AppUtils.formatDate( AppUtils.parseDate( holiday.getValidFrom(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
            endDate.setText( AppUtils.formatDate( AppUtils.parseDate( holiday.getValidTill(), "yyyy-MM-dd" ), "dd MMM, yyyy" ) );
        }


        // Duration is never filled for a holiday; the row is hidden instead.
        durationLayout.setVisibility( GONE );
        balanceCount.setText( holiday.getBalance() + "" );
        purpose.setText( holiday.getUserRemark() );
        if( holiday.getUserRemark() == null || holiday.getUserRemark().isEmpty() ) {
            purposeLayout.setVisibility( GONE );
        }

        reportingTo.setText( holiday.getReportingManager() );

        if( holiday.getStatus() != null && holiday.getStatus().length() > 0 ) {
            final String statusText = holiday.getStatus().substring( 0, 1 ).toUpperCase() + holiday.getStatus().substring( 1 );
            status.setText( statusText );
        }

        if( "approved".equals( holiday.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorGreen ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );

            commentText.setText( holiday.getApproverRemark() );

            if( holiday.getApproverRemark() == null || holiday.getApproverRemark().equals("") ) {
                approverRemarkLayout.setVisibility( View.GONE );
            } else {
                approverRemarkLayout.setVisibility( View.VISIBLE );
                commentText.setVisibility( View.VISIBLE );
                commentInput.setVisibility( View.GONE );
            }

            adminName.setText( holiday.getApprovedBy() );
            actionedBy.setText( "Approved By" );
        } else if( "cancelled".equals( holiday.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorBlack ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );
            approverRemarkLayout.setVisibility( View.GONE );
            actionedByLayout.setVisibility( GONE );

        } else if( "rejected".equals( holiday.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorRed ) );
            approvedButton.setVisibility( GONE );
            rejectedButton.setVisibility( GONE );
            withdrawButton.setVisibility( GONE );

            approverRemarkLayout.setVisibility( View.VISIBLE );
            commentText.setVisibility( View.VISIBLE );
            commentInput.setVisibility( View.GONE );

            adminName.setText( holiday.getApprovedBy() );
            actionedBy.setText( "Rejected By" );
            commentText.setText( holiday.getApproverRemark() );
        } else if( "pending".equals( holiday.getStatus() ) ) {
            status.setTextColor( getResources().getColor( R.color.colorPrimary ) );

            actionedByLayout.setVisibility( GONE );

            // Same visibility rules as showLeave, but the listeners route to the holiday handlers.
            approvedButton.setOnClickListener( this::onApproveHolidayClick );
            rejectedButton.setOnClickListener( this::onRejectHolidayClick );
            withdrawButton.setOnClickListener( this::onWithdrawHolidayClick );

            if( "end_user".equals( role ) || ( "manager".equalsIgnoreCase( role ) && userId == SessionManager.getInstance().getUserAccount().getValue().getUserInfo().getOrgUserId() ) ) {
                approverRemarkLayout.setVisibility( GONE );
                approvedButton.setVisibility( GONE );
                rejectedButton.setVisibility( GONE );
                withdrawButton.setVisibility( View.VISIBLE );
            } else{
                approverRemarkLayout.setVisibility( View.VISIBLE );
                commentText.setVisibility( View.GONE );
                commentInput.setVisibility( View.VISIBLE );
                approvedButton.setVisibility( View.VISIBLE );
                rejectedButton.setVisibility( View.VISIBLE );
                withdrawButton.setVisibility( GONE );
            }
        }
    }

    /**
     * Fetches one leave with a GET built from organisationId, userId and leaveId, all of which
     * onCreate sets before calling this; onLoadLeaveResult receives the response and renders it.
     */
    private void loadLeave() {
        // /v2/organisations/:organisationId/users/:userId/leaves/:userLeaveId
        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/leaves/" + leaveId;

        // Shown before sending so the spinner covers the fetch until the callback hides it.
        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                getUrl(
                        url,
                        this::onLoadLeaveResult
                );
    }

    /**
     * Re-runs the same GET with unchanged fields; passed as the retry action of the
     * no-connectivity screen.
     */
    private void retryLoadLeave() {
        loadLeave();
    }
    /**
     * Three outcomes in order: success renders the leave found under message.leave; a result with
     * no JSON is treated as a connectivity failure and offers a retry; any other failure shows the
     * server's "message" text, empty if absent, in an error dialog.
     */
    private void onLoadLeaveResult( final ApiResult result ) {
        // Hidden first so every branch below leaves the spinner off.
        showProgress( false );

        if( result.isSuccess() ) {
            // Gson maps the leave JSON's field names onto LeaveRequest.
            final Gson mapper = new GsonBuilder().create();

            final JSONObject mObj = result.getJson().optJSONObject( "message" );
            final JSONObject leaveObj = mObj.optJSONObject( "leave" );

            try {
                // Replaces only a trailing "Z" with "+0000", e.g. "…12:30:00.000Z" becomes
                // "…12:30:00.000+0000", so appliedOn matches the numeric offset the "…SSSZ"
                // pattern in showLeave expects. If appliedOn is absent, getString throws, the
                // catch ignores it and the object is mapped unchanged.
                leaveObj.put( "appliedOn", leaveObj.getString( "appliedOn" ).replaceAll("Z$", "+0000") );
            } catch (JSONException e) {
                // Ignoring for now
            }

            // Goes through a string because Gson reads JSON text, not org.json objects.
            showLeave( mapper.fromJson( leaveObj.toString(), LeaveRequest.class ) );

            return;
        }

        // A result with no JSON body at all is read as no connection, as distinct from a server
        // error that returned JSON.
        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInActivity(
                    this,
                    this::retryLoadLeave
            );

            return;
        }

        // The Exception only carries the text into the dialog; it is never thrown.
        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }


    private void onNavigationClick( final View view ) {
        finish();
    }

    /**
     * An empty remark is sent as null; org.json removes a key when put is given a null value, so
     * the approve payload then has no approverRemark field.
     */
    private void onApproveClick( final View view ) {
        approveLeave( commentInput.getText().toString().equals("") ? null : commentInput.getText().toString() );
    }

    /**
     * Re-sends the approval with the remark captured by the first attempt, not the current text of
     * the input box.
     */
    private void retryApproveLeave( final String remark ) {
        approveLeave( remark );
    }

    /**
     * Handles the approve POST. On success it sets RESULT_OK and schedules finish 1000 ms later so
     * the snackbar is briefly visible; finish is scheduled before the snackbar so a snackbar
     * failure cannot keep the screen open.
     */
    private void onApproveLeaveResponse( final String remark, final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );

            // An IllegalArgumentException from building or showing the snackbar is swallowed; the
            // result and the scheduled finish already stand.
            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, root, "Leave approved successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        // The retry lambda closes over the same remark, so retrying sends an identical payload.
        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInDialog(
                    LeaveRequestActivity.this,
                    () -> {
                        LeaveRequestActivity.this.retryApproveLeave( remark );
                    }
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }

    /**
     * Rejection requires a remark: an empty box shows an error dialog and nothing is sent, so
     * unlike approval the remark is never null in the payload.
     */
    private void onRejectClick( final View view ) {
        if( commentInput.getText() == null || commentInput.getText().toString().equals( "" ) ) {

            new AlertDialog.Builder( this ).
                    setTitle( "Error" ).
                    setMessage( "Please enter reason for rejection" ).
                    setPositiveButton( android.R.string.ok, null ).
                    show();

            return;
        }

        rejectLeave( commentInput.getText().toString() );
    }

    /**
     * Re-sends the rejection with the remark captured by the first attempt.
     */
    private void retryRejectLeave( final String remark ) {
        rejectLeave( remark );
    }

    /**
     * Same outcome handling as onApproveLeaveResponse, except that the snackbar is anchored to the
     * window's decor view rather than root.
     */
    private void onRejectLeaveResult( final String remark, final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );
            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, getWindow().getDecorView(), "Leave rejected successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInDialog(
                    LeaveRequestActivity.this,
                    () -> {
                        LeaveRequestActivity.this.retryRejectLeave( remark );
                    }
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }






    /***************************************************************************************
     * 
     * API for Leave Management
     * 
     *************************************************************************************/


    private void approveLeave( final String remark ) {
        // /v2/organisations/:organisationId/users/:userId/leaves/:userLeaveId/processLeave

        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/leaves/" + leaveId +
                "/processLeave";

        // Posts to processLeave with status "approved"; reject and withdraw use the same endpoint
        // and differ only in the status and remark. org.json throws here only for a null name or a
        // non-finite number, neither of which occurs, so the empty catch is not reached.
        final JSONObject payload = new JSONObject();
        try {
            payload.put( "status", "approved" );
            payload.put( "approverRemark", remark );
        } catch (JSONException e) {
        }

        // Shown before sending; each result handler hides it as its first step.
        showProgress( true );
        // The lambda keeps the remark so the result handler can pass it to the retry path.
        ApiClient.getInstance( LeaveRequestActivity.this ).
                postJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onApproveLeaveResponse( remark, result );
                        }
                );
    }

    /**
     * Same endpoint and method as approveLeave with status "rejected"; the remark is non-empty
     * because onRejectClick checks it and the retry passes the same value back.
     */
    private void rejectLeave( final String remark ) {
        // /v2/organisations/:organisationId/users/:userId/leaves/:userLeaveId/processLeave

        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/leaves/" + leaveId +
                "/processLeave";

        final JSONObject payload = new JSONObject();
        try {
            payload.put( "status", "rejected" );
            payload.put( "approverRemark", remark );
        } catch (JSONException e) {
        }

        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                postJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onRejectLeaveResult( remark, result );
                        }
                );
    }

    /**
     * Only the positive button leads to withdrawLeave; the negative button just dismisses the
     * dialog.
     */
    private void onWithdrawLeaveClick( final View view ) {
        new AlertDialog.Builder( this ).
                setTitle( "Confirm Leave Withdrawal" ).
                setMessage( "Are you sure?" ).
                setPositiveButton( android.R.string.yes,this::onWithdrawLeaveConfirmed ).
                setNegativeButton( android.R.string.no, null ).
                show();
    }

    /**
     * The dialog parameters are unused; the signature matches the dialog click listener so it can
     * be passed as a method reference.
     */
    private void onWithdrawLeaveConfirmed( final DialogInterface dialog, final int whichButton ) {
        withdrawLeave();
    }

    /**
     * Withdrawal posts status "cancelled" to processLeave and sends no remark.
     */
    private void withdrawLeave() {
        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/leaves/" + leaveId +
                "/processLeave";

        final JSONObject payload = new JSONObject();
        try {
            payload.put( "status", "cancelled" );
        } catch (JSONException e) {
        }

        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                postJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onWithdrawLeaveResult( result );
                        }
                );
    }


    /**
     * Re-sends the same withdrawal; it needs no arguments because the payload is rebuilt from the
     * fields.
     */
    private void retryWithdrawLeave() {
        withdrawLeave();
    }

    /**
     * Like loadLeave, and unlike approve and reject, a connectivity failure here uses
     * showInActivity.
     */
    private void onWithdrawLeaveResult( final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            // Finishes one second after success, as the other actions do, leaving time for the
            // snackbar.
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );

            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, root, "Leave Withdrawn successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInActivity(
                    LeaveRequestActivity.this,
                    LeaveRequestActivity.this::retryWithdrawLeave
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }

    /**
     * Applies the actual visibility change; called only from the Runnable posted by showProgress.
     */
    private void setProgressVisible( final boolean visible ) {
        progressSpinner.setVisibility( visible ? View.VISIBLE : GONE );
    }

    /**
     * View.post runs the change on the UI thread in call order, so callers on any thread can use
     * this and a later call always wins.
     */
    private void showProgress( final boolean show ) {
        progressSpinner.post(
                () -> {
                    LeaveRequestActivity.this.setProgressVisible( show );
                }
        );
    }

    /**
     * A full day wins over the half flag: (true, any) gives "Full Day", (false, true) gives "First
     * Half", (false, false) gives "Second Half".
     */
    private String formatDuration( final boolean fullDay, final boolean firstHalf ) {
        return fullDay ? "Full Day" : ( firstHalf ? "First Half" : "Second Half" );
    }








    /***************************************************************************************
     *
     * API for Holiday Management
     *
     *************************************************************************************/

    private void onApproveHolidayClick( final View view ) {
        // As with leave approval, an empty box becomes a null remark, which drops the
        // approverRemark key from the payload.
        approveHoliday( commentInput.getText().toString().equals("") ? null : commentInput.getText().toString() );
    }

    /**
     * Re-sends the holiday approval with the remark captured by the first attempt.
     */
    private void retryApproveLeaveFromHoliday( final String remark ) {
        approveHoliday( remark );
    }

    /**
     * Same outcome handling as leave approval: RESULT_OK with finish one second later, a retry
     * dialog when no JSON came back, otherwise the server's message.
     */
    private void onApproveHolidayResult( final String remark, final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );
            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, root, "Holiday approved successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInDialog(
                    LeaveRequestActivity.this,
                    () -> {
                        LeaveRequestActivity.this.retryApproveLeaveFromHoliday( remark );
                    }
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }

    /**
     * Holiday actions PUT to the holiday path ending in processAppliedHoliday rather than POST to
     * processLeave, and they repeat the id in the body.
     */
    private void approveHoliday( final String remark ) {
        // /v2/organisations/:organisationId/users/:userId/holiday/:userHolidayId/processAppliedHoliday

        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/holiday/" + leaveId +
                "/processAppliedHoliday";

        final JSONObject payload = new JSONObject();
        try {
            // In holiday modes leaveId holds the holiday id, so the URL segment and userHolidayId
            // are the same number.
            payload.put("userHolidayId", leaveId);
            payload.put( "status", "approved" );
            payload.put( "approverRemark", remark );
        } catch (JSONException e) {
        }

        // Spinner shown before the PUT; onApproveHolidayResult hides it.
        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                putJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onApproveHolidayResult( remark, result );
                        }
                );
    }

    /**
     * Same rule as leave rejection: no request is sent without a remark.
     */
    private void onRejectHolidayClick( final View view ) {
        if( commentInput.getText() == null || commentInput.getText().toString().equals( "" ) ) {

            new AlertDialog.Builder( this ).
                    setTitle( "Error" ).
                    setMessage( "Please enter reason for rejection" ).
                    setPositiveButton( android.R.string.ok, null ).
                    show();

            return;
        }

        rejectHoliday( commentInput.getText().toString() );
    }

    /**
     * Re-sends the holiday rejection with the remark captured by the first attempt.
     */
    private void retryRejectWithRemark( final String remark ) {
        rejectHoliday( remark );
    }

    /**
     * Like leave rejection, the success snackbar is anchored to the window's decor view.
     */
    private void onRejectHolidayResult( final String remark, final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );
            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, getWindow().getDecorView(), "Holiday rejected successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInDialog(
                    LeaveRequestActivity.this,
                    () -> {
                        LeaveRequestActivity.this.retryRejectWithRemark( remark );
                    }
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }

    /**
     * Mirrors approveHoliday with status "rejected"; the remark is non-empty because
     * onRejectHolidayClick checks it.
     */
    private void rejectHoliday( final String remark ) {
        // /v2/organisations/:organisationId/users/:userId/holiday/:userHolidayId/processAppliedHoliday

        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/holiday/" + leaveId +
                "/processAppliedHoliday";

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userHolidayId", leaveId);
            payload.put("status","rejected");
            payload.put("approverRemark",remark);
        } catch (JSONException e) {

        }

        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                putJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onRejectHolidayResult( remark, result );
                        }
                );
    }

    /**
     * Only the positive button leads to withdrawHoliday; the negative button just dismisses.
     */
    private void onWithdrawHolidayClick( final View view ) {
        new AlertDialog.Builder( this ).
                setTitle( "Confirm Withdrawal" ).
                setMessage( "Are you sure?" ).
                setPositiveButton( android.R.string.yes,this::onWithdrawHolidayConfirmed ).
                setNegativeButton( android.R.string.no, null ).
                show();
    }

    /**
     * The dialog parameters are unused; the signature lets it serve as the positive button's
     * listener.
     */
    private void onWithdrawHolidayConfirmed( final DialogInterface dialog, final int whichButton ) {
        withdrawHoliday();
    }

    /**
     * Withdrawal PUTs status "cancelled" with userHolidayId and no remark.
     */
    private void withdrawHoliday() {
        // /v2/organisations/:organisationId/users/:userId/holiday/:userHolidayId/processAppliedHoliday
        final String url = ConfigStore.getInstance( getApplicationContext() ).getBaseApiUrl() +
                "/leaveManagement/v2/organisations/" + organisationId +
                "/users/" + userId +
                "/holiday/" + leaveId +
                "/processAppliedHoliday";

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userHolidayId", leaveId);
            payload.put("status","cancelled");
        } catch (JSONException e) {
        }
        showProgress( true );
        ApiClient.getInstance( LeaveRequestActivity.this ).
                putJson(
                        url,
                        payload,
                        ( result ) -> {
                            LeaveRequestActivity.this.onWithdrawHolidayResult( result );
                        }
                );
    }


    /**
     * Re-sends the same withdrawal; the payload is rebuilt from the fields.
     */
    private void retryWithdrawHoliday() {
        withdrawHoliday();
    }

    /**
     * Handles the withdraw PUT; on a connectivity failure it uses showInActivity with
     * retryWithdrawHoliday, like leave withdrawal.
     */
    private void onWithdrawHolidayResult( final ApiResult result ) {
        showProgress( false );

        if( result.isSuccess() ) {
            setResult( RESULT_OK );
            // Closes one second after success with RESULT_OK already set, so the caller learns
            // that something changed.
            new Handler().postDelayed( LeaveRequestActivity.this::finish, 1000 );

            try {
                new SnackbarFactory()
                        .createCheckedSnackbar( LeaveRequestActivity.this, root, "Leave Withdrawn successfully" )
                        .show();
            } catch( IllegalArgumentException e ) {}

            return;
        }

        if( result.getJson() == null ) {
            NoConnectivityDialogs.showInActivity(
                    LeaveRequestActivity.this,
                    LeaveRequestActivity.this::retryWithdrawHoliday
            );

            return;
        }

        final Exception exception = new Exception( result.getJson().optString( "message" ) );
        new AlertDialog.Builder( LeaveRequestActivity.this ).
                setTitle( "Error" ).
                setMessage( exception.getMessage() ).
                setPositiveButton( android.R.string.ok, null ).
                show();
    }
}
