/*
 * Returns a temperature offset: the month's mean minus the reference mean of 12, times
 * seasonality, plus a daily cosine swing times the month's amplitude and diurnality.
 */
package dorvivio.lotn.temperature;

final class ClimateProfile {
    private static final double[] MONTHLY_MEAN_TEMPS = {0, 2, 7, 12, 17, 21, 22, 22, 17, 12, 6, 1};
    private static final double[] MONTHLY_DAILY_AMPLITUDES = {3, 4, 5, 6, 6, 6, 6, 6, 5, 5, 4, 3};
    static final double REFERENCE_ANNUAL_MEAN = 12.0;

    private ClimateProfile() {
    }

    static double adjustment(int monthIndex, long timeTicks, double seasonality, double diurnality) {
        int month = Math.floorMod(monthIndex, MONTHLY_MEAN_TEMPS.length);
        double monthlyDelta = MONTHLY_MEAN_TEMPS[month] - REFERENCE_ANNUAL_MEAN;
        double normalizedTicks = Math.floorMod(timeTicks, 24000L);
        // Peaks at +1 at tick 6000 and -1 at 18000; month 6 at tick 6000 with both scales 1 gives
        // 10 + 6 = 16.
        double dayNightCycle = Math.cos((normalizedTicks - 6000.0) * Math.PI * 2.0 / 24000.0);
        double dayNightOffset = MONTHLY_DAILY_AMPLITUDES[month] * diurnality * dayNightCycle;

        return monthlyDelta * seasonality + dayNightOffset;
    }
}
