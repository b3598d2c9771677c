/*
 * Describes a dialog message, with title, text, button labels, an OK Intent and an optional
 * expiration, plus an ordered list of display rules, and decides whether it should show now.
 * shouldDisplayClientMessage checks expiry first. It then walks the rules in insertion order,
 * sending TIME rules to pastMessageTimeMinimum and OPENS rules to overNumberOfOpensMinimum, and
 * stops at the first rule that fails. The time check reads and may write lastRunTime, where -1
 * means no base time is recorded yet. It uses currentDelay in place of the rule's offset when that
 * is set.
 */
package com.norlezo.common.model;

import android.content.Intent;
import android.text.format.Time;

import java.util.ArrayList;

public class ClientMessage {

	private String id;
	private String dialogTitle;
	private String dialogMessage;
	private Intent okAction;
	private Time expiration;
	private Object currentDelay;
	private long lastRunTime;
	private String okLabel;
	private String cancelLabel;
	private String neutralLabel;
	private int delayOffsetAmount;
	private OffsetType delayOffsetType;
	private RuleType currentDelayRuleType;
	private int numberOfPrevOffsetUnits;

	private boolean isNumberOfOpensDelayed;
	private boolean isTimeDelayed;

	private ArrayList<ClientMessageRule> rules = new ArrayList<ClientMessageRule>();

	public static final String LAST_RUNTIME = "_lastRun";
	public static final String OFFSET_UNITS = "_numOffsetUnits";
	public static final String LATER_DELAY = "_laterDelay";
	public static final String LATER_DELAY_LABEL = "Remind me later";

