/*
 * Schedules and handles local notification alarms of two kinds: plain message alarms and recurring
 * ranking reminders. The static add methods register a wake-up broadcast to this receiver with
 * AlarmManager and also start an in-process daemon Timer for the same moment. onReceive routes
 * each broadcast by its action and its alarmType extra. Boot restores the ranking alarm from the
 * time saved in LocalDB. Message alarms go to NotificationSender. Ranking alarms build a message
 * from LocalDB templates unless needSkip objects, and then always schedule the next one.
 */
package com.calrinex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class AlarmReciever extends BroadcastReceiver {
	/**
	 * Process-wide timers, at most one pending of each kind; each set call cancels and replaces
	 * its own.
	 */
	private static Timer timer;
	private static Timer rankingTimer;
	private static final String RANKING_TYPE_DAILY = "daily";
	private static final String RANKING_TYPE_WEEKLY = "weekly";
	private static final String RANKING_TYPE_MONTHLY = "monthly";
	
	private long day(){
		return AlarmManager.INTERVAL_DAY;
	}

	/**
	 * True when last lies more than days × AlarmManager.INTERVAL_DAY ms before now; with days 7, a
	 * send 8 days ago gives true and one 6 days ago gives false.
	 */
	private boolean hasElapsed(Date last, int days){
		return last.getTime() < (System.currentTimeMillis() - day() * days);
	}
	
	/**
	 * Day count of one ranking period. For monthly it is the previous month's length: in March the
	 * calendar goes to March 1, then back one day to the end of February, giving 28 or 29. Unknown
	 * types give 7.
	 */
	private int prevLimitSpan(String rankingType){
		if (rankingType.equals(RANKING_TYPE_DAILY)) return 1;
		if (rankingType.equals(RANKING_TYPE_WEEKLY)) return 7;
		if (rankingType.equals(RANKING_TYPE_MONTHLY)) {
			Calendar theDay = Calendar.getInstance();
			theDay.set(Calendar.DAY_OF_MONTH, 1);
			theDay.add(Calendar.DAY_OF_MONTH, -1);
			return theDay.get(Calendar.DAY_OF_MONTH);
		}
		return 7;
	}
	
	/**
	 * Now plus a day count, keeping the time of day. Daily gives 1 only while last is within 7
	 * days. Monthly gives the current month's length (March 1, plus a month, minus a day is March
	 * 31, so 31). Every other case gives 7.
	 */
	private Date nextLimit(String rankingType, Date last, long span){
		Calendar cal = Calendar.getInstance();
		int days = 7;
		
		if (rankingType.equals(RANKING_TYPE_DAILY) && !hasElapsed(last, 7)){
			days = 1;
		}
		else if (rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(last, 28)){
			days = 7;
		}
		else if (rankingType.equals(RANKING_TYPE_MONTHLY)){
			Calendar theDay = Calendar.getInstance();
			theDay.set(Calendar.DAY_OF_MONTH, 1);
			theDay.add(Calendar.MONTH, 1);
			theDay.add(Calendar.DAY_OF_MONTH, -1);
			days = theDay.get(Calendar.DAY_OF_MONTH);
		}
		
		
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new Date(cal.getTimeInMillis());
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Calrinex", "Alarm.onReceive");
		
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			onRecieveBoot(context, intent);
		}
		else {
			String type = intent.getStringExtra("alarmType");
			
			// A missing alarmType counts as ranking, so only an explicit other type reaches the
			// plain message path.
			if (type != null && ! type.equals("ranking") ){
				onRecieveAlarm(context, intent);
			}
			else{
				onRecieveRankingAlarm(context);
			}
		}
	}
	

	/**
	 * Acts only when alarmType is exactly ranking: a saved time already past fires the reminder at
	 * once, and a future one re-registers the alarm. Any other type, or a null saved time, does
	 * nothing.
	 */
	private void onRecieveBoot(Context context, Intent intent){
		LocalDB db = new LocalDB(context);
		String type = intent.getStringExtra("alarmType");
		Date date = db.getRankingNotificationNextTime();
		if (date == null && (type == null || type.equals("ranking")) ) {
			return ;
		}
		
		if ( type == null || type.equals("default") ) {
			// default alarms are not restored on boot
		}
		else if (type != null && type.equals("ranking")){
			if (date.getTime() < System.currentTimeMillis()){
				// 時間過ぎてたら速攻送る
				onRecieveRankingAlarm(context);
			}
			else{
				AlarmReciever.addRankingAlarm(context, date, "ranking");
			}
		}
	}

	private void onRecieveAlarm(Context context, Intent intent){
		Log.d("Calrinex", "alarm:" +intent.getExtras().toString());
		NotificationSender.send(context, intent.getExtras().getString("message"), null, intent.getExtras());
	}
	
	/**
	 * Uses the rival-name template when the last send is older than one period, otherwise the
	 * first template. Rescheduling runs even after a skip, so the chain of alarms continues.
	 */
	private void onRecieveRankingAlarm(Context context){
		LocalDB db = new LocalDB(context);
		Date last = db.getLastSendSentScoreTime();
		String rankingType = db.getRankingType();
		int span = this.prevLimitSpan(rankingType);
		String msg;
		
		if (! this.needSkip(rankingType, last, db) ){
			if (hasElapsed(last, span)){
				String name = db.getRankingRivalName();
				msg = String.format(db.getRankingTemplateStart2(), name);
			}
			else{
				msg = db.getRankingTemplateStart1();
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("category", "startRanking");
			
			NotificationSender.send(context, msg, null, bundle);
			Log.d("Calrinex", "Notification send: " + msg);
		}
		else{
			Log.d("Calrinex", "Notification skipped");
		}
		
		this.addRankingAlarm(context, this.nextLimit(rankingType, last, span), "ranking");
	}
	
	/**
	 * Daily within 7 days skips once last is older than the daily count in days. Weekly within 28
	 * days skips once it is older than count × 7 days. Monthly skips on a count below 1 or an age
	 * over count × 30 days. Example: daily, count 3, last sent 4 days ago gives a skip.
	 */
	private boolean needSkip(String rankingType, Date last, LocalDB db){
		int timesD, timesW, timesM;
		
		if (rankingType.equals(RANKING_TYPE_DAILY) && !hasElapsed(last, 7)){
			timesD = db.getRankingNotificationTimesDaily();
			
			if (hasElapsed(last, timesD)){return true;}
			else{return false;}
		}
		else if (rankingType.equals(RANKING_TYPE_WEEKLY) && !hasElapsed(last, 28)){
			timesW = db.getRankingNotificationTimesWeekly();
			
			if (hasElapsed(last, timesW * 7)){return true;}
			else{return false;}
		}
		else if (rankingType.equals(RANKING_TYPE_MONTHLY)){
			timesM = db.getRankingNotificationTimesMonthly();
			
			if (timesM < 1){return true;}
			
			if (hasElapsed(last, timesM*30)){return true;}
			else{return false;}
		}
		
		return false;
	}
	

	public static void addAlarmWithMessage(Context context, Date date, String message){
		Log.d("Calrinex", "addAlarmWithMessage: " + date);
        Intent intent = new Intent(context, AlarmReciever.class);
		intent.setAction("alarm");
		intent.setType("default");
        intent.putExtra("alarmType", "default");
        intent.putExtra("notification", true);
        intent.putExtra("category", "default");
        intent.putExtra("message", message);
        Log.d("Calrinex", "addAlarmWithMessage: "+intent.getExtras().toString());
        
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching intent (same action, type and
        // class; extras ignored) reuses and updates one PendingIntent, so a new default alarm
        // replaces the previous one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        
        AlarmReciever.setTimer(date, message, intent.getExtras());
	}
	
	
	/**
	 * The daemon flag means this Timer does not hold the VM open on its own.
	 */
	private static void setTimer(Date date, String message, Bundle bundle){
		if (timer != null){
	        timer.cancel();
	        timer = null;
		}
        timer = new Timer(true);
        timer.schedule(new ActiveAlarmTimer(message, bundle), date);
        
        Log.d("Calrinex", "timer scheduled");
	}
	
	private static void setRankingTimer(Date date, String message, Bundle bundle){
		if (rankingTimer != null){
			rankingTimer.cancel();
			rankingTimer = null;
		}
		
		rankingTimer = new Timer(true);
		rankingTimer.schedule(new ActiveAlarmTimer(message, bundle), date);
        
        Log.d("Calrinex", "ranking timer scheduled");
	}
	
	
	/**
	 * Saves date first, because the boot handler reads it to restore the alarm. action is used as
	 * both the intent type and the alarmType extra, which is what onReceive routes on.
	 */
	public static void addRankingAlarm(Context context, Date date, String action){
		Log.d("Calrinex", "addAlarm: " + date);
		LocalDB db = new LocalDB(context);
		
		db.setRankingNotificationNextTime(date);
        Intent intent = new Intent(context, AlarmReciever.class);
		intent.setAction("alarm");
		intent.setType(action);
        intent.putExtra("alarmType", action);
        intent.putExtra("category", "newRanking");
        intent.putExtra("notification", true);
        
        // With flags 0, an existing matching PendingIntent keeps its old extras. Its type differs
        // from default alarms, so the two kinds never replace each other.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
        setRankingTimer(date, db.getRankingTemplateStart1(), intent.getExtras());
	}
}
