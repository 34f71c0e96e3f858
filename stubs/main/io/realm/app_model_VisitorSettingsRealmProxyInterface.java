/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for app.model.VisitorSettings
 * (here with the xxxValue()/setXxxValue() names the model implements).
 */
package io.realm;

import app.model.*;
import java.util.Date;

public interface app_model_VisitorSettingsRealmProxyInterface {
    boolean additionalInfoEnabledValue();
    void setAdditionalInfoEnabledValue(boolean additionalInfoEnabled);
    void setVisitorEmailEnabledValue(boolean visitorEmailEnabled);
    String tAndCFileValue();
    void setAccessAssignmentEnabledValue(boolean accessAssignmentEnabled);
    void setPrintVisitorDetailsEnabledValue(boolean printVisitorDetailsEnabled);
    void setVisitorPhotoEnabledValue(boolean visitorPhotoEnabled);
    void setVisitorAdditionalInfoEnabledValue(boolean visitorAdditionalInfoEnabled);
    void setMeetingDurationEnabledValue(boolean meetingDurationEnabled);
    boolean visitorEmailRequiredValue();
    boolean purposeOfMeetingEnabledValue();
    boolean covidEnabledValue();
    void setVisitorPrivilegeValue(boolean visitorPrivilege);
    boolean accessAssignmentEnabledValue();
    void setPurposeOfMeetingEnabledValue(boolean purposeOfMeetingEnabled);
    ImageConfig imageDataValue();
    void setVisitorEmailRequiredValue(boolean visitorEmailRequired);
    boolean hostAdditionalInfoEnabledValue();
    void setVisitorPhoneEnabledValue(boolean visitorPhoneEnabled);
    void setAccessModesValue(AccessOptions accessModes);
    void setPhotoIdEnabledValue(boolean photoIdEnabled);
    boolean personToMeetEnabledValue();
    boolean printVisitorDetailsEnabledValue();
    boolean tAndCFormEnabledValue();
    boolean photoIdEnabledValue();
    void setPersonToMeetEnabledValue(boolean personToMeetEnabled);
    boolean meetingDurationEnabledValue();
    void setImageDataValue(ImageConfig imageData);
    AccessOptions accessModesValue();
    void setTAndCFileValue(String tAndCFile);
    boolean visitorPhotoEnabledValue();
    void setTAndCFormEnabledValue(boolean tAndCFormEnabled);
    boolean visitorPrivilegeValue();
    boolean visitorEmailEnabledValue();
    boolean visitorAdditionalInfoEnabledValue();
    void setCovidEnabledValue(boolean covidEnabled);
    void setVisitorNameEnabledValue(boolean visitorNameEnabled);
    boolean visitorPhoneEnabledValue();
    boolean visitorNameEnabledValue();
    void setHostAdditionalInfoEnabledValue(boolean hostAdditionalInfoEnabled);
}
