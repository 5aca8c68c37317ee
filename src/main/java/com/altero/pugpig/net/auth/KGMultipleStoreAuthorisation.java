/*
 * Chooses one purchase store (Amazon, Google or a configured test store) and forwards product
 * checks, prices, keys and credential requests to that store's authorisation. The add methods fill
 * the three authorisation fields and should run before the first lookup, because
 * findStoreToBuyFrom caches its first resolved store in a static field shared by every instance.
 * Every routed method calls findStoreToBuyFrom first and falls back to false, null or 0.0 when no
 * store resolves or the chosen store's authorisation is missing. Purchase checks and transaction
 * ids instead work across stores without using the chosen one.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;

import java.time.Period;

/**
 * Support purchases from Amazon, Google or a test store
 */

public class KGMultipleStoreAuthorisation implements Authorisation
{
	/**
	 * Static, so one choice is shared by every instance; it stays UNDEFINED until a store is
	 * found, and until then each call repeats the whole search.
	 */
	static Store storeToBuyFrom = Store.UNDEFINED;
	
	/**
	 * Records the choice in the static cache and returns the same value, so callers can resolve
	 * and return in one statement.
	 */
	private Store setStoreToBuyFrom(Store store) {
		KGMultipleStoreAuthorisation.storeToBuyFrom = store;
		return store;
	}
	
	protected Authorisation amazonAuthorisation;
	protected Authorisation googleAuthorisation;
	protected Authorisation testStoreAuthorisation;
	
	/**
	 * Builds the Amazon authorisation with the device identity; if construction throws, the
	 * message is logged and the field keeps whatever it held before.
	 */
	public void addAmazon(String clientID, String sharedSecret) {
		try {
			this.amazonAuthorisation = new AmazonAuthorisation (clientID, sharedSecret, DeviceIdentity.deviceIdentity());
		} catch (Exception e) {
			PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", e.getLocalizedMessage());
		}
	}
	
	
	public void addGoogle(GoogleAuthorisation authorisation) {
		googleAuthorisation = authorisation;
	}
	
	public void addTestStore(String licenseKey, String configJSONResourceName) {
		testStoreAuthorisation = new TestStoreAuthorisation(configJSONResourceName);
	}
	
	/**
	 * Asks only the selected store; the result is false when no store resolves or that store's
	 * authorisation was never added, even if another added store could sell the product.
	 */
	public boolean canPurchaseProductIdentifier (String productIdentifier) {
		
		Store store = this.findStoreToBuyFrom();
		
		switch (store) {
			case AMAZON_STORE:
				return amazonAuthorisation != null &&
				((AmazonAuthorisation) amazonAuthorisation).canPurchaseProductIdentifier(productIdentifier);
				
			case GOOGLE_STORE:
				return googleAuthorisation != null &&
				((GoogleAuthorisation) googleAuthorisation).canPurchaseProductIdentifier(productIdentifier);
			
			case TEST_STORE:
				return testStoreAuthorisation != null &&
				((TestStoreAuthorisation) testStoreAuthorisation).canPurchaseProductIdentifier(productIdentifier);
				
			default:
				return false;
				
		}
		
		
	}
	
