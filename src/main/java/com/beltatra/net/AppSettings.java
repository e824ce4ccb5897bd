/*
 * Holds the app's user preferences in one eagerly created shared instance whose public fields
 * other code reads directly, and copies them to and from SharedPreferences. save writes each of
 * the seven flags as a boolean and the text size as its int value under fixed keys. load reads
 * them back with defaults equal to the field initializers, so a store with no saved keys gives the
 * same state the instance starts with. TextSize maps between the stored int, a size number and a
 * localized label.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.SharedPreferences;

import kxh.vstyle.cn.R;

public final class AppSettings implements StatePersistence
{
	/**
	 * Created at class load, so getInstance never returns null and every caller shares the same
	 * fields.
	 */
	private static AppSettings instance 				= new AppSettings();
	/**
	 * Keys under which save and load store each setting; changing one leaves values saved under
	 * the old key unread.
	 */
	private static final String PLAY_SOUND_WHEN_RECEIVE_MESSAGE 		= "setting_playSoundWhenReceiveMessage";
	private static final String PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE = "setting_playVibratorWhenReceiveMessage";
	private static final String PLAY_SOUND_WHEN_SEND_MESSAGE 		= "setting_playSoundWhenSendMessage";
	private static final String TEXT_SIZE = "setting_textSize";
	private static final String ENTER_SEND_MESSAGE 		= "setting_enterSendMessage";
	private static final String ALERT_INCOMING_CALL				= "setting_alertIncomingCall";
	private	static final String ALERT_INCOMING_CALL_EVEN_IN_PHONE = "setting_alertIncomingCallEvenAlreadyInPhone"; 
	private static final String HIDE_INCOMING_CALL_WHEN_ANSWERING = "setting_hideIncomingCallWhenAnswering";

    public Context context				= null;
    public boolean playSoundOnReceive 	= true;
    public boolean vibrateOnReceive 	= true;
    public boolean playSoundOnSend 		= false;
    public boolean enterSendMessage 	= false;
    public boolean alertIncomingCall 	= true;
    public boolean alertIncomingCallEvenInPhone	= true;
    public boolean hideCallWhenAnswering = false;
    
    public enum TextSize
    {
    	SMALLEST(-2), SMALLER(-1), STANDARD(0), BIGGER(1), BIGGEST(2);
    	
    	private int value = 0; 
    	
    	private TextSize(int value)
    	{
    		this.value = value;
    	}
    	
    	/**
    	 * Maps a stored int back to a constant; any number outside -2..2, such as 5, falls back to
    	 * STANDARD instead of throwing. It overloads, and does not replace, the String valueOf
    	 * that every enum has.
    	 */
    	public static TextSize valueOf(int value)
    	{
    		switch (value) {
	    		case -2: return SMALLEST;
	    		case -1: return SMALLER;
	    		case 0: return STANDARD;
	    		case 1: return BIGGER;
	    		case 2: return BIGGEST;
	    		default: return STANDARD; 
    		}
    	}
    	
    	public final int value()
    	{
    		return value;
    	}
    	
    	/**
    	 * Returns 16 plus twice value, in steps of 2: BIGGER (1) gives 18 and SMALLEST (-2) gives
    	 * 12.
    	 */
    	public final int size()
    	{
    		switch (this)
    		{
    		case SMALLEST: return 12;
    		case SMALLER: return 14;
    		case STANDARD: return 16;
    		case BIGGER: return 18;
    		case BIGGEST: return 20;
    		default: return 16;
    		}
    	}
    	
    	/**
    	 * Looks up the localized label for the step in string resources; it needs a Context, so it
    	 * overloads rather than overrides toString.
    	 */
    	public final String toString(Context context)
    	{
    		switch (this)
    		{
    		case SMALLEST: return context.getString(R.string.text_size_smallest); 
    		case SMALLER: return context.getString(R.string.text_size_smaller); 
    		case STANDARD: return context.getString(R.string.text_size_standard); 
    		case BIGGER: return context.getString(R.string.text_size_bigger); 
    		case BIGGEST: return context.getString(R.string.text_size_biggest); 
    		default: return context.getString(R.string.text_size_standard); 
    		}
    	}
    }
    
    /**
     * Persisted as TextSize.value() and not as the enum name, so load turns it back into a
     * constant through valueOf(int).
     */
    public TextSize textSize = TextSize.STANDARD;
    
	public static AppSettings getInstance()
	{
		return instance;
	}
	
	private boolean isPlaySoundOnSend() {
		return playSoundOnSend;
	}
	private void setPlaySoundOnSend(boolean playSoundOnSend) {
		this.playSoundOnSend = playSoundOnSend;
	}
	private boolean isEnterSendMessage() {
		return enterSendMessage;
	}
	private void setEnterSendMessage(boolean enterSendMessage) {
		this.enterSendMessage = enterSendMessage;
	}
	private boolean isVibrateOnReceive() {
		return vibrateOnReceive;
	}
	private void setVibrateOnReceive(boolean vibrateOnReceive) {
		this.vibrateOnReceive = vibrateOnReceive;
	}
	private boolean isPlaySoundOnReceive() {
		return playSoundOnReceive;
	}
	private void setPlaySoundOnReceive(boolean playSoundOnReceive) {
		this.playSoundOnReceive = playSoundOnReceive;
	}
	
	/**
	 * True only when both alertIncomingCall and alertIncomingCallEvenInPhone are set; turning off
	 * either one gives false.
	 */
	public final boolean shouldAlertIncomingCall()
	{
		return alertIncomingCallEvenInPhone && alertIncomingCall;
	}
	
	private TextSize getTextSize() {
		return textSize;
	}
	private void setTextSize(TextSize textSize) {
		this.textSize = textSize;
	}
	private boolean isAlertIncomingCall() {
		return alertIncomingCall;
	}
	private void setAlertIncomingCall(boolean alertIncomingCall) {
		this.alertIncomingCall = alertIncomingCall;
	}
	private void setAlertIncomingCallEvenInPhone(boolean alertIncomingCallEvenInPhone) {
		this.alertIncomingCallEvenInPhone = alertIncomingCallEvenInPhone;
	}
	private boolean isHideCallWhenAnswering() {
		return hideCallWhenAnswering;
	}
	private void setHideCallWhenAnswering(boolean hideCallWhenAnswering) {
		this.hideCallWhenAnswering = hideCallWhenAnswering;
	}
	private void setContext(Context context) {
		this.context = context;
	}

	@Override
	public final boolean save(SharedPreferences settings, Context context)
	{
        // Writes all eight settings through one editor; commit applies them synchronously, and the
        // method returns true whatever commit reports.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PLAY_SOUND_WHEN_RECEIVE_MESSAGE, playSoundOnReceive);
        editor.putBoolean(PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE, vibrateOnReceive);
        editor.putBoolean(PLAY_SOUND_WHEN_SEND_MESSAGE, playSoundOnSend);
        editor.putBoolean(ENTER_SEND_MESSAGE, enterSendMessage);
        editor.putBoolean(ALERT_INCOMING_CALL, alertIncomingCall);
        editor.putBoolean(ALERT_INCOMING_CALL_EVEN_IN_PHONE, alertIncomingCallEvenInPhone);
        editor.putBoolean(HIDE_INCOMING_CALL_WHEN_ANSWERING, hideCallWhenAnswering);
        editor.putInt(TEXT_SIZE, textSize.value());
        editor.commit();
        return true;
	}

	@Override
	public final boolean load(SharedPreferences settings, Context context)
	{
		// Missing keys take the same defaults as the field initializers: sound and vibration on
		// receive and both call alerts on, while send sound, enter-to-send and hide-on-answer are
		// off.
		playSoundOnReceive = settings.getBoolean(PLAY_SOUND_WHEN_RECEIVE_MESSAGE, true);
		vibrateOnReceive = settings.getBoolean(PLAY_VIBRATOR_WHEN_RECEIVE_MESSAGE, true);
		playSoundOnSend = settings.getBoolean(PLAY_SOUND_WHEN_SEND_MESSAGE, false);
		enterSendMessage = settings.getBoolean(ENTER_SEND_MESSAGE, false);
		alertIncomingCall = settings.getBoolean(ALERT_INCOMING_CALL, true);
		alertIncomingCallEvenInPhone = settings.getBoolean(ALERT_INCOMING_CALL_EVEN_IN_PHONE, true);
		hideCallWhenAnswering = settings.getBoolean(HIDE_INCOMING_CALL_WHEN_ANSWERING, false);
        // A stored size outside -2..2 loads as STANDARD.
        textSize = TextSize.valueOf(settings.getInt(TEXT_SIZE, TextSize.STANDARD.value()));
		return true;
	}

	@Override
	public final boolean isReady(SharedPreferences settings, Context context)
	{
		// Returns true whatever the store holds.
		return true;
	}
}
