package com.renvinia.smartaccess.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.text;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs A1 to A6: the start and the ways to sign in, from the launcher, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class LoginTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    private Login passwordStep(String nationalNumber) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        return login;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A1, A3: a fresh start opens Login; the right password runs Splash's chain and opens Main. */
    @Test
    public void passwordSignInOpensMainWithTheOrganisation() {
        Login login = passwordStep("9876500005");
        assertFalse(shown(login, R.id.phoneLayout));
        type(login, R.id.input_password, "User@12345");
        login.loginButtonLayout.performClick();

        run.next(Splash.class);
        Main main = run.next(Main.class);
        assertEquals("Harbour Point Offices", main.getTitle().toString());
        for (String path : new String[]{"/v2/organisationManagement/users/profile", "/userManagement/v1/app/device/info",
                "/organisationManagement/v3/organisations", "/identityManagement/v2/oauth/token"}) {
            assertTrue(path, run.calls(path) > 0);
        }
        run.until("the push endpoint", () -> run.calls("/v2/notificationManagement/registerARN") > 0);
        run.until("the SDK login and poll", () -> run.calls("/mobileManagement/v2/mobile/") > 0);
    }

    /** A2, A3: an unknown number, an empty field and a wrong password are refused. */
    @Test
    public void refusals() {
        Login login = run.launch(Login.class);
        enterPhone(login, "");
        assertEquals(0, run.calls("/multiCloud"));
        enterPhone(login, "9876599999");
        run.until("the phone error", () -> "User does not exist".equals(String.valueOf(login.phoneInputLayout.getError())));
        assertTrue(shown(login, R.id.phoneLayout));

        enterPhone(login, "9876500005");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, "Wrong@12345");
        login.loginButtonLayout.performClick();
        run.until("the error", () -> "Invalid Password".equals(dialogMessage()));
        assertFalse(shown(login, R.id.progressSpinner));
    }

    /** A wrong OTP is refused and leads back to the password step. */
    @Test
    public void wrongOtp() {
        Login login = passwordStep("9876500005");
        login.otpLoginButton.performClick();
        run.until("the OTP step", () -> shown(login, R.id.otpView));
        login.otpView.setText("000000");
        run.until("the error", () -> "Incorrect OTP".equals(dialogMessage()));
        assertTrue(shown(login, R.id.input_layout_password));
    }

    /** Without an answer from the cloud, Login offers the connection dialog. */
    @Test
    public void noConnectionOffersRetry() {
        Login login = run.launch(Login.class);
        run.backend.stop();
        enterPhone(login, "9876500005");
        run.until("the retry dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnRetry) != null);
    }

    /** A4: sign-in with an OTP; resend issues a new one, and only the new one is taken. */
    @Test
    public void otpSignInAndResend() {
        Login login = passwordStep("9876500005");
        login.otpLoginButton.performClick();
        run.until("the OTP step", () -> shown(login, R.id.otpView) && run.backend.lastOtp("+919876500005") != null);
        String first = run.backend.lastOtp("+919876500005");

        run.until("resend", () -> login.resendButton.isEnabled());
        login.resendButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("a new OTP", () -> !first.equals(run.backend.lastOtp("+919876500005")));
        login.otpView.setText(run.backend.lastOtp("+919876500005"));

        run.next(Splash.class);
        run.next(Main.class);
    }

    /** A5: forgot password, then sign-in with the new one. */
    @Test
    public void forgotPasswordThenSignIn() {
        Login login = passwordStep("9876500005");
        login.forgotPasswordView.performClick();
        run.until("the OTP", () -> run.backend.lastOtp("+919876500005") != null && shown(login, R.id.otpView));
        login.otpView.setText(run.backend.lastOtp("+919876500005"));
        run.until("the new password step", () -> shown(login, R.id.input_layout_cpassword));
        type(login, R.id.input_password, "Fresh@12345");
        type(login, R.id.input_cpassword, "Fresh@12345");
        login.loginButtonLayout.performClick();

        run.next(Splash.class);
        run.next(Main.class);
        assertTrue(run.backend.checkPassword("+919876500005", "Fresh@12345"));
    }

    /** A6: a number that is not signed up goes through OTP (with a resend) and Signup, then signs in. */
    @Test
    public void newNumberThroughOtpAndSignup() {
        Login login = run.launch(Login.class);
        enterPhone(login, "9876500006");
        OTP otp = run.next(OTP.class);
        String first = run.backend.lastOtp("+919876500006");
        run.until("resend", () -> otp.findViewById(R.id.resendText).isClickable());
        otp.findViewById(R.id.resendText).performClick();
        run.until("a new OTP", () -> !first.equals(run.backend.lastOtp("+919876500006")));
        ((com.mukesh.OtpView) otp.findViewById(R.id.otp_view)).setText(run.backend.lastOtp("+919876500006"));
        otp.findViewById(R.id.verifyButton).performClick();

        Signup signup = run.next(Signup.class);
        assertNotEquals("", text(signup, R.id.input_phone));
        type(signup, R.id.input_name, "Farid Shah");
        type(signup, R.id.input_email, "farid@example.com");
        type(signup, R.id.input_password, "Farid@12345");
        type(signup, R.id.input_cpassword, "Farid@12345");
        signup.findViewById(R.id.signupButton).performClick();

        run.next(Splash.class);
        run.next(Main.class);
        assertTrue(run.backend.checkPassword("+919876500006", "Farid@12345"));
    }
}
