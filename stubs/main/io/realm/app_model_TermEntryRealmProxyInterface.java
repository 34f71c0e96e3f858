/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for app.model.TermEntry
 * (here with the xxxValue()/setXxxValue() names the model implements).
 */
package io.realm;

import app.model.*;
import java.util.Date;

public interface app_model_TermEntryRealmProxyInterface {
    void setTermDescriptionValue(String termDescription);
    String termNameValue();
    int termIdValue();
    void setTermIdValue(int termId);
    void setTermNameValue(String termName);
    String termDescriptionValue();
}
