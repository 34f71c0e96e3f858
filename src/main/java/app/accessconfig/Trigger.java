package app.accessconfig;

import a6.c_2;

/**
 * Time is kept as an unparsed String.
 */
public class Trigger {

    @c_2("state")
    private boolean state;
    @c_2("time")
    private String time;


    public boolean isState() {
        return state;
    }

    public String getTime() {
        return time;
    }
}
