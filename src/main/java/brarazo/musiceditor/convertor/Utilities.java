package brarazo.musiceditor.convertor;

public class Utilities {

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		// Both durations are cut to whole seconds first, e.g. 30500 of 120000 ms gives 30/120,
		// which is 25.
		Double percentage = 0.0;

		long currentSeconds = (int) (currentDuration / 1000);
		// A total under one second makes this 0. The division then gives NaN, which returns 0, or
		// Infinity, which returns Integer.MAX_VALUE.
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress - 
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		// The total is in whole seconds and the result is truncated, e.g. 50 of 245700 ms gives
		// 122.5 s, returned as 122000.
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	public String milliSecondsToTimer(long milliseconds) {
	    String finalTimerString = "";
	    String secondsString = "";

	    // Convert total duration into time
	    int hours = (int) (milliseconds / (1000 * 60 * 60));
	    int minutes = (int) (milliseconds % (1000 * 60 * 60) / (1000 * 60));
	    int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
	    // Add hours if there
	    if (hours > 0) {
	        finalTimerString = hours + ":";
	    }

	    // Prepending 0 to seconds if it is one digit
	    if (seconds < 10) {
	        secondsString = "0" + seconds;
	    } else {
	        secondsString = "" + seconds;}

	    // Hours appear only when non-zero, and minutes are never padded, e.g. 3725000 ms gives
	    // "1:2:05" and 65000 ms gives "1:05".
	    finalTimerString = finalTimerString + minutes + ":" + secondsString;

	    // return timer string
	    return finalTimerString;
	}

}
