/*
 * Shows a session countdown. Each run subtracts the time elapsed since the application start time
 * from the DS max timeout and formats what remains as hh:mm:ss, or with days for long spans. It
 * passes that text to the callback and reposts itself one second later on its Handler. When the
 * elapsed time exceeds the timeout, it reports expiry with the profile id and stops itself. The
 * stop flag and removeCallbacks together end the loop.
 */
package net.jalnero.junos.pulse.android.util.updatetime;

import android.os.Handler;
import android.os.SystemClock;

import net.jalnero.junos.pulse.android.IJunosApplication;

public class UpdateTimeTask implements Runnable {

    private long timeInMillis = 0;
    long seconds = 0;
    long minutes = 0;
    long hours = 0;
    long remainingMinutes = 0;
    long remainingSeconds = 0;
    private String timeText;
    private long days;
    private long remainingHours;
    public static final int DAYS_DIVISOR = 24;
    public static final int HOURS_DIVISOR = 60;
    public static final int MINUTES_DIVISOR = 60;
    public static final  long SECONDS_DIVISOR = 1000;
    private static final int SESSION_UPDATE_PERIOD = 1000;
    private UpdateTimeCallback updateCallback;
    private final long startTime;
    private long maxTimeOut;
    /**
     * new Handler() binds to the Looper of the thread that builds this task, so every repost runs
     * on that thread.
     */
    private Handler handler = new Handler();
    private volatile boolean stop = false;
    private long profileId = 0;

    public UpdateTimeTask(UpdateTimeCallback updateCallback, IJunosApplication app,long profileId){
        this.startTime = app.getStartTime();
        this.updateCallback = updateCallback;
        this.maxTimeOut = app.getDSmaxTimeout();
        this.profileId = profileId;
    }

    /**
     * Pads single digits, e.g. 7 gives "07"; 42 stays "42" and 123 stays "123".
     */
    public static String formatLongToTimeString(long value){
        String timeStr = null;
        if (value < 10)
            timeStr = "0" + value;
        else
            timeStr = value + "";
        return timeStr;
    }

    public long getStartTime(){
        return this.startTime;
    }

    @Override
    public void run() {
        if (stop) return;

        timeInMillis = System.currentTimeMillis() - this.startTime;
        if (maxTimeOut > 0) {
            // Example: timeout 3,600,000 and elapsed 600,000 leave 3,000,000 ms, which is 3000 s,
            // or 50 min 0 s, giving " 00:50:00".
            if (maxTimeOut > timeInMillis)
                timeInMillis = maxTimeOut - timeInMillis;
            else
                if (maxTimeOut < timeInMillis) {
                    updateCallback.onSessionExpired(profileId);
                    stopTimerTask();
                    return;
                }
            seconds = timeInMillis / SECONDS_DIVISOR;
            minutes = seconds / MINUTES_DIVISOR;
            remainingSeconds = seconds % 60;

            hours = minutes / HOURS_DIVISOR;
            remainingMinutes = minutes % 60;
            // Days are shown once hours / 24 exceeds 2, that is from 72 hours; 80 hours shows as "
            // 03d 08:mm:ss".
            if (hours / DAYS_DIVISOR > 2) {     //Session length more than two days
                days = hours / DAYS_DIVISOR;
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
            updateCallback.onUpdateTime(timeText);
        } else {
            // With no positive timeout the text is blank, but the task still reposts itself every
            // period.
            updateCallback.onUpdateTime("");
        }
        // The next run is scheduled on the uptime clock, one period after this run ends.
        handler.postAtTime(this, SystemClock.uptimeMillis() + SESSION_UPDATE_PERIOD);
    }

    public void starTimerTask(){
        stop = false;
        // The first run happens at once, on the caller's thread.
        run();
    }

    public void stopTimerTask(){
        stop = true;
        handler.removeCallbacks(this);
    }
}
