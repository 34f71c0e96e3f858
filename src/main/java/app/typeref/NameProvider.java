/*
 * Declares one getter returning an s3.l_2 of String.
 */
package app.typeref;

public interface NameProvider {
    s3.l_2<String> getName();
}
