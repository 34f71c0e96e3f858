/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for app.model.Notification2
 * (here with the xxxValue()/setXxxValue() names the model implements).
 */
package io.realm;

import app.model.*;
import java.util.Date;

public interface app_model_Notification2RealmProxyInterface {
    String intentUrlValue();
    Date sentAtValue();
    String titleValue();
    void setPopupDisplayedValue(boolean popupDisplayed);
    String notificationTypeValue();
    void setNotificationIdValue(int notificationId);
    void setIntentUrlValue(String intentUrl);
    boolean isPopupDisplayedValue();
    void setNotificationTypeValue(String notificationType);
    void setReadValue(boolean read);
    void setSentAtValue(Date sentAt);
    String messageValue();
    int organisationIdValue();
    boolean isReadValue();
    void setOrganisationIdValue(int organisationId);
    void setMessageValue(String message);
    void setTitleValue(String title);
    int notificationIdValue();
}
