/*
 * Holds the title, subtitle and description for an authentication prompt; none of them can be
 * changed after creation. Instances are made through the nested Builder, whose setters return the
 * builder for chaining. createDefault fills all three texts with preset wording. build checks the
 * title before creating the info object.
 */
package bluetooth.device;

public class BiometricPromptInfo
{
    private final CharSequence title;
    private final CharSequence subtitle;
    private final CharSequence description;

    public BiometricPromptInfo(CharSequence title, CharSequence subtitle, CharSequence description)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
    }

    public CharSequence getDescription()
    {
        return this.description;
    }

    public CharSequence getSubtitle()
    {
        return this.subtitle;
    }

    public CharSequence getTitle()
    {
        return this.title;
    }

    public static class Builder
    {
        private CharSequence title;
        private CharSequence subtitle;
        private CharSequence description;

        /**
         * Calling the setters afterwards overrides any of these preset texts.
         */
        public static Builder createDefault()
        {
            return new Builder()
                    .setTitle("Authentication required.")
                    .setSubtitle("Unlock your screen with PIN/Pattern/Password/Face/Fingerprint")
                    .setDescription("We need to verify that you are the owner of this phone to continue.");
        }

        public Builder setDescription(CharSequence description)
        {
            this.description = description;
            return this;
        }

        public BiometricPromptInfo build()
        {
            // The title is the only required field: null or zero length throws
            // IllegalArgumentException. Subtitle and description may stay null.
            if (this.title == null || this.title.length() == 0)
            {
                throw new IllegalArgumentException("Title must be set and non-empty");
            }
            return new BiometricPromptInfo(this.title, this.subtitle, this.description);
        }

        public Builder setSubtitle(CharSequence subtitle)
        {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }
    }
}
