/*
 * Converts playback positions in milliseconds to timer text, and to and from 0-100 seek-bar
 * percentages.
 */
package com.daldelor.mjtube.Utils;

public class Utilities {

    //Function to convert milliseconds time to Timer Format
    public String milliSecondsToTimer(long milliseconds) {

        String finalTimerString = "";

        String secondsString = "";

        // Example: 3,725,000 ms gives hours 1, minutes 2 and seconds 5, so the result is "1:2:05";
        // minutes are not zero-padded and the hour part is left out when it is zero.
        int hours = (int) (milliseconds / (1000 * 60 * 60));

        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);

        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {

            finalTimerString = hours + ":";

        }

        if (seconds < 10) {

            secondsString = "0" + seconds;

        } else {

            secondsString = "" + seconds;

        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

    //Function to get Progress percentage
    public int getProgressPercentage(long currentDuration, long totalDuration) {

        Double percentage = (double) 0;

        // Both values are truncated to whole seconds: 45,500 of 182,000 ms gives 45/182 = 24.7%,
        // returned as 24. A total under 1000 ms makes totalSeconds 0, so the double division
        // yields NaN (result 0) or Infinity (result Integer.MAX_VALUE).
        long currentSeconds = (int) (currentDuration / 1000);

        long totalSeconds = (int) (totalDuration / 1000);

        percentage = (((double) currentSeconds / totalSeconds) * 100);


        return percentage.intValue();
    }

    public int progressToTimer(int progress, int totalDuration) {

        int currentDuration;

        // Inverse of getProgressPercentage: progress 50 with 182,000 ms gives 182 s, then 91 s,
        // returned as 91,000 ms.
        totalDuration = totalDuration / 1000;

        currentDuration = (int) ((((double) progress) / 100) * totalDuration);


        return currentDuration * 1000;
    }
}