	/**
	 * Resolution order is the cached value, the app_store string resource, the test store in
	 * development mode, the installing package, live Amazon then Google availability, and finally
	 * the sandbox fallbacks. Any result other than UNDEFINED is cached, so authorisations added
	 * later do not change the choice.
	 */
	Store findStoreToBuyFrom() {
		if (storeToBuyFrom != Store.UNDEFINED) return storeToBuyFrom;
		
		String app_store = Application.context().getResources().getString(R.string.app_store);
		// A resource value of amazon or googleplay wins outright, even when that store's
		// authorisation was never added.
		if (app_store.equals("amazon")) {
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		}
		if (app_store.equals("googleplay")) {
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
			return setStoreToBuyFrom(Store.TEST_STORE);
		}
		
		/*
		 * Check to see if the App was installed from an Installer Package
		 */
		
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
		try
		{
			// The installer lookup is wrapped so that a failure is swallowed and the availability
			// checks below still run.
			String installer = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());

			
			if ("com.android.vending".equals(installer) && googleAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			}
			
			if ("com.amazon.venezia".equals(installer) && amazonAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.AMAZON_STORE);
			}
		}
		catch (Exception e)
		{
			/*
			 * Installer lookup failed, so fall back to the availability checks below
			 */
		}
		
		/*
		 * No package installer reference, so fall back to safe test
		 */
		
		Boolean amazonStoreIsAvailable = null;
		
		// amazonStoreIsAvailable stays null unless one of these checks returns, so only an
		// explicit false from Amazon reaches the sandbox branch further down; an exception leaves
		// it null.
		if (amazonAuthorisation != null) {
			try {
				if (amazonAuthorisation instanceof AmazonAuthorisation) amazonStoreIsAvailable = ((AmazonAuthorisation)amazonAuthorisation).storeIsAvailable();
				if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) amazonStoreIsAvailable = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).storeIsAvailable();
				if (Boolean.TRUE.equals(amazonStoreIsAvailable)) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			} catch (Exception e) {
					
			}
		}
		
		// Google counts as live only on an explicit true; a null answer is treated like false.
		if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable()))
		{
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		
		// Amazon answered false rather than failing, which is treated as sandbox mode: Amazon is
		// still chosen, but only after Google reported no live store.
		if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonStoreIsAvailable))
		{
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		}
		
		if (googleAuthorisation != null && PPConfig.isDevelopmentMode())
		{
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}

		/*
		 * No store found
		 */
		
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
		// Not cached, so the next call searches again, for example after an authorisation has been
		// added.
		return Store.UNDEFINED;
	}
	
	/**
	 * Amazon yields an empty string rather than null; an unresolved store or a missing
	 * authorisation yields null.
	 */
	public String getPriceCurrency(String productIdentifier) {
		
		Store store = this.findStoreToBuyFrom();
		String priceCurrency = null;
		
		switch (store) {
			case AMAZON_STORE:
				priceCurrency = "";
				break;
			case GOOGLE_STORE:
			{
				if (googleAuthorisation == null) break;
				priceCurrency = ((GoogleAuthorisation) googleAuthorisation).priceCurrency(productIdentifier); 
				break;
			}

			case TEST_STORE:
			{
				if (testStoreAuthorisation == null) break;
				priceCurrency = ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(productIdentifier);
				break;	
			}
				
			default:
				break;
		}

		return priceCurrency;
	}
	
	/**
	 * Amazon, an unresolved store and a missing authorisation all give 0.0.
	 */
	public double getPriceValue(String productIdentifier) {
		
		Store store = this.findStoreToBuyFrom();
		double priceValue = 0.0;
		
		switch (store) {
			case AMAZON_STORE:
				break;
				
			case GOOGLE_STORE:
			{
				if (googleAuthorisation == null) break;
				priceValue = ((GoogleAuthorisation) googleAuthorisation).priceValue(productIdentifier); 
				break;
			}

			case TEST_STORE:
			{
				if (testStoreAuthorisation == null) break;
				priceValue = ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(productIdentifier);
				break;	
			}
				
			default:
				break;
		}

		return priceValue;
	}
	
	/**
	 * Works from the object's type alone, without consulting the selected store: an Amazon
	 * PurchaseResponse gives its receipt id, a Google Purchase gives its order id, and anything
	 * else gives null.
	 */
	public String getTransactionId(Object transaction) {
		
		String transactionIdentifier = null;
		
		if (transaction instanceof PurchaseResponse) {
			transactionIdentifier = ((PurchaseResponse) transaction).getReceipt().getReceiptId();
		} else if (transaction instanceof Purchase) {
			transactionIdentifier = ((Purchase) transaction).getOrderId();
		}
		
		return transactionIdentifier;
	}
	
	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		
		/*
		 * We don't know where the purchase was made, so see if either Amazon or Google recognise it
		 */
		try
		{
			// An exception from Amazon is ignored so that Google and the test store still get
			// asked.
			if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) return true;
		}
		catch (Exception e)
		{
			
		}
		
		// When a Google authorisation exists its answer is final, so the test store is consulted
		// only if Google was never added.
		if (googleAuthorisation != null) return googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		
		if (testStoreAuthorisation != null) return testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		
		return false;
	}

	@Override
	public String key() {
		
		// Returns the selected store's key, or null when no store resolves or its authorisation is
		// missing.
		Store store = this.findStoreToBuyFrom();
		
		switch (store) {
			case AMAZON_STORE:
				return
				amazonAuthorisation != null
				?
				amazonAuthorisation.key()
				:
				null;
				
			case GOOGLE_STORE:
				return
				googleAuthorisation != null
				?
				googleAuthorisation.key()
				:
				null;
			
			case TEST_STORE:
				return
				testStoreAuthorisation != null
				?
				testStoreAuthorisation.key()
				:
				null;
				
			default:
				return null;
				
		}
	}

	public String price(String productIdentifier) {

		Store store = this.findStoreToBuyFrom();
		String price = null;

		switch (store) {
		case AMAZON_STORE:
		{
			if (amazonAuthorisation == null) break;
			price = ((AmazonAuthorisation) amazonAuthorisation).price(productIdentifier);
			break;
		}
		case GOOGLE_STORE:
		{
			if (googleAuthorisation == null) break;
			GoogleAuthorisation gAuth = (GoogleAuthorisation) googleAuthorisation;
			// The full price is the default; for a product the user has never owned, an
			// introductory price may replace it.
			price = gAuth.price(productIdentifier);
			
			// determine if we have an intro price or free trial, which we need to consider in addition to the full price
		
			if (!gAuth.hasPreviouslyOwned(productIdentifier)) {
								
				String freePeriod = gAuth.freeTrialPeriod(productIdentifier);
				boolean hasFreeTrial = PPPeriodUtils.isPositive(PPPeriodUtils.periodFromString(freePeriod, Period.ZERO));
				
				// Total length of the introductory offer is one period times its cycle count; for
				// example, a one-month period over 3 cycles gives three months. Period.ZERO is
				// passed as the default when parsing.
				Period introductoryPeriod = PPPeriodUtils.periodFromString(gAuth.introductoryPricePeriod(productIdentifier), Period.ZERO).multipliedBy(gAuth.introductoryPriceCycles(productIdentifier));
				// An offer counts if its total length is positive or the store supplies a
				// non-empty introductory price string.
				boolean hasintroductoryPeriod = PPPeriodUtils.isPositive(introductoryPeriod) || !TextUtils.isEmpty(gAuth.introductoryPrice(productIdentifier));
				
				// Free trial takes priority over introductory price
				
				if (!hasFreeTrial && hasintroductoryPeriod) {
					price = gAuth.introductoryPrice(productIdentifier);
				}
			}
			break;
		}
		case TEST_STORE:
		{
			if (testStoreAuthorisation == null) break;
			price = ((TestStoreAuthorisation) testStoreAuthorisation).price(productIdentifier);
			break;	
		}
		default:
			break;
		}
		
		return price;
	}

	// Catch to deal with:
	// 1. Purchases made directly in an Amazon version of the app
	// 2. Purchases made directly in a Google version of the app
	
	@Override
	public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
		
		Authorisation authorisation= null;
		// Resolving here also fills the static cache that the log lines below print.
		Store store = this.findStoreToBuyFrom();
		
		switch (store) {
			case AMAZON_STORE:
				PPLog.Log ("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
				authorisation = amazonAuthorisation;
				break;
				
			case GOOGLE_STORE:
				PPLog.Log ("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
				authorisation = googleAuthorisation;
				break;
			
			case TEST_STORE:
				PPLog.Log ("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
				authorisation = testStoreAuthorisation;
				break;
				
			default:
				// With no store, the handler gets an AuthError with code -1 at once and no store
				// is asked.
				completionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
				return;
		}
		
		authorisation.requestCredentialsForProductIdentifier(productIdentifier, completionHandler);
	}
	
	/*
	 *  An enum to record which store purchases are made through
	 */
	
	enum Store {
		/**
		 * Marker for a store that is not yet resolved; findStoreToBuyFrom returns it but never
		 * caches it.
		 */
		UNDEFINED,
		AMAZON_STORE,
		GOOGLE_STORE,
		TEST_STORE
	}
	
}
