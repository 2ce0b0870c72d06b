/*
 * Holds one snapshot of SSL VPN statistics in public fields: byte counters, state, host, IPv4 and
 * IPv6 addresses, transport mode and start time. A static helper formats the time elapsed since a
 * start time. It uses the divisors and padding from UpdateTimeTask, but counts up instead of down.
 * clone copies the counters and makes new String objects for state, host and transport mode.
 */
package net.jalnero.junos.pulse.android.vpn;

import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;

public class SslVpnStats {
    public long Tx;
    public long Rx;
    public String State;
    public String Host;
    public String Ipaddr;
    public String Ipaddr6;
    public String transportMode;
    public String startTime;

    /**
     * Example: 90,061,000 ms elapsed gives 90061 s, which is 1501 min 1 s, or 25 h 1 min, with
     * days = 1, giving " 25:01:01".
     */
    public static String getElapsedTime(long startTime) {
        String timeText;

        long timeInMillis = 0;
        long seconds = 0;
        long minutes = 0;
        long hours = 0;
        long remainingMinutes;
        long remainingSeconds;
        long days;
        long remainingHours;

        timeInMillis = System.currentTimeMillis() - startTime;
        seconds = timeInMillis / UpdateTimeTask.SECONDS_DIVISOR;
        minutes = seconds / UpdateTimeTask.MINUTES_DIVISOR;
        remainingSeconds = seconds % UpdateTimeTask.MINUTES_DIVISOR;
        hours = minutes / UpdateTimeTask.HOURS_DIVISOR;
        remainingMinutes = minutes % UpdateTimeTask.MINUTES_DIVISOR;
        days = hours / UpdateTimeTask.DAYS_DIVISOR;
        // The day format starts at 72 hours; below that, hours can exceed 24, e.g. " 71:59:59".
        if (days > 2) {     //Session length more than two days
            remainingHours = hours % 24;
            timeText = " " + UpdateTimeTask.formatLongToTimeString(days) + "d "
                    + UpdateTimeTask.formatLongToTimeString(remainingHours) + ":"
                    + UpdateTimeTask.formatLongToTimeString(remainingMinutes) + ":"
                    + UpdateTimeTask.formatLongToTimeString(remainingSeconds);
        } else {
            timeText = " " + UpdateTimeTask.formatLongToTimeString(hours) + ":"
                    + UpdateTimeTask.formatLongToTimeString(remainingMinutes) + ":"
                    + UpdateTimeTask.formatLongToTimeString(remainingSeconds);

        }
        return timeText;
    }

    @Override
    public SslVpnStats clone() {
        // Ipaddr and Ipaddr6 are copied by reference, like startTime.
        SslVpnStats stats = new SslVpnStats();
        stats.Tx = this.Tx;
        stats.Rx = this.Rx;
        if (State != null) {
            // A null source field stays null in the copy; only non-null strings are copied.
            stats.State = new String(State);
        }
        if (Host != null) {
            stats.Host = new String(Host);
        }
        if (transportMode != null) {
            stats.transportMode = new String(transportMode);
        }
        stats.startTime = startTime;
        stats.Ipaddr = Ipaddr;
        stats.Ipaddr6 = Ipaddr6;

        return stats;
    }
}
