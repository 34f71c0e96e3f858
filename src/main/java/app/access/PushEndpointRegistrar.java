package app.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.User;
import io.realm.Realm;

/**
 * Handles app endpoint registration/updates in AWS SNS
 */
public class PushEndpointRegistrar{

    private final String tag = this.getClass().getSimpleName();
    Context context;
    private String endpointArn;
    private AmazonSNSClient snsClient;
    private String platformAppArn;
    private String token;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * The SNS region comes from ConfigStore's cloud region. Regions.fromName throws
     * IllegalArgumentException for a name it does not know.
     */
    public PushEndpointRegistrar(Context context,
                                 String platformAppArn,
                                 String token,
                                 CognitoCachingCredentialsProvider credProvider) {
        this.context = context;
        this.platformAppArn = platformAppArn;
        this.token = token;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is kept for the object's lifetime and reused by every save.
        this.editor = prefs.edit();
        this.snsClient = new AmazonSNSClient(credProvider);

        // Use the configured cloud region for the SNS client.
        this.snsClient.setRegion(Region.getRegion(Regions.fromName(ConfigStore.getInstance(context.getApplicationContext()).getCloudRegion())));
    }

    /**
     * Creates a new endpoint ARN.
     *
     * @param token
     *            unique identifier created by notification service for an
     *            app/device combo.
     * @return the newly created endpoint ARN
     */
    private String createPlatformEndpoint(String token) {
        String endpointArn;
        try {
            Log.i(tag, "Creating platform endpoint with token " + token);
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(platformAppArn).withToken(token);
            endpointArn = snsClient.createPlatformEndpoint(cpeReq).getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            // SNS reports a duplicate token as an error that carries the existing ARN. The regex
            // pulls that ARN out so it can be reused. Any other InvalidParameterException
            // propagates to the caller.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token;
                // use the existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        saveEndpointArn(endpointArn);
        return endpointArn;
    }

    private void logResult(ApiResult result){
        Log.d(tag, result.isSuccess() ? "success : " + result.getJson() : "error : " + result.getJson());
    }

    /**
     * notifyServerOfEndpoint - POST the endpoint ARN to the server.
     * Runs on a separate thread.
     */
    private void notifyServerOfEndpoint(){
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only the first stored User is used. With no user, nothing is posted.
            User currentUser = realm.where(User.class).findAll().first(null);
            if(currentUser == null)
                return;

            JSONObject postData = new JSONObject();
            postData.put("endpointARN", getStoredEndpointArn());
            postData.put("userId", currentUser.getId());

            String url = ConfigStore.getInstance(context).getBaseApiUrl()+"/v2/notificationManagement/registerARN";
            ApiClient.getInstance(context).postJson(url, postData, this::logResult);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the endpoint ARN to memory and to Shared Preferences.
     *
     * @param endpointArn String
     */
    private void saveEndpointArn(String endpointArn) {
        editor.putString("snsArnStorage", endpointArn);
        editor.apply();
        this.endpointArn = endpointArn;
    }

    /**
     * Based on whether or not any changes need to be made to the user's
     * notification registration, performs the necessary actions, then notifies
     * the server to register/update the endpoint ARN in the database.
     */
    public void checkEndpointRegistration() {
        // The steps run in this order: create an endpoint if none is stored, read its attributes,
        // recreate it if SNS no longer has it, then update the token and Enabled flag if they
        // differ. The server is notified if any of these steps changed something.
        String endpointArn = getStoredEndpointArn();
        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);
        boolean notifyNeeded = false;
        if (createNeeded) {
            endpointArn = createPlatformEndpoint(this.token);
            if (endpointArn == null) return;
            createNeeded = false;
            // The endpoint was just created, so the server must be notified.
            notifyNeeded = true;
        }

        Log.i(tag, "Retrieving platform endpoint data...");
        // Look up the platform endpoint and make sure the data in it is current, even if
        // it was just created.
        try {
            GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest()
                    .withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes = snsClient.getEndpointAttributes(geaReq);

            // An update is needed when the stored token differs from the current one or Enabled is
            // anything other than "true" (case ignored).
            updateNeeded = !geaRes.getAttributes().get("Token").equals(this.token)
                    || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");

        } catch (NotFoundException nfe) {
            // We had a stored ARN, but the platform endpoint associated with it
            // disappeared.
            createNeeded = true;
        } catch(Exception e){
            e.printStackTrace();
        }

        // Only the NotFoundException path reaches here. updateNeeded stays false on that path, so
        // a fresh endpoint is not updated as well.
        if (createNeeded){
            endpointArn = createPlatformEndpoint(this.token);
            if (endpointArn == null) return;
            notifyNeeded = true;
        }


        Log.i(tag, "updateNeeded = " + updateNeeded);
        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            Log.i(tag, "Updating platform endpoint " + endpointArn);
            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", this.token);
            attribs.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            // This call is outside any try, so its exceptions reach the caller and skip the
            // notification below.
            snsClient.setEndpointAttributes(saeReq);

            // The endpoint was updated, so the server must be notified.
            notifyNeeded = true;

        }

        // The POST runs on a new thread so the network call stays off the caller's thread.
        if (notifyNeeded){
            // POST the endpoint ARN to the server if one has just been created / updated
            new Thread(this::notifyServerOfEndpoint).start();
        }
    }

    /**
     * Retrieves the device's endpoint ARN from Shared Preferences.
     *
     * @return String
     */
    public String getStoredEndpointArn(){
        // Reading the ARN also refreshes the in-memory copy.
        endpointArn = prefs.getString("snsArnStorage", null);
        return endpointArn;
    }
}
