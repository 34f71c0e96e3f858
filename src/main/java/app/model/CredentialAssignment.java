package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * One credential tied to a meeting. The payload id becomes assignmentId, and credentialId is kept
 * as text.
 */
public class CredentialAssignment implements Serializable {

  @ConfigField("credentialId")
  private String credentialId;

  @ConfigField("id")
  private int assignmentId;

  @ConfigField("assigned")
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
