package inform.common;

import inform.adt.DateTime;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * Date functions a stored parameter or constant may carry instead of a fixed date: the value is
 * computed when the definition is read. The id is what travels in the tagged stream; 0 and
 * unknown ids mean sfNone. Dates are DateTime doubles; weeks start on Monday, and an "end"
 * function gives the last day of its period at 00:00.
 */
public enum DateFunction {
  sfNone(0),
  sfToday(1),
  sfNow(2),
  sfYesterday(3),
  sfTomorrow(4),
  sfWeekBegin(5),
  sfWeekEnd(6),
  sfMonthBegin(7),
  sfMonthEnd(8),
  sfQuarterBegin(9),
  sfQuarterEnd(10),
  sfYearBegin(11),
  sfYearEnd(12);

  private final int id;

  private DateFunction(int id) {
    this.id = id;
  }

  public int id() {
    return id;
  }

  public static DateFunction fromID(int id) {
    for (DateFunction f : values()) {
      if (f.id == id) {
        return f;
      }
    }
    return sfNone;
  }

  /**
   * The date this function stands for at the moment of the call; sfNone gives 0 (no date).
   */
  public double getDate() {
    // Only sfNow keeps the time of day; every other function gives 00:00.
    if (this == sfNow) {
      return DateTime.currentDateTime();
    }
    // The day is taken in the JVM's default time zone.
    LocalDate today = LocalDate.now();
    LocalDate date;
    switch (this) {
      case sfToday:
        date = today;
        break;
      case sfYesterday:
        date = today.minusDays(1);
        break;
      case sfTomorrow:
        date = today.plusDays(1);
        break;
      case sfWeekBegin:
        // On a Monday the week begins that same day.
        date = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        break;
      case sfWeekEnd:
        // On a Sunday the week ends that same day.
        date = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        break;
      case sfMonthBegin:
        date = today.withDayOfMonth(1);
        break;
      case sfMonthEnd:
        date = today.with(TemporalAdjusters.lastDayOfMonth());
        break;
      case sfQuarterBegin:
        // Month 8: (8 - 1) / 3 * 3 + 1 = 7, so the quarter begins on July 1.
        date = LocalDate.of(today.getYear(), (today.getMonthValue() - 1) / 3 * 3 + 1, 1);
        break;
      case sfQuarterEnd:
        // Month 8: (8 - 1) / 3 * 3 + 3 = 9, so the quarter ends on September 30.
        date = LocalDate.of(today.getYear(), (today.getMonthValue() - 1) / 3 * 3 + 3, 1)
            .with(TemporalAdjusters.lastDayOfMonth());
        break;
      case sfYearBegin:
        date = today.withDayOfYear(1);
        break;
      case sfYearEnd:
        date = today.with(TemporalAdjusters.lastDayOfYear());
        break;
      default:
        return 0.0;
    }
    return DateTime.createDateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0, 0, 0);
  }
}
