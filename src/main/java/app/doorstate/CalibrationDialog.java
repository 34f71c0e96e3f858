/*
 * Shows a title-less calibration walkthrough with four panels: an intro step with start and
 * do-later buttons, a calibrating step, a success step, and an error panel with retry and cancel.
 * A looping video plays in a square holder throughout. The caller drives the flow by calling
 * showCalibrating, then showSuccess or showError. These methods only swap panel visibility and use
 * views found in onCreate, so they work only after the dialog has been created. The start and
 * retry buttons share one listener, which must be supplied through setRetryListener before
 * onCreate runs.
 */
package app.doorstate;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;

import app.main.AppUtils;

public class CalibrationDialog extends Dialog {

    private LinearLayout step1Layout,step2Layout,step3Layout,errorLayout;
    private MaterialButton doLaterButton,startButton,retryButton,cancelButton;
    /**
     * Copied onto the start and retry buttons only in onCreate. Setting it later does not reach
     * them, and if it is still null at that point neither button reacts to clicks.
     */
    private View.OnClickListener retryListener;
    /**
     * These public views stay null until onCreate has run.
     */
    public FloatingActionButton closeButton;
    public TextView calibrationMessage, calibratingText, errorText, successText;

    public CalibrationDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android refuses window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_calibration);

        closeButton = findViewById(R.id.close);
        calibrationMessage = findViewById(R.id.calibrationMessage);
        calibratingText = findViewById(R.id.tvCalibrating);
        successText = findViewById(R.id.tvCalibratingSuccess);
        errorText = findViewById(R.id.tvCalibratingError);
        step1Layout = findViewById(R.id.step1);
        step2Layout = findViewById(R.id.step2);
        step3Layout = findViewById(R.id.step3);
        errorLayout = findViewById(R.id.error);
        FrameLayout videoHolder = findViewById(R.id.videoHolder);
        doLaterButton = findViewById(R.id.doLaterCalibration);
        startButton = findViewById(R.id.startCalibration);
        retryButton = findViewById(R.id.retry);
        cancelButton = findViewById(R.id.cancel);

        doLaterButton.setTypeface(AppUtils.boldTypeface);
        startButton.setTypeface(AppUtils.boldTypeface);
        retryButton.setTypeface(AppUtils.boldTypeface);
        cancelButton.setTypeface(AppUtils.boldTypeface);

        // The video is added once the holder has been measured, so it can be sized as a square
        videoHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the video view is added on the first layout pass only; later
                // passes would otherwise stack more video views.
                videoHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                VideoView videoView = new VideoView(getContext());
                // Both sides take the holder width, so a holder 600 px wide gets a 600 x 600
                // video.
                videoView.setLayoutParams(new FrameLayout.LayoutParams(videoHolder.getWidth(), videoHolder.getWidth()));
                videoHolder.addView(videoView);
                // Places the video surface above the dialog window so it is not hidden behind it.
                videoView.setZOrderOnTop(true);
                videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/2131689472"));
                // Playback starts only once the media is prepared, and looping keeps it running
                // while the dialog is open.
                videoView.setOnPreparedListener((MediaPlayer mp) -> {
                    mp.setLooping(true);
                    videoView.start();
                });
            }
        });

        calibrationMessage.setTypeface(AppUtils.mediumTypeface);
        calibratingText.setTypeface(AppUtils.mediumTypeface);
        successText.setTypeface(AppUtils.mediumTypeface);
        errorText.setTypeface(AppUtils.mediumTypeface);

        closeButton.setOnClickListener(this::onCloseClicked);
        // Start and retry share the same listener, so a first start and a retry run the same
        // caller code.
        startButton.setOnClickListener(retryListener);
        doLaterButton.setOnClickListener(this::onDoLaterClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        retryButton.setOnClickListener(retryListener);
    }

    /**
     * Close, do-later and cancel all just dismiss the dialog.
     */
    private void onCloseClicked(View view) {
        this.dismiss();
    }

    private void onDoLaterClicked(View view) {
        this.dismiss();
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    /**
     * Hides only the calibrating panel, so the intro and success panels keep whatever visibility
     * they already had.
     */
    public void showError(String errorMessage) {
        step2Layout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(errorMessage);
    }

    public void setRetryListener(View.OnClickListener listener) {
        this.retryListener = listener;
    }

    /**
     * Hides both the intro and the error panel, so the method serves a first start and a retry
     * from the error panel alike. A null model is formatted as an empty string.
     */
    public void showCalibrating(String model) {
        step1Layout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        TextView calibratingTextView = step2Layout.findViewById(R.id.tvCalibrating);
        calibratingTextView.setText(getContext().getString(R.string.calibrating_please_wait, model == null ? "" : model));
        step2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the calibrating panel for the success panel and leaves the error panel as it is.
     */
    public void showSuccess() {
        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.VISIBLE);
    }
}
