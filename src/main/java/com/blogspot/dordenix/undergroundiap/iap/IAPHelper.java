package com.blogspot.dordenix.undergroundiap.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;

import com.android.vending.billing.InAppBillingService;
import com.blogspot.dordenix.undergroundiap.R;
import com.blogspot.dordenix.undergroundiap.commons.UICommons;

import java.util.List;

/**
 * In-app purchase of the premium level: asks the store whether premium is owned and runs the
 * purchase flow. The store answers decide; nothing else sets premium.
 */
public final class IAPHelper {
	/** Product id of the premium level. */
	private static final String SKU_PREMIUM = "premium";
	/** Request code of the purchase flow's activity result. */
	private static final int REQUEST_CODE_PURCHASE = 10001;
	/** Billing API version. */
	private static final int API_VERSION = 3;
	/** Product type. */
	private static final String ITEM_TYPE = "inapp";

	/**
	 * Receives the premium state.
	 */
	public interface OnPremiumStateChanged {
		/**
		 * Called whenever the store reported the premium state; may come on any thread.
		 * @param isPremium - true when premium is owned.
		 */
		void onChanded(boolean isPremium);
	}

	/** Activity that runs the purchase flow. */
	private final Activity act;
	/** Receiver of the premium state. */
	private final OnPremiumStateChanged listener;
	/** Store connection, null after destroy(). */
	private InAppBillingService service = new InAppBillingService();

	/**
	 * @param activity - activity that runs the purchase flow and gets its result.
	 * @param onChanged - receiver of the premium state.
	 */
	public IAPHelper(final Activity activity, final OnPremiumStateChanged onChanged) {
		act = activity;
		listener = onChanged;
	}

	/**
	 * Asks the store whether premium is owned and reports the answer.
	 */
	public void startChecking() {
		// After destroy() nothing is asked and the listener hears nothing.
		if (service == null) {
			return;
		}
		final Bundle owned = service.getPurchases(API_VERSION, act.getPackageName(), ITEM_TYPE, null);
		final List<String> skus = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
		// Premium only when the store answered OK and its list holds the premium product; any
		// failure reports false.
		listener.onChanded(owned.getInt(InAppBillingService.RESPONSE_CODE) == InAppBillingService.BILLING_RESPONSE_RESULT_OK
				&& skus != null && skus.contains(SKU_PREMIUM));
	}

	/**
	 * Starts the purchase of premium; the result comes back through isHandledActivityResult.
	 */
	public void upgradeToPremium() {
		if (service == null) {
			return;
		}
		final Bundle buy = service.getBuyIntent(API_VERSION, act.getPackageName(), SKU_PREMIUM, ITEM_TYPE, "");
		final int code = buy.getInt(InAppBillingService.RESPONSE_CODE);
		// Already owned: ask again so the listener learns premium is owned instead of a purchase
		// starting.
		if (code == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			startChecking();
			return;
		}
		if (code == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			final PendingIntent flow = buy.getParcelable(InAppBillingService.BUY_INTENT);
			try {
				// The result comes back to the activity's onActivityResult with
				// REQUEST_CODE_PURCHASE, which it must pass to isHandledActivityResult.
				act.startIntentSenderForResult(flow.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
				return;
			} catch (IntentSender.SendIntentException e) {
				// reported below like any other failure
			}
		}
		// Reached for any other response code, and when the flow could not be started.
		UICommons.showErrToast(act, act.getString(R.string.ui_purchase_unavailable),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 35);
	}

	/**
	 * Handles the purchase flow's result: the premium state is asked from the store again.
	 * @param requestCode - request code of the result.
	 * @param resultCode - result code.
	 * @param data - result data.
	 * @return true if the result belonged to the purchase flow.
	 */
	public boolean isHandledActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != REQUEST_CODE_PURCHASE) {
			return false;
		}
		// A cancelled or failed purchase is still claimed as handled, but nothing is reported; the
		// last reported state stands.
		if (resultCode == Activity.RESULT_OK) {
			startChecking();
		}
		return true;
	}

	/**
	 * Drops the store connection; later calls do nothing.
	 */
	public void destroy() {
		// Both startChecking and upgradeToPremium check for null, so calls after this return at
		// once.
		service = null;
	}
}
