/*
 * Shows a queue of ClientMessage dialogs one at a time, starting at index 0 and moving to the next
 * message only when the user presses cancel. Each message's state lives in the shared preferences
 * file under keys made of the message id plus a suffix: last run time, count of offset units, a
 * remind-later deadline and a prompted flag. displayMessage loads that state into the message and
 * then asks ClientMessage.shouldDisplayClientMessage whether to show it. When the message is not
 * shown, it writes the updated counters back.
 */
package com.norlezo.common.model.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.norlezo.common.model.ClientMessage;

import java.util.ArrayList;

public class MessageHandler {

	private SharedPreferences prefs; 
	private ArrayList<ClientMessage> messages;
	/**
	 * Position in messages of the message being shown; the button listeners read it when clicked,
	 * so it names the message the dialog was built for until a cancel advances it.
	 */
	private int currentMessageIdx;
	private Context context;
	
	public MessageHandler(ArrayList<ClientMessage> messages, Context context) {
		this.messages = messages;
		this.currentMessageIdx = 0;
		this.context = context;
		// Mode 0 is Context.MODE_PRIVATE.
		prefs  = context.getSharedPreferences("NorleZoPrefs", 0);
	}
	
	
	public void displayMessage() {
		// Returns silently when there is no list or the index has passed the last message, which
		// is what ends the chain of cancels.
		if( messages == null || currentMessageIdx >= messages.size()) return;
		ClientMessage message = messages.get(currentMessageIdx);
		// Stored state is loaded only for messages that have rules; the defaults are -1 for last
		// run and 0 units, and a later delay is applied only when one was saved.
		if( message.getClientMessageRuleCount() > 0) {
			message.setLastRunTime(prefs.getLong(message.getId() + "_lastRun", -1));
			message.setNumberOfPrevOffsetUnits(prefs.getInt(message.getId() + "_numOffsetUnits", 0));
			long fireDelayOn = prefs.getLong(message.getId() + "_laterDelay", -1);
			if( fireDelayOn != -1 ) {
				message.setCurrentDelay(new Long(fireDelayOn));
			}
		}
		
		if( ClientMessage.shouldDisplayClientMessage(message, System.currentTimeMillis())) {
			AlertDialog.Builder messageBuilder = new AlertDialog.Builder(context);
			messageBuilder.setTitle(message.getDialogTitle());
			messageBuilder.setMessage(message.getDialogMessage());
			messageBuilder.setPositiveButton(message.getOkLabel(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int sumthin) {
					SharedPreferences.Editor editor = prefs.edit();
					
					if( messages.get(currentMessageIdx) != null ) {
						editor.putString(messages.get(currentMessageIdx).getId() + "_prompted", "true");
						editor.commit();
						context.startActivity(messages.get(currentMessageIdx).getOkAction());
					} else {
						// Reached only when the list holds null at the current index; that entry
						// is skipped and the next one is tried.
						currentMessageIdx++;
						displayMessage();
					}
					dialog.dismiss();
				}
			});
			messageBuilder.setNeutralButton(message.getNeutralLabel(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int sumthin) {
					ClientMessage message = messages.get(currentMessageIdx);
					// The neutral button acts only when its label is exactly this text; with any
					// other label the click does nothing here.
					if( "Remind me later".equals(message.getNeutralLabel())) {
						int unit = message.getDelayOffsetAmount();
						String unitType = message.getDelayOffsetType().valueOf();
						
						SharedPreferences.Editor editor = prefs.edit();
						// Time-based offsets save an absolute deadline of now plus the offset in
						// millis, while OPENS offsets clear the stored unit counter so it restarts
						// from 0.
						if( message.getDelayOffsetType() != ClientMessage.OffsetType.OPENS) {
							long delayTilTime = System.currentTimeMillis() + ClientMessage.calculateOffsetInMillis(message.getDelayOffsetAmount(), message.getDelayOffsetType());
							editor.putLong(message.getId() + "_laterDelay", delayTilTime);
						} else {
							editor.remove(message.getId() + "_numOffsetUnits");
						}
						editor.commit();
						dialog.dismiss();
						Toast.makeText(context, "You will be prompted again in " + unit + " " + unitType, Toast.LENGTH_SHORT).show();
					}
				}
			});
			messageBuilder.setNegativeButton(message.getCancelLabel(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int sumthin) {
					SharedPreferences.Editor editor = prefs.edit();
					
					if( messages != null && currentMessageIdx < messages.size() ) {
						editor.putString(messages.get(currentMessageIdx).getId() + "_prompted", "true");
						editor.commit();
						dialog.dismiss();
						// Only cancel advances the index, then recurses into displayMessage to
						// show the next message.
						currentMessageIdx++;
						displayMessage();
					} 
				}
			});
			messageBuilder.show();
		} else {
			// Each call that does not show a message with rules counts one more offset unit for
			// it, so a stored 2 becomes 3, and saves the last run time when one is set.
			if( message.getClientMessageRuleCount() > 0) {
				SharedPreferences.Editor editor = prefs.edit();
				if( message.getLastRunTime() != -1) {
					editor.putLong(message.getId() + "_lastRun", message.getLastRunTime());
				} 
				message.setNumberOfPrevOffsetUnits(message.getNumberOfPrevOffsetUnits() + 1);
				editor.putInt(message.getId() + "_numOffsetUnits", message.getNumberOfPrevOffsetUnits());
				editor.commit();
			}	
		}
	}
	
}
