/*
 * Links a credential id string to an assignment id and tells whether the credential is currently
 * assigned.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CredentialAssignment implements Serializable {

  @SerializedName("credentialId")
  private String credentialId;

  /**
   * The JSON key id fills assignmentId.
   */
  @SerializedName("id")
  private int assignmentId;

  @SerializedName("assigned")
  private boolean assigned;

  public String getCredentialId() {
    return credentialId;
  }

  public int getAssignmentId() {
    return assignmentId;
  }

  public boolean isAssigned() {
    return assigned;
  }
}
