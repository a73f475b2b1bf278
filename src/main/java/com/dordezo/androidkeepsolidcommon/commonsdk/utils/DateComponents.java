/*
 * Splits a duration given in seconds into whole totals per unit and into calendar-style
 * remainders. Years and months are sized by the real lengths of the calendar years and months that
 * start now. The constructor runs the whole computation once, so every getter just returns a
 * stored field. Years are taken from the day total first, then months from what is left, and the
 * days still left become the day part.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import java.util.Calendar;
import java.util.Date;

public class DateComponents {

  private static final String LOG_TAG = "DateComponents";
  private int mYears = 0, mMonths = 0, mDays = 0, mHours = 0, mMinutes = 0;
  private long mSeconds = 0;
  private long mMonthPart = 0, mDayPart = 0, mHourPart = 0, mMinutePart = 0, mSecondPart = 0;
  /**
   * Working counter shared by the two helpers: each one subtracts the days it consumes, and
   * whatever remains is the day part.
   */
  private int daysLeft;
  private long initialTime = 0;

  public DateComponents(long initialTime) {
    this.initialTime = initialTime;
    countDateComponents();
  }

  public int years() {
    return mYears;
  }

  public int months() {
    return mMonths;
  }

  public int days() {
    return mDays;
  }

  public int hours() {
    return mHours;
  }

  public int minutes() {
    return mMinutes;
  }

  public long seconds() {
    return mSeconds;
  }

  //the rest return the remaining part of each unit in the time interval

  //months part within the current year
  public long yearMonthPart() {
    return mMonthPart;
  }

  //days part within the current month
  public long monthsDayPart() {
    return mDayPart;
  }

  //hours part within the current day
  public long daysHourPart() {
    return mHourPart;
  }

  //minutes part within the current hour
  public long hourMinutePart() {
    return mMinutePart;
  }

  //seconds part within the current minute
  public long minuteSecondPart() {
    return mSecondPart;
  }

  private void countDateComponents() {
    // initialTime is read as seconds, and the minute, hour and day totals below are floored by
    // integer division.
    mSeconds = initialTime;

    mMinutes = (int) (mSeconds / 60);
    mHours = mMinutes / 60;
    mDays = mHours / 24;

    // The current date anchors the calendar, so the same duration can split into different years
    // and months depending on when the object is built.
    Date date = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    daysLeft = mDays;

    // Years must be counted before months: the same calendar is advanced by each year consumed, so
    // month lengths are then measured from the later year.
    mYears = countYearsLeftPart(calendar);
    mMonthPart = countMonthLeftPart(calendar);
    mMonths = mYears * 12 + (int) mMonthPart;
    mDayPart = daysLeft;
    // Example: 90061 seconds gives 1501 minutes, 25 hours and 1 day, so the hour, minute and
    // second parts are 25-24=1, 1501-1500=1 and 90061-90060=1.
    mHourPart = mHours - mDays * 24;
    mMinutePart = mMinutes - mHours * 60;
    mSecondPart = mSeconds - mMinutes * 60;
  }

  private int countYearsLeftPart(Calendar calendar) {
    int maximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    int years = 0;
    // The comparison is strict, so a day count exactly equal to the year's length is not counted
    // as a year; it is left for the month step.
    while (daysLeft > maximum) {
      daysLeft -= maximum;
      calendar.add(Calendar.YEAR, 1);
      maximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
      years++;
    }
    return years;
  }

  private int countMonthLeftPart(Calendar calendar) {
    int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    int months = 0;
    while (daysLeft > maximum) {
      daysLeft -= maximum;
      calendar.add(Calendar.MONTH, 1);
      maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      months++;
    }
    return months;
  }
}
