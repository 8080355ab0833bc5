/*
 * Works out when a campaign experience may fire again, given when it last fired. Each constant
 * pairs a label string with an anonymous Cooldown whose nextFireForDate turns the last fire time
 * into the next allowed time. fromString matches a label case-insensitively to pick a constant,
 * and nextFireDateIfFiredAt is the entry point that hands a non-null last fire time to that
 * constant's cooldown. Minute and hour constants add an exact span and keep the time of day. Day,
 * week and month constants add calendar units and then zero the hour-of-day, minute and
 * millisecond fields.
 */
package com.dortaro.moca.proximity.campaign;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.utils.MLog;

import java.util.Calendar;
import java.util.Date;

/**
 * This represents time to wait until fire next time the campaign if the event occurs again
 */
public enum ExperienceRepeat {

    /**
     * "Never"
     */
    Never("Never", new Cooldown() {
        // Returning null is how "never fire again" reaches callers: nextFireDateIfFiredAt passes
        // this null straight through.
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            return null;
        }
    }),

    /**
     * "Immediately"
     */
    Immediately("Immediately", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            // Returns the last fire instant unchanged, so the experience is eligible again at
            // once, with no waiting period.
            return lastFiredAt;
        }
    }),

    /**
     * "After1Min"
     */
    After1Minute("After1Min", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            // Calendar.getInstance uses the default time zone and locale, and add carries overflow
            // into larger fields, e.g. last fired 10:59:30 gives 11:00:30.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MINUTE, 1);
            return calendar.getTime();
        }
    }),

    /**
     * "After3Min"
     */
    After3Minutes("After3Min", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MINUTE, 3);
            return calendar.getTime();
        }
    }),

    /**
     * "After5Min"
     */
    After5Minutes("After5Min", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MINUTE, 5);
            return calendar.getTime();
        }
    }),

    /**
     * "After15Min"
     */
    After15Minutes("After15Min", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MINUTE, 15);
            return calendar.getTime();
        }
    }),

    /**
     * "After30Min"
     */
    After30Minutes("After30Min", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MINUTE, 30);
            return calendar.getTime();
        }
    }),

    /**
     * "After1Hour"
     */
    After1Hour("After1Hour", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // Adding to Calendar.HOUR rolls past midnight as needed, e.g. 23:30 plus one hour
            // gives 00:30 on the following day.
            calendar.add(Calendar.HOUR, 1);
            return calendar.getTime();
        }
    }),

    /**
     * "After2Hours"
     */
    After2Hours("After2Hours", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.HOUR, 2);
            return calendar.getTime();
        }
    }),

    /**
     * "After4Hours"
     */
    After4Hours("After4Hours", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.HOUR, 4);
            return calendar.getTime();
        }
    }),

    /**
     * "After8Hours"
     */
    After8Hours("After8Hours", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.HOUR, 8);
            return calendar.getTime();
        }
    }),

    /**
     * "After12Hours"
     */
    After12Hours("After12Hours", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.HOUR, 12);
            return calendar.getTime();
        }
    }),

    /**
     * "After24Hours"
     */
    After24Hours("After24Hours", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // Unlike NextDay, this keeps the time of day, e.g. fired Tuesday 14:20 gives Wednesday
            // 14:20 rather than a time early on Wednesday.
            calendar.add(Calendar.HOUR, 24);
            return calendar.getTime();
        }
    }),

    /**
     * "NextDay"
     */
    After1Day("NextDay", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // The day is advanced before the time fields are zeroed, e.g. fired Tuesday
            // 14:20:00.300 gives Wednesday 00:00:00.000.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // HOUR_OF_DAY is the 24-hour field, so setting it to 0 lands at the start of the day
            // whether the last fire was AM or PM.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "After2Days"
     */
    After2Days("After2Days", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.DAY_OF_MONTH, 2);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "After3Days"
     */
    After3Days("After3Days", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // add crosses month boundaries, e.g. fired 30 April at 09:15:00 gives 3 May with hour,
            // minute and millisecond zeroed.
            calendar.add(Calendar.DAY_OF_MONTH, 3);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "After5Days"
     */
    After5Days("After5Days", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.DAY_OF_MONTH, 5);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "NextWeek"
     */
    After1Week("NextWeek", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // Adding one WEEK_OF_YEAR moves seven days and keeps the weekday, e.g. a Monday fire
            // gives the following Monday before the time fields are zeroed.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "After2Weeks"
     */
    After2Weeks("After2Weeks", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.WEEK_OF_YEAR, 2);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "NextMonth"
     */
    After1Month("NextMonth", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            // Calendar clamps the day when the target month is shorter, e.g. fired 31 January
            // gives 28 or 29 February, then the time fields are zeroed.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }),

    /**
     * "After2Months"
     */

    After2Months("After2Months", new Cooldown() {
        @Nullable
        @Override
        public Date nextFireForDate(Date lastFiredAt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFiredAt);
            calendar.add(Calendar.MONTH, 2);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    });

    /**
     * Holds the label that fromString matches, which can differ from the constant name, e.g.
     * After1Minute's label is "After1Min", so fromString("After1Minute") does not select it.
     */
    private final String label;
    /**
     * Holds the rule this constant uses to derive the next fire date. It is only reached through
     * nextFireDateIfFiredAt.
     */
    private final Cooldown cooldown;

    public String getLabel() {
        return label;
    }

    ExperienceRepeat(@NonNull String label, @NonNull Cooldown cooldown) {
        this.label = label;
        this.cooldown = cooldown;
    }

    /**
     * Return the equivalent enumeration for a provided string.
     * If the string does not match any of the standard values, Never is returned.
     *
     * @param value label of the experience repeat
     * @return ExperienceRepeat object
     */
    public static ExperienceRepeat fromString(String value) {

        // A null value skips the search and falls through to the default. Labels are distinct even
        // ignoring case, so at most one constant can match.
        if (value != null) {
            for (ExperienceRepeat experienceRepeat : ExperienceRepeat.values()) {
                if (value.equalsIgnoreCase(experienceRepeat.getLabel())) {
                    return experienceRepeat;
                }
            }
        }

        // Unknown or null labels are logged and mapped to Never instead of throwing, so a bad
        // value turns repeating off.
        MLog.e("Unsupported experience repeat value " + value + "Use never as default");
        return Never;

    }

    /**
     * Returns the next date/time this experiences can be fired again, considering the time it
     * was previously fired.
     *
     * @param lastFiredAt date it was last run
     * @return the next date, the current date if there's no previous date, null if it never fires again
     */
    @Nullable
    public Date nextFireDateIfFiredAt(Date lastFiredAt) {
        Date nextFireDate;

        // With no previous fire, the current time is returned for every constant, including Never,
        // so a first fire is always allowed.
        if (lastFiredAt == null) { // It's the first time
            nextFireDate = new Date();
        } else {
            // From here, the result depends on the constant and is null only for Never.
            nextFireDate = cooldown.nextFireForDate(lastFiredAt);
        }
        return nextFireDate;
    }

    /**
     * Implemented only by the constant bodies above. nextFireDateIfFiredAt screens out null before
     * calling it, so implementations receive a non-null date.
     */
    private interface Cooldown {
        @Nullable
        Date nextFireForDate(Date lastFiredAt);
    }

}
