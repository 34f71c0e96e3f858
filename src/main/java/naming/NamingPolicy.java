package naming;

/**
 * Policies for mapping between field names.
 */
public enum NamingPolicy {
    /**
     * There is no naming policy whatsoever.
     */
    NO_POLICY,
    /**
     * The names of the fields are the same.
     */
    IDENTITY,
    /**
     * They fit the (first_name <-> firstName) pattern.
     */
    CAMEL_CASE,
    /**
     * They fit the (first_name <-> FirstName) pattern.
     */
    PASCAL_CASE,
    /**
     * They fit the (firstname <-> first_name) pattern.
     */
    LOWER_CASE_WITH_UNDERSCORES;
}