	/**
	 * With no rules, the result is just the expiry check. Evaluating a TIME rule can record
	 * lastRunTime as a side effect, so the order of rules matters when an earlier rule fails
	 * first.
	 */
	public static boolean shouldDisplayClientMessage(ClientMessage message, long currentTimeInMillis) {
		boolean retVal;

		retVal = message.isMessageExpired(currentTimeInMillis) ? false : true;

		if (retVal) {
			for (int ctr = 0; ctr < message.getClientMessageRuleCount(); ctr++) {
				ClientMessageRule messageRule;

				messageRule = message.getRules().get(ctr);

				switch (messageRule.getRuleType()) {
					case TIME:
						retVal = pastMessageTimeMinimum(message, ctr, currentTimeInMillis);
						break;

					case OPENS:
						retVal = overNumberOfOpensMinimum(message, ctr);
						break;
				}

				if (!retVal) {
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Passes when numberOfPrevOffsetUnits + 1 reaches notifyOffset. For example, notifyOffset 5
	 * with 3 previous units gives 4 < 5 and fails; with 4 units it gives 5 and passes.
	 */
	public static boolean overNumberOfOpensMinimum(ClientMessage message, int ruleIdx) {
		boolean retVal = true;
		ClientMessageRule messageRule;

		messageRule = message.getRules().get(ruleIdx);

		if ((message.getNumberOfPrevOffsetUnits() + 1) < messageRule.getNotifyOffset()) {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * With lastRunTime 0 and a rule of 2 HOURS, the fire time is 7,200,000 ms. At a current time
	 * of 3,600,000 the rule fails; at 7,200,000 or later it passes.
	 */
	public static boolean pastMessageTimeMinimum(ClientMessage message, int ruleIdx, long currentTimeInMillis) {
		boolean retVal = true;
		long whenMessageShouldFire;
		long lastRunTime;
		ClientMessageRule messageRule;

		messageRule = message.getRules().get(ruleIdx);
		lastRunTime = message.getLastRunTime();

		// When no base is recorded, now is used as the base, so any positive offset fails on the
		// first check.
		lastRunTime = lastRunTime == -1 ? currentTimeInMillis : lastRunTime;

		if (message.getCurrentDelay() == null) {
			whenMessageShouldFire = lastRunTime + calculateOffsetInMillis(messageRule.getNotifyOffset(), messageRule.getOffsetType());
		} else {
			// currentDelay must hold a Long, holding an absolute fire time in millis, or this cast
			// throws ClassCastException.
			whenMessageShouldFire = (Long) message.getCurrentDelay();
		}

		// A fire time of -1 makes the rule fail on every check.
		if (whenMessageShouldFire == -1 || currentTimeInMillis < whenMessageShouldFire) {
			retVal = false;

			// The base is written only once, so later checks measure the offset from the first
			// failed check instead of moving it forward each time.
			if (message.getLastRunTime() == -1) {
				message.setLastRunTime(currentTimeInMillis);
			}
		}

		return retVal;
	}

	/**
	 * The 24L and 60L factors make the product long, so 30 DAYS gives 2,592,000,000 without int
	 * overflow. OPENS gives 0, so a TIME rule with that unit passes as soon as the current time
	 * reaches the base time.
	 */
	public static long calculateOffsetInMillis(int offsetAmount, OffsetType offsetType) {
		long offsetInMillis = 0;

		switch (offsetType) {
			case HOURS:
				offsetInMillis = offsetAmount * 60L * 60 * 1000;
				break;
			case DAYS:
				offsetInMillis = offsetAmount * 24L * 60 * 60 * 1000;
				break;
			case OPENS:
				break;
		}

		return offsetInMillis;
	}

	public void addClientMessageRule(int notifyOffset, OffsetType offsetType, RuleType ruleType, int delayOffsetAmount, OffsetType delayOffsetType) {
		rules.add(new ClientMessageRule(notifyOffset, offsetType, ruleType, delayOffsetAmount, delayOffsetType));
	}

	public ArrayList<ClientMessageRule> getRules() {
		return rules;
	}

	public int getClientMessageRuleCount() {
		return rules.size();
	}

	public int getDelayOffsetAmount() {
		return delayOffsetAmount;
	}

	public void setDelayOffsetAmount(int delayOffsetAmount) {
		this.delayOffsetAmount = delayOffsetAmount;
	}

	public OffsetType getDelayOffsetType() {
		return delayOffsetType;
	}

	public void setDelayOffsetType(OffsetType delayOffsetType) {
		this.delayOffsetType = delayOffsetType;
	}

	public Object getCurrentDelay() {
		return currentDelay;
	}

	public void setCurrentDelay(Object currentDelay) {
		this.currentDelay = currentDelay;
	}

	public String getNeutralLabel() {
		return neutralLabel;
	}

	public void setNeutralLabel(String neutralLabel) {
		this.neutralLabel = neutralLabel;
	}

	public long getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public int getNumberOfPrevOffsetUnits() {
		return numberOfPrevOffsetUnits;
	}

	public void setNumberOfPrevOffsetUnits(int numberOfPrevOffsetUnits) {
		this.numberOfPrevOffsetUnits = numberOfPrevOffsetUnits;
	}

	public boolean isNumberOfOpensDelayed() {
		return isNumberOfOpensDelayed;
	}

	public void setNumberOfOpensDelayed(boolean isNumberOfOpensDelayed) {
		this.isNumberOfOpensDelayed = isNumberOfOpensDelayed;
	}

	public boolean isTimeDelayed() {
		return isTimeDelayed;
	}

	public void setTimeDelayed(boolean isTimeDelayed) {
		this.isTimeDelayed = isTimeDelayed;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A null expiration never expires. The comparison is strict, so a current time equal to the
	 * expiration still counts as live.
	 */
	public boolean isMessageExpired(long currentTimeInMillis) {
		boolean isExpired = false;

		if (expiration != null) {
			if (currentTimeInMillis > expiration.toMillis(false)) {
				isExpired = true;
			}
		}

		return isExpired;
	}

	public void setExpiration(Time expiration) {
		this.expiration = expiration;
	}

	public Intent getOkAction() {
		return okAction;
	}

	public void setOkAction(Intent okAction) {
		this.okAction = okAction;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public String getOkLabel() {
		return okLabel;
	}

	public void setOkLabel(String okLabel) {
		this.okLabel = okLabel;
	}

	public String getCancelLabel() {
		return cancelLabel;
	}

	public void setCancelLabel(String cancelLabel) {
		this.cancelLabel = cancelLabel;
	}

	/**
	 * Holds one rule's threshold (notifyOffset) and its unit. Only ruleType, notifyOffset and
	 * offsetType are read by the display checks in this class.
	 */
	public class ClientMessageRule {

		private int notifyOffset;
		private OffsetType offsetType;
		private int delayOffsetAmount;
		private OffsetType delayOffsetType;
		private RuleType ruleType;

		private ClientMessageRule(int notifyOffset, OffsetType offsetType, RuleType ruleType, int delayOffsetAmount, OffsetType delayOffsetType) {
			this.notifyOffset = notifyOffset;
			this.offsetType = offsetType;
			this.ruleType = ruleType;
			this.delayOffsetAmount = delayOffsetAmount;
			this.delayOffsetType = delayOffsetType;
		}

		public RuleType getRuleType() {
			return ruleType;
		}

		public void setRuleType(RuleType ruleType) {
			this.ruleType = ruleType;
		}

		public OffsetType getOffsetType() {
			return offsetType;
		}

		public void setOffsetType(OffsetType offsetType) {
			this.offsetType = offsetType;
		}

		public int getDelayOffsetAmount() {
			return delayOffsetAmount;
		}

		public void setDelayOffsetAmount(int delayOffsetAmount) {
			this.delayOffsetAmount = delayOffsetAmount;
		}

		public OffsetType getDelayOffsetType() {
			return delayOffsetType;
		}

		public void setDelayOffsetType(OffsetType delayOffsetType) {
			this.delayOffsetType = delayOffsetType;
		}

		public int getNotifyOffset() {
			return notifyOffset;
		}

		public void setNotifyOffset(int notifyOffset) {
			this.notifyOffset = notifyOffset;
		}

	}

	public enum OffsetType {

		HOURS, DAYS, OPENS;

		/**
		 * This no-argument method is separate from the enum's static valueOf(String). It returns a
		 * plural display label, for example "Day(s)" for DAYS.
		 */
		public String valueOf() {
			String s = "Unit(s)";

			switch (this) {
				case HOURS:
					s = "Hour(s)";
					break;
				case DAYS:
					s = "Day(s)";
					break;
				case OPENS:
					s = "App Launch(es)";
					break;
			}

			return s;
		}

	}

	public enum RuleType {

		TIME, OPENS;

		/**
		 * Returns the constant's name as a string. It does not parse a string into a constant.
		 */
		public String valueOf() {
			String s = "N/A";

			switch (this) {
				case TIME:
					s = "TIME";
					break;
				case OPENS:
					s = "OPENS";
					break;
			}

			return s;
		}

	}

}
