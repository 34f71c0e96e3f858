package scheduling;

/** The filterType codes of schedule rules (ScheduleRule.filterType). */
public enum ScheduleType {
    DAY_OF_WEEK(1),
    DATES_WITH_YEAR(2);

    private final int value;

    ScheduleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
