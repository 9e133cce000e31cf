/*
 * Derives a clock from the world's time of day, and a calendar of 30-day months and 12-month years
 * from its total tick count, at 24000 ticks per day.
 */
package dorvivio.lotn.calendar;

import org.bukkit.World;

public final class InGameCalendar {
    private static final String[] MONTHS={"January","February","March","April","May","June","July","August","September","October","November","December"};
    private static final int DAYS_PER_MONTH=30,MONTHS_PER_YEAR=12,DAYS_PER_YEAR=DAYS_PER_MONTH*MONTHS_PER_YEAR;

    // World tick 0 is sunrise, shown as 06:00.
    public String getTimeString(World world){long ticks=world.getTime();long shifted=(ticks+6000L)%24000L;int minutes=(int)(shifted*1440L/24000L);return String.format("%02d:%02d",minutes/60,minutes%60);}
    /**
     * Wraps days since world start to a 360-day year. Example: full time 45 × 24000 gives day 45,
     * month index 1 (February), and through getDay, day 16 of year 1.
     */
    public int getMonthIndex(World world){long days=world.getFullTime()/24000L;return (int)((days%DAYS_PER_YEAR)/DAYS_PER_MONTH);}
    public String getMonthName(World world){return MONTHS[getMonthIndex(world)];}
    public int getDay(World world){long days=world.getFullTime()/24000L;return (int)(days%DAYS_PER_MONTH)+1;}
    public int getYear(World world){long days=world.getFullTime()/24000L;return (int)(days/DAYS_PER_YEAR)+1;}
    public String getDateString(World world){return getMonthName(world)+" "+getDay(world)+", "+getYear(world);}
}
