package app.access;

import android.app.Activity;
import android.net.Uri;

import com.renvinia.smartaccess.Activities.Main;
import com.renvinia.smartaccess.Activities.UserDetails;
import com.renvinia.smartaccess.Activities.VisitorDetails;

/**
 * Maps deep link paths to the activities that handle them.
 */
public class DeepLinkRouter {
    /**
     * Returns the activity class for the link's path, or null if the path is not registered.
     * @param link
     * @return <Activity>Class
     */
    public static Class<? extends Activity> getActivityClassForPath(String link){
        String path = Uri.parse(link).getPath();
        if(path == null){
            return null;
        }
        switch(path){
            case "/main":
                return Main.class;
            case "/user/deviceLock":
                return UserDetails.class;
            case "/visitor":
                return VisitorDetails.class;
            default:
                return null;
        }
    }
}
