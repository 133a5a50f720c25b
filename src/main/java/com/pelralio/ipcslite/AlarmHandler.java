/*
 * Plays and tracks sounds for alarms that are not yet confirmed, kept in one shared list matched
 * by transactionId. activateAlarm queues a new alarm and starts a looping tone whose STREAM_MUSIC
 * volume increaseVolumeRunnable raises in steps on a Handler; a repeated transactionId only
 * resumes the tone. A phone-state listener stops the tone while a call is off-hook and resumes it
 * afterwards, and during a call a single ding with vibration is used instead. bringAlarmToFront
 * opens the popup for the oldest alarm, and removeConfirmedAlarm drops alarms once confirmed. The
 * constructor needs IPCSService.context and registers the popup timer receiver.
 */
package com.pelralio.ipcslite;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelralio.ipcslite.model.Alarm;
import com.pelralio.ipcslite.services.IPCSService;

import java.util.ArrayList;
import java.util.List;

public class AlarmHandler {

	private static final String TAG = "AlarmHandler";
	private static AlarmHandler m_instance = null;
	/**
	 * Oldest alarm first: bringAlarmToFront reads index 0 and checkUnconfirmedAlarms reads the
	 * last entry. getUnconfirmedAlarmsList returns this same list, not a copy.
	 */
	private final List<Alarm> unconfirmedAlarmsList = new ArrayList<Alarm>();

	private final List<Integer> volumeStepsList = new ArrayList<Integer>();
	/**
	 * Index into volumeStepsList of the next volume the fade-in runnable will set.
	 */
	private int					increaseStep = 0;
	private static final int	INCREASE_STEPS = 5;
	/**
	 * Milliseconds between volume steps, so a full fade-in takes about five steps of two seconds.
	 */
	private static final long	INCREASE_STEP_DELAY = 2000;
	private static final int 	INCREASE_STEP_FLAGS = 0;

	/**
	 * Bound to the looper of the thread that builds this object, so the fade-in runs on that
	 * thread.
	 */
	private final Handler		handler = new Handler();
	private Vibrator			vibrator;
	private MediaPlayer			mediaPlayer;
	private final AudioManager	audioManager;
	private boolean 			isInCall;
	private CallStateListener	callStateListener;


	private KeyguardManager.KeyguardLock 		keyguardLock = null;

	/**
	 * Set by stopAlarm and pauseAlarmTone; it halts the fade-in and stops the call listener from
	 * restarting the tone.
	 */
	private boolean 			alarmStopped = false;
	private final AlarmPopupTimer 		alarmPopupTimer;

	private static final IntentFilter alarmPopupFilter = new IntentFilter(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION);

	public AlarmHandler(){
		KeyguardManager keyguardManager = (KeyguardManager) IPCSService.context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock =  keyguardManager.newKeyguardLock("ipcsapp");

		audioManager = (AudioManager) IPCSService.context.getSystemService(Context.AUDIO_SERVICE);
		initCallStateListener(IPCSService.context);

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division happens before rounding: a maximum of 15 gives step 3 and volumes 3, 6,
		// 9, 12, 15, while 17 also gives step 3 and tops out at 15.
		int step = Math.round(maxVolume / INCREASE_STEPS);
		for(int i=0; i<INCREASE_STEPS; i++) {
			int vol = step * (i+1);
			volumeStepsList.add(vol);
		}

		alarmPopupTimer  = new AlarmPopupTimer();
		IPCSService.context.registerReceiver(alarmPopupTimer, alarmPopupFilter);
	}

	public List<Alarm> getUnconfirmedAlarmsList() {
		return unconfirmedAlarmsList;
	}

	public static AlarmHandler instance(){
		if(m_instance == null) {
			m_instance = new AlarmHandler();
		}
		return m_instance;
	}

	private boolean checkExistingAlarm(Alarm alarm){
		boolean foundMatch = false;
		for(int i =0; i < unconfirmedAlarmsList.size(); i ++){
			// Comparison ignores case; a stored alarm without a transactionId matches nothing.
			if(unconfirmedAlarmsList.get(i).transactionId != null && unconfirmedAlarmsList.get(i).transactionId.equalsIgnoreCase(alarm.transactionId) ){
				foundMatch = true;
				break;
			}
		}
		return foundMatch;
	}

	/**
	 * Same case-insensitive match as the private overload, for callers holding only an ID.
	 */
	public boolean checkExistingAlarm(String transactionId){
		boolean foundMatch = false;
		for(int i =0; i < unconfirmedAlarmsList.size(); i ++){
			if(unconfirmedAlarmsList.get(i).transactionId != null && unconfirmedAlarmsList.get(i).transactionId.equalsIgnoreCase(transactionId)  ){
				foundMatch = true;
				break;
			}
		}
		return foundMatch;
	}
	
