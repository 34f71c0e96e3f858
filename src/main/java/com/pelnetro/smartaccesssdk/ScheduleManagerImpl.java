/*
 * Decides whether the user's schedule currently allows an access point, caching the answer per
 * access point in a changeover table. Whenever SDK data loads, a background thread wipes the four
 * schedule tables, refills them from the data's schedule rules and access point schedules, then
 * checks each access point in turn to seed its state. An access check first applies the phone-time
 * drift rule, then answers false while tables are being rewritten; otherwise it runs on a new
 * thread. There a cached state is reused until its next changeover time, after which date rules,
 * then day-of-week rules, then a default decide the new state and the next changeover time.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;

import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import app.access2.AccessPointUserSchedule;
import app.access2.AccessPointUserScheduleDao;
import app.access2.AccessSchedule;
import app.access2.AccessScheduleDao;
import app.access2.NextChangeoverState;
import app.access2.NextChangeoverStateDao;
import app.access2.TimeSlotDao;
import app.access2.TimeSlotEntity;
import app.accessconfig.AccessPoint;
import app.accessconfig.AccessPointSchedule;
import app.accessconfig.AccessorData;
import app.accessconfig.CalendarDate;
import app.accessconfig.ScheduleEntry;
import app.accessconfig.ScheduleRule;
import app.accessconfig.Trigger;
import app.util.TrueTimeHelper;

import scheduling.ScheduleType;

import logging.LogLevel;
import logging.Logger2;

import api.ScheduleManager;

import callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONObject;

public class ScheduleManagerImpl implements ScheduleManager {
    private final Logger2 logger;
    NextChangeoverStateDao changeoverStateDao;
    AccessPointUserScheduleDao accessPointScheduleDao;
    AccessScheduleDao scheduleDao;
    TimeSlotDao timeSlotDao;
    private String logTag = "ScheduleManagerIMPL";
    private SdkDataStore sdkDataStore;
    private long secondsPerDay = 24 * 60 * 60; // 24 hrs in seconds
    /**
     * True only while storeSchedules rewrites the tables; volatile so checkAccess calls on other
     * threads see it without locking.
     */
    private volatile boolean scheduleUpdating = false;

    ScheduleManagerImpl(Context context, SdkDataStore sdkDataStore, Logger2 logger) {
        this.sdkDataStore = sdkDataStore;
        this.logger = logger;

        this.changeoverStateDao = sdkDataStore.getChangeoverStateDao();
        this.accessPointScheduleDao = sdkDataStore.getAccessPointDao();
        this.scheduleDao = sdkDataStore.getScheduleAccessDao();
        this.timeSlotDao = sdkDataStore.getTimeSlotDao();

        // Tables are filled off the calling thread, so until that finishes checkAccess may find
        // old or empty tables.
        refreshScheduleAsync();

        // sdk updated
        sdkDataStore.getObservers().addObserver((o, arg) -> onSdkDataChanged(o, arg));

        // TrueTimeHelper supplies the network time that checkAccess compares with the phone clock.
        TrueTimeHelper.init(context, logger);
    }

    /**
     * The calendar holds the current instant, but its field reads such as hour, date and weekday
     * are in the given zone; an unknown zone id falls back to GMT. Monday as first day is what the
     * weekday arithmetic in checkDateSchedules relies on.
     */
    private Calendar getCalendarForTimeZone(String timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    /**
     * Used both before a refill and when no SDK data is loaded.
     */
    private void clearSchedules() {
        this.scheduleDao.deleteAll();
        this.changeoverStateDao.deleteAll();
        this.timeSlotDao.deleteAll();
        this.accessPointScheduleDao.deleteAll();
    }

    /**
     * Runs with scheduleUpdating raised so access checks answer false instead of reading
     * half-written tables.
     */
    private void storeSchedules(AccessorData data) {
        scheduleUpdating = true;
        this.clearSchedules();

        List<AccessSchedule> accessSchedules = new ArrayList<>();
        List<AccessPointUserSchedule> accessPointUserSchedules = new ArrayList<>();
        List<TimeSlotEntity> timeSlots = new ArrayList<>();
        List<NextChangeoverState> nextChangeoverStates = new ArrayList<>();
        int sdt = 0;
        logger.log(logTag, LogLevel.DEBUG, "SDK:\n" + data.toString());
        for (ScheduleRule sRule : data.getScheduleSections()) {
            for (Trigger t : sRule.getTriggers()) {
                try {
                    // A trigger time "HH:MM" is packed as HH*100+MM, so "07:45" becomes 745; time
                    // slots are compared as these ints.
                    String[] time = t.getTime().split(":");
                    sdt = ((Integer.parseInt(time[0])) * 100) + Integer.parseInt(time[1]);
                } catch (Exception e) {
                    e.toString();
                }
                timeSlots.add(new TimeSlotEntity(sRule.getId(), sdt, t.isState()));
            }
            // A rule with days of week gets one row per weekday and its dates are ignored; only a
            // rule without weekdays uses its dates, each packed as year*10000+month*100+day.
            if (sRule.getDaysOfWeek() != null) {
                for (int dayOfWeek : sRule.getDaysOfWeek()) {
                    accessSchedules.add(new AccessSchedule(sRule.getId(), sRule.getRepeatType(), sRule.getFilterType(), dayOfWeek, null));
                }
            } else if (sRule.getDates() != null) {
                for (CalendarDate date : sRule.getDates()) {
                    int calendar = ((date.getYear() * 10000) + (date.getMonth() * 100) + date.getDayOfMonth());
                    accessSchedules.add(new AccessSchedule(sRule.getId(), sRule.getRepeatType(), sRule.getFilterType(), null, calendar));
                }
            }
        }
        for (AccessPointSchedule schedule : data.getAccessPointSchedules()) {

            // One changeover row and one link row per section of each access point schedule;
            // changeover time 0 is already in the past, so the first check of each access point
            // goes to the schedule tables.
            for (ScheduleEntry scheduleSubSection : schedule.getScheduleSections()) {
                nextChangeoverStates.add(new NextChangeoverState(Integer.parseInt(schedule.getId()), true, 0L));
                accessPointUserSchedules.add(new AccessPointUserSchedule(Integer.parseInt(schedule.getId()), scheduleSubSection.getId()));
            }
        }
        // Presized arrays let toArray fill them in place for the DAO inserts.
        AccessSchedule[] aS = new AccessSchedule[accessSchedules.size()];
        AccessPointUserSchedule[] accessPointUserSchedule = new AccessPointUserSchedule[accessPointUserSchedules.size()];
        TimeSlotEntity[] schedulePoints = new TimeSlotEntity[timeSlots.size()];
        NextChangeoverState[] changeoverStates = new NextChangeoverState[nextChangeoverStates.size()];
        this.scheduleDao.insert(accessSchedules.toArray(aS));
        this.accessPointScheduleDao.insertAll(accessPointUserSchedules.toArray(accessPointUserSchedule));
        this.timeSlotDao.insertAll(timeSlots.toArray(schedulePoints));
        this.changeoverStateDao.insert(nextChangeoverStates.toArray(changeoverStates));
        logger.log(logTag, LogLevel.DEBUG, "Inserted Schedule info to DB now iterate over the access points");
        // Lowered before the seeding pass that follows, since every checkAccess call would
        // otherwise answer false.
        scheduleUpdating = false;
        //now iterate over all access points and run one check
        this.checkNextAccessPoint(data.getAccessPointSchedules().iterator());
    }

    /**
     * Today's date rules win over weekday rules; only when neither matches does the default allow
     * access.
     */
    private void checkDateSchedules(String accessPointId, String timezoneName, ResultCallback<Boolean> resultCallback) {
        Calendar financialYear = getCalendarForTimeZone(timezoneName);
        // Calendar.MONTH counts from 0, hence the +1 before packing as year*10000+month*100+day.
        int current = (financialYear.get(Calendar.YEAR) * 10000) + ((financialYear.get(Calendar.MONTH) + 1) * 100) + financialYear.get(Calendar.DAY_OF_MONTH);
        // With Monday as first day, (DAY_OF_WEEK - 2 + 1) % 7 gives Monday 1 through Saturday 6
        // and Sunday 0, which the next step turns into 7; Sunday is DAY_OF_WEEK 1, so (1-2+1)%7 =
        // 0, then 7.
        int currentDayOfWeek = (financialYear.get(Calendar.DAY_OF_WEEK) - financialYear.getFirstDayOfWeek() + 1) % 7;
        if (currentDayOfWeek == 0) currentDayOfWeek = 7;
        List<Integer> filteredSchedules = new ArrayList<>();
        // Limits both rule lookups to the schedule sections linked to this access point.
        List<Integer> schSubId = this.accessPointScheduleDao.findSubScheduleIdsByAccessPoint(Integer.parseInt(accessPointId));
        logger.log(logTag, LogLevel.DEBUG,
                "current timestamp: DAY_OF_WEEK: " + financialYear.get(Calendar.DAY_OF_WEEK) + ", " +
                        "YEAR: " + financialYear.get(Calendar.YEAR) + ", " +
                        "MONTH: " + financialYear.get(Calendar.MONTH) + ", " +
                        "DAY_OF_MONTH: " + financialYear.get(Calendar.DAY_OF_MONTH) + ", " +
                        "HOUR_OF_DAY: " + financialYear.get(Calendar.HOUR_OF_DAY) + ", " +
                        "MINUTE: " + financialYear.get(Calendar.MINUTE) + ", " +
                        "SECOND: " + financialYear.get(Calendar.SECOND) + ", " +
                        "DATE: " + financialYear.get(Calendar.DATE) + ", " +
                        "DAY_OF_YEAR: " + financialYear.get(Calendar.DAY_OF_YEAR) + ", " +
                        "WEEK_OF_MONTH: " + financialYear.get(Calendar.WEEK_OF_MONTH) + ", " +
                        "WEEK_OF_YEAR: " + financialYear.get(Calendar.WEEK_OF_YEAR) + ", " +
                        "DAY_OF_WEEK_IN_MONTH: " + financialYear.get(Calendar.DAY_OF_WEEK_IN_MONTH) + ", " +
                        "ZONE_OFFSET: " + financialYear.get(Calendar.ZONE_OFFSET));
        logger.log(logTag, LogLevel.DEBUG, "currentDateInt: " + current);
        filteredSchedules.addAll(scheduleDao.getDaysForFilter(ScheduleType.DATES_WITH_YEAR.getValue(), current, schSubId));
        if (!filteredSchedules.isEmpty()) {
            logger.log(logTag, LogLevel.DEBUG, "Once filteredSchedules found (dates), going to checkTimeInDay() for accessPointId: " + accessPointId);
            for (int scheduleId : filteredSchedules) {
                logger.log(logTag, LogLevel.DEBUG, "filteredSchedules: " + scheduleId);
            }
            this.checkTimeInDay2(filteredSchedules, timezoneName, resultCallback);
            return;
        }
        logger.log(logTag, LogLevel.DEBUG, "currentDayOfWeekInt: " + currentDayOfWeek);
        filteredSchedules.addAll(scheduleDao.getDatesForFilter(ScheduleType.DAY_OF_WEEK.getValue(), currentDayOfWeek, schSubId));
        if (!filteredSchedules.isEmpty()) {
            logger.log(logTag, LogLevel.DEBUG, "Once filteredSchedules found (days of week), going to checkTimeInDay() for accessPointId: " + accessPointId);
            for (int scheduleId : filteredSchedules) {
                logger.log(logTag, LogLevel.DEBUG, "filteredSchedules: " + scheduleId);
            }
            this.checkTimeInDay2(filteredSchedules, timezoneName, resultCallback);
            return;
        }
        logger.log(logTag, LogLevel.DEBUG, "Set default state as no filtered schedules found");
        // No matching rule: the access point stays allowed until the next local midnight.
        this.applyDefaultState(accessPointId, timezoneName, resultCallback);

    }


    /**
     * Checks access points one after another: the next check starts only from the previous one's
     * onSuccess, so a failure ends the pass.
     */
    private void checkNextAccessPoint(Iterator<AccessPointSchedule> i) {
        if (!i.hasNext()) return;
        final AccessPointSchedule s = i.next();
        // Zone used when no access point in the current data has this schedule's id.
        String tz = "Asia/Kolkata";
        for (AccessPoint accessPoint : sdkDataStore.getSdkData().getAccessPoints()) {
            if (accessPoint.getAccessPointId().equals(s.getId())) {
                tz = accessPoint.getTimezone();
                break;
            }
        }
        // Passing true forces the schedule path, so each access point's changeover row is
        // recomputed.
        checkAccess(s.getId(), tz, true, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                checkNextAccessPoint(i);
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    /**
     * Marks every listed access point allowed until nextTime and reports true.
     */
    private void applyDefaultCrossover(List<Integer> ints, long nextTime, ResultCallback<Boolean> resultCallback) {
        logger.log(logTag, LogLevel.DEBUG, "Setting next crossover time, in default list to nextTime:" + nextTime + " and state:true");
        this.changeoverStateDao.updateStateForAccessPoints(ints, true, nextTime);
        resultCallback.onSuccess(true);

    }

    /**
     * Only the first schedule id is consulted; it gives both the slot in effect now and the next
     * slot, compared as HHMM ints in the access point's zone, so 14:05 is 1405.
     */
    private void checkTimeInDay2(List<Integer> scheduleIds, String timezoneName, ResultCallback<Boolean> resultCallback) {
        Calendar currentTime = this.getCalendarForTimeZone(timezoneName);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        int currentTimeInt = (hour * 100) + minute;

        TimeSlotEntity finalizedUserSchedule = this.timeSlotDao.findCurrentTimeSlot(scheduleIds.get(0), currentTimeInt);
        if (finalizedUserSchedule != null)
            logger.log(logTag, LogLevel.DEBUG, "finalizedUserSchedule: scheduleId: " + finalizedUserSchedule.getScheduleId() + " state: " + finalizedUserSchedule.isState() + " time: " + finalizedUserSchedule.getTime());
        // The result is written to every access point linked to that schedule, not only the one
        // being checked.
        List<Integer> accessPointIds = this.accessPointScheduleDao.findAccessPointIdsBySubSchedule(scheduleIds.get(0));


        TimeSlotEntity nextUserSchedule = this.timeSlotDao.findNextTimeSlot(scheduleIds.get(0), currentTimeInt);
        // get next crossover time
        Calendar futureInstant = this.getCalendarForTimeZone(timezoneName);
        long nextTime;
        // Without a later slot today, the state holds until the next local midnight.
        if (nextUserSchedule == null) {
            futureInstant.add(Calendar.DATE, 1);
            futureInstant.set(Calendar.HOUR_OF_DAY, 0);
            futureInstant.set(Calendar.MINUTE, 0);
            futureInstant.set(Calendar.SECOND, 0);
            // Milliseconds left from the current instant are dropped by the division, so nextTime
            // is whole epoch seconds.
            nextTime = futureInstant.getTime().getTime() / 1000;
            logger.log(logTag, LogLevel.DEBUG, "No nextUserSchedule, setting next crossover time, nextTime:" + nextTime);
        } else {
            // A slot time of 1830 sets 18:30:00 today in the access point's zone.
            futureInstant.set(Calendar.HOUR_OF_DAY, nextUserSchedule.getTime() / 100);
            futureInstant.set(Calendar.MINUTE, nextUserSchedule.getTime() % 100);
            futureInstant.set(Calendar.SECOND, 0);
            nextTime = futureInstant.getTime().getTime() / 1000;
            logger.log(logTag, LogLevel.DEBUG, "Found nextUserSchedule, setting next crossover time, nextTime:" + nextTime);
        }

        // No slot in effect now means allowed, with the same next changeover time.
        if (finalizedUserSchedule == null) {
            logger.log(logTag, LogLevel.DEBUG, "Set default state as no finalized schedule found");
            this.applyDefaultCrossover(accessPointIds, nextTime, resultCallback);
        } else {
            logger.log(logTag, LogLevel.DEBUG, "Found finalizedUserSchedule, setting next crossover time, nextTime:" + nextTime + " and state: " + finalizedUserSchedule.isState());
            this.changeoverStateDao.updateStateForAccessPoints(accessPointIds, finalizedUserSchedule.isState(), nextTime);
            resultCallback.onSuccess(finalizedUserSchedule.isState());

        }
    }

    private void onSdkDataChanged(Observable o, Object arg) {
        refreshScheduleAsync();
    }

    private Calendar getPhoneCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        return cal;
    }

    /**
     * Reuses the cached state until its changeover time passes; an access point with no row is
     * allowed.
     */
    private void checkChangeoverState(String accessPointId, String tZ, ResultCallback<Boolean> resultCallback) {
        Calendar financialYear = this.getCalendarForTimeZone(tZ);
        // Epoch seconds do not depend on the calendar's zone; the zone matters only for field
        // reads.
        long currentTimeLong = financialYear.getTime().getTime() / 1000;
        NextChangeoverState changeoverState = this.changeoverStateDao.getByAccessPointId(Integer.parseInt(accessPointId));
        if (changeoverState == null) {
            logger.log(logTag, LogLevel.DEBUG, "No record found in Next Changeover State Table so allow");
            resultCallback.onSuccess(true);
            return;
        }
        // Recomputes when the changeover time has been reached or lies more than a day (86400 s)
        // ahead, for example 90000 s ahead; otherwise the cached state answers.
        if (currentTimeLong >= changeoverState.getNextChangeoverTime() || (changeoverState.getNextChangeoverTime() - currentTimeLong) >= (this.secondsPerDay + 1)) {
            logger.log(logTag, LogLevel.DEBUG, "Going to access Database as changeover time is crossed");
            this.checkDateSchedules(accessPointId, tZ, resultCallback);
        } else {
            logger.log(logTag, LogLevel.DEBUG, "Allow/deny from Next Changeover State Table" + "currentTimeLong: " + currentTimeLong
                    + "DB NextChangeoverTime: " + changeoverState.getNextChangeoverTime());
            resultCallback.onSuccess(changeoverState.isCurrentState());
        }
    }

    /**
     * synchronized so refreshes started by overlapping SDK changes run one at a time.
     */
    private synchronized void refreshSchedule() {
        if (this.sdkDataStore.getSdkData() == null) {
            clearSchedules();
            return;
        }
        storeSchedules(this.sdkDataStore.getSdkData());
    }

    private void runAccessCheck(String accessPointId, String timezoneName, ResultCallback resultCallback) {
        checkChangeoverState(accessPointId, timezoneName, resultCallback);
    }

    /**
     * Each call starts its own thread; the lock in refreshSchedule orders them.
     */
    private void refreshScheduleAsync() {
        new Thread(() -> refreshSchedule()).start();
    }


    /**
     * Keeps the access point allowed until the next local midnight in its zone.
     */
    private void applyDefaultState(String accessPointId, String timezoneName, ResultCallback<Boolean> resultCallback) {
        Calendar futureInstant = this.getCalendarForTimeZone(timezoneName);
        futureInstant.add(Calendar.DATE, 1);
        futureInstant.set(Calendar.HOUR_OF_DAY, 0);
        futureInstant.set(Calendar.MINUTE, 0);
        futureInstant.set(Calendar.SECOND, 0);
        long nextTime = futureInstant.getTime().getTime() / 1000;

        this.changeoverStateDao.updateNextChangeoverTime(Integer.parseInt(accessPointId), nextTime);
        this.changeoverStateDao.updateCurrentState(Integer.parseInt(accessPointId), true);
        resultCallback.onSuccess(true);
    }

    @Override
    public void checkAccess(String accessPointId, String timezoneName, boolean scheduleApplicableToAccessPoint, ResultCallback<Boolean> resultCallback) {
        logger.log(logTag, LogLevel.DEBUG, "scheduleAppliesToAccessPoint= " + scheduleApplicableToAccessPoint);
        if (scheduleApplicableToAccessPoint == false) {
            // An access point the schedule does not apply to is always allowed.
            resultCallback.onSuccess(true);
        } else if (this.sdkDataStore.getNtpSettings().isDenyAccessIfPhoneTimeIsWrong() &&
                Math.abs((((this.getPhoneCalendar().getTime().getTime() / 1000) - (TrueTimeHelper.now() / 1000)))) > this.sdkDataStore.getNtpSettings().getAllowedTimeDelta()) {
            // Reached only when the drift rule is enabled and phone and network clocks differ by
            // more than allowedTimeDelta in whole seconds, for example 120 s apart with a delta of
            // 60; the failure carries both clocks, both zones and the time settings as JSON
            // details.
            resultCallback.onFailure(new RenviniaACServiceException(ErrorCodes.USER_SCHEDULE_ACCESS_DENIED, "System time drift is above allowed limit to grant access as per user's schedule", new JSONObject(new HashMap<String, String>() {{
                put("accessPointId", accessPointId);
                put("timezone", timezoneName);
                put("phoneSystemTime", String.valueOf((getPhoneCalendar().getTime().getTime() / 1000)));
                put("phoneTimezone", getPhoneCalendar().getTimeZone().getDisplayName());
                put("networkTime", String.valueOf((TrueTimeHelper.now() / 1000)));
                put("phoneTimeInAccessPointTimezone", String.valueOf((getCalendarForTimeZone(timezoneName).getTime().getTime() / 1000)));
                put("denyAccessIfPhoneTimeIsWrong", String.valueOf(sdkDataStore.getNtpSettings().isDenyAccessIfPhoneTimeIsWrong()));
                put("allowedTimeDelta", String.valueOf(sdkDataStore.getNtpSettings().getAllowedTimeDelta()));
            }})));
        } else if (scheduleUpdating) {
            // While tables are rewritten, access is denied without touching the database.
            logger.log(logTag, LogLevel.DEBUG, "Schedule Under Update so no access");
            resultCallback.onSuccess(false);
        } else {
            // Database work runs off the caller's thread.
            new Thread(() -> runAccessCheck(accessPointId, timezoneName, resultCallback)).start();
        }
    }
}
