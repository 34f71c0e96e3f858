/*
 * Stores a term's id, name and description as a Realm object with no JSON annotations. The public
 * methods read the name and set the id and name, each going through the proxy interface's *Value
 * methods. The description is reached only through termDescriptionValue and
 * setTermDescriptionValue.
 */
package app.model;

import io.realm.RealmObject;
import io.realm.app_model_TermEntryRealmProxyInterface;

public class TermEntry extends RealmObject implements app_model_TermEntryRealmProxyInterface {

  private String termName;

  private String termDescription;

  private int termId;

  public String getTermName() {
    return termNameValue();
  }

  public void setTermId(int termId) {
    setTermIdValue(termId);
  }

  public void setTermName(String termName) {
    setTermNameValue(termName);
  }

  @Override public void setTermDescriptionValue(String termDescription) {
    this.termDescription = termDescription;
  }

  @Override public String termNameValue() {
    return termName;
  }

  @Override public int termIdValue() {
    return termId;
  }

  @Override public void setTermIdValue(int termId) {
    this.termId = termId;
  }

  @Override public void setTermNameValue(String termName) {
    this.termName = termName;
  }

  @Override public String termDescriptionValue() {
    return termDescription;
  }
}
