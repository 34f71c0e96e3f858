/*
 * Holds a session's code, label and two flags behind getters only, and identifies the session by a
 * string id. The public constructor and the Builder both assign a fresh random UUID. Equality and
 * hashing therefore depend on the id alone, so two sessions with identical fields are unequal
 * unless they share an id.
 */
package app.session;

import java.util.Objects;
import java.util.UUID;

public class Session {

    private String id;
    private int code;
    private String label;
    private boolean secure;
    private boolean hidden;

    public Session(int code, String label, boolean secure, boolean hidden) {
        this(UUID.randomUUID().toString(), code, label, secure, hidden);
    }

    /**
     * Package-private, so only code in app.session can supply its own id, which equals and
     * hashCode then use.
     */
    Session(String id, int code, String label, boolean secure, boolean hidden) {
        this.id = id;
        this.code = code;
        this.label = label;
        this.secure = secure;
        this.hidden = hidden;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Session session = (Session) obj;
        return this.id.equals(session.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public static class Builder {
        private int code = 0;
        private String label = null;
        private boolean secure = false;
        private boolean hidden = false;

        public Builder() {

        }

        /**
         * Each call makes a new Session with a new UUID, so building twice from one Builder yields
         * two unequal sessions.
         */
        public Session build() {
            return new Session(code, label, secure, hidden);
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }
    }
}