	/**
	 * Plays the logged-out sound once at low volume on the alarm stream and releases the pool a
	 * second later. Loading is asynchronous, so playback starts in the load callback.
	 */
	public void playSoftNotification(){
		final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_ALARM,0);
		final int soundId = soundPool.load(IPCSService.context, R.raw.logged_out_alarm, 1);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
            public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
				final float audibility = 0.1f;
				soundPool.play(soundId, audibility, audibility, 0, 0, 1.0f);
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run(){
						soundPool.release();
					}
				}, 1000L);
			}
		});
	}

	public void addAlarm(Alarm alarm) {
		unconfirmedAlarmsList.add(alarm);
	}

	/**
	 * An alarm whose transactionId is already listed is not queued again; it only resumes a
	 * stopped tone. A new alarm is queued and the ringer forced to normal, then either a one-shot
	 * tone plays over a running loop or playback restarts with a fade-in.
	 */
	public void activateAlarm(Alarm alarm) {
		Log.i("IPCS", "activateAlarm()");
		try{
			if(checkExistingAlarm(alarm)) {
				continueAlarmTone();
				return;
			}
		}catch (final Exception e) {
			e.printStackTrace();
			return;
		}

		addAlarm(alarm);
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			playAlarmOnce();
		} else {
			// start at zero to fade in sound
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, INCREASE_STEP_FLAGS);
			alarmStopped = false;
			increaseStep = 0;
			// Removing before posting keeps only one fade-in chain running.
			handler.removeCallbacks(increaseVolumeRunnable);
			handler.postDelayed(increaseVolumeRunnable, INCREASE_STEP_DELAY);

			if(vibrator == null) {
				vibrator = (Vibrator) IPCSService.context.getSystemService(Context.VIBRATOR_SERVICE);
			}

			Log.i(TAG, "is in call = " + isInCall);
			// The previous player is released before a new one is made, whichever sound is chosen
			// next.
			if(mediaPlayer != null) {
				mediaPlayer.release();
			}
			// Outside a call the keyguard is lifted and the alarm loops; in a call the phone
			// vibrates for two seconds and plays a single ding.
			if(!isInCall){
				disableKeyguard();

				mediaPlayer = MediaPlayer.create(IPCSService.context, R.raw.alarm);
				mediaPlayer.setLooping(true);

			} else {
				vibrator.vibrate(2000L);
				mediaPlayer = MediaPlayer.create(IPCSService.context, R.raw.ding);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
				mediaPlayer.setLooping(false);
			}
			mediaPlayer.setVolume(1.0f , 1.0f);
			mediaPlayer.start();
			Log.i("IPCS", "activateAlarm() unconfirmed=" + unconfirmedAlarmsList.size());
		}
	}

	/**
	 * Uses its own player that frees itself on completion, leaving mediaPlayer untouched.
	 */
	public void playAlarmOnce(){
		final MediaPlayer initialSoundPlayer = MediaPlayer.create(IPCSService.context, R.raw.alarm);
		initialSoundPlayer.setVolume(1.0f , 1.0f);
		initialSoundPlayer.setOnCompletionListener(releaseOnCompletion);
		initialSoundPlayer.start();
	}

	public void playNotificationOnce(){
		if(vibrator == null){
			vibrator = (Vibrator) IPCSService.context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(5 * 1000L);
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
		final MediaPlayer initialSoundPlayer = MediaPlayer.create(IPCSService.context, R.raw.ding);
		initialSoundPlayer.setVolume(1.0f , 1.0f);
		initialSoundPlayer.setOnCompletionListener(releaseOnCompletion);
		initialSoundPlayer.start();
	}

	/**
	 * Only the newest alarm's transactionId is checked; when it is set, a broadcast asks the
	 * service to recheck unconfirmed alarms.
	 */
	public void checkUnconfirmedAlarms() {
		final int unconfirmedAlarms = unconfirmedAlarmsList.size();
		if(unconfirmedAlarms > 0) {
			final String transactiodId = unconfirmedAlarmsList.get(unconfirmedAlarms - 1).transactionId;
			if(transactiodId != null) {
				final Intent serviceIntent = new Intent();
				serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
				serviceIntent.putExtra("check_unconfirmed_alarms", true);
				IPCSService.context.sendBroadcast(serviceIntent);
			}
		}
	}

	/**
	 * Acts on the oldest alarm only. One with no transactionId is dropped without showing
	 * anything, the two fixed IDs open their own popup activities, and any other resumes the tone
	 * and launches the alarm popup.
	 */
	public void bringAlarmToFront() {
		final int unconfirmedAlarms = unconfirmedAlarmsList.size();
		if (unconfirmedAlarms > 0) {
			final Alarm alarm = unconfirmedAlarmsList.get(0);
			if (alarm.transactionId == null) {
				unconfirmedAlarmsList.remove(0);
			} else if (alarm.transactionId.equals("offline_alarm_popup")) {
				Log.d("CallConfirm", "1");
				final Intent alarmPopup = new Intent(IPCSService.context, OfflineAlarmPopup.class);
				alarmPopup.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				IPCSService.context.startActivity(alarmPopup);
			} else if (alarm.transactionId.equals("reboot_alarm_popup")) {
				Log.d("CallConfirm", "2");
				final Intent alarmPopup = new Intent(IPCSService.context, RebootQueryPopup.class);
				alarmPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				IPCSService.context.startActivity(alarmPopup);
			} else {
				continueAlarmTone();
				Log.d("CallConfirm", "3");
                IPCSService.launchAlarmPopup(alarm.transactionId,
                        alarm.message, alarm.phoneNumber,
                        "bring_to_front", true);
			}
		}
	}
	
	/**
	 * transactionId must not be null, and matching here is case-sensitive, unlike
	 * checkExistingAlarm.
	 */
	public void removeConfirmedAlarm(String transactionId){
		Log.d("IPCS", "AlarmHandler:removeConfirmedAlarm() removing id=" + transactionId);
		// Walks backwards, so removing an entry shifts none that is still to be checked.
		for(int i=unconfirmedAlarmsList.size()-1; i>=0; i--){
			final Alarm alarm = unconfirmedAlarmsList.get(i);
			if(transactionId.equals(alarm.transactionId)){
				unconfirmedAlarmsList.remove(i);
			}
		}
	}
	
	/**
	 * Stops the player and marks the alarm stopped so neither the fade-in nor the call listener
	 * restarts it; the player is kept for continueAlarmTone to replace.
	 */
	public void stopAlarm() {
		if(mediaPlayer != null){
			alarmStopped = true;
			mediaPlayer.stop();
		}
	}
	
	public void pauseAlarmTone() {
		if(mediaPlayer != null){
			alarmStopped = true;
			mediaPlayer.stop();
		}
	}

	/**
	 * Restarts the looping tone from zero volume with a fresh fade-in, only when a player exists,
	 * no call is active and nothing is playing. A new player is created because a stopped
	 * MediaPlayer cannot start again without being prepared.
	 */
	private void continueAlarmTone() {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if(mediaPlayer != null && !isInCall && !mediaPlayer.isPlaying()){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, INCREASE_STEP_FLAGS);
			alarmStopped = false;
			increaseStep = 0;

			handler.removeCallbacks(increaseVolumeRunnable);
			handler.postDelayed(increaseVolumeRunnable, INCREASE_STEP_DELAY);

			if(vibrator == null) {
				vibrator = (Vibrator) IPCSService.context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(IPCSService.context, R.raw.alarm);
			mediaPlayer.setLooping(true);
			mediaPlayer.setVolume(1.0f , 1.0f);
			mediaPlayer.start();
		}
	}

	public void clearAlarmList(){
		unconfirmedAlarmsList.clear();
	}

	public void disableKeyguard(){
		try{
			keyguardLock.disableKeyguard();
		}catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void enableKeyguard(){
		try{
			keyguardLock.reenableKeyguard();
		}catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public AlarmPopupTimer getAlarmPopupTimer(){
		return alarmPopupTimer;
	}

	/**
	 * Registers for call-state changes; isInCall is set true here only if a call is off-hook right
	 * now, otherwise it keeps its current value.
	 */
	public void initCallStateListener(Context c){
		final TelephonyManager tManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		callStateListener = new CallStateListener();
		tManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		if(tManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			isInCall = true;
		}
	}

	/**
	 * Each run sets the next volume and reposts itself. Example: runs at 2, 4, 6, 8 and 10 seconds
	 * set steps 0 to 4, and the run at 12 seconds finds increaseStep at 5, stops reposting and
	 * leaves it at 1. If the alarm is stopped, it resets the step and does not repost.
	 */
	private final Runnable increaseVolumeRunnable = new Runnable() {    
		@Override
        public void run() {
			if(!alarmStopped) {
				if(increaseStep < INCREASE_STEPS) {
					handler.postDelayed(this, INCREASE_STEP_DELAY);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStepsList.get(increaseStep), INCREASE_STEP_FLAGS);
				} else {
					increaseStep = 0;
				}
				increaseStep++;
			} else {
				increaseStep = 0;
			}
		}
	};

	/**
	 * Releases a single playback once it has played.
	 */
	private final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * Going off-hook silences the tone without marking the alarm stopped. Any other state restarts
	 * it unless the alarm was stopped or snoozed, also when that happened during the call.
	 */
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isInCall = true;
				if(mediaPlayer != null) {
					mediaPlayer.stop();
				}
				break;
			default:
				isInCall = false;
				if(!alarmStopped) {
					if(mediaPlayer != null) {
						mediaPlayer.stop();
					}
					continueAlarmTone();
				}
			}
		}
	}
}
