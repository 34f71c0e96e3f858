package app.accessconfig;

import a6.c_2;

/**
 * From and to are kept as unparsed Strings and have no getters.
 */
public class DateRange {

    @c_2("from")
    private String from;
    @c_2("to")
    private String to;
}
