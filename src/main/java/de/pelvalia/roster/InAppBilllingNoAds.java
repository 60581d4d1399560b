/*
 * Sells a one-time product whose id also serves as the preference key recording ownership, and
 * keeps that flag in step with the store. onCreate shows the price label, sets the buy button from
 * the flag, opens the BillingClient and fetches the product details that the buy click needs. The
 * billing-flow callback and the owned-purchases query started in onResume both feed
 * processPurchases. That method verifies each matching purchase, acknowledges it if needed, then
 * sets or clears the flag, reopening the screen when the product is owned.
 */
package de.pelvalia.roster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import security.SignatureVerifier;

/**
 * Screen that sells the one-time product "de.pelvalia.roster.ads". The same string is used as the
 * boolean key in "MyPreferences" that records the purchase.
 */
public class InAppBilllingNoAds extends EdgeToEdgeActivity implements PurchasesUpdatedListener {
	/**
	 * Built in onCreate; onResume, the acknowledgement and the buy click all go through it.
	 */
	private BillingClient billingClient;
	/**
	 * Empty until the product-details response stores the formatted price.
	 */
	String price = "";
	/**
	 * Holds the queried product once it is found; null before that.
	 */
	private ProductDetails productDetails;

	/**
	 * Verification is delegated to SignatureVerifier with the embedded Base64 key, the purchase
	 * JSON and its signature.
	 */
	private boolean verifySignature(String signedData,String signature) {
		String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApZQa5XdUUjIYiEn7Dr+yrXgYTzRKDNIJsuvFbCGlnNIKe3fl85//HmxbwA6t8u/cqw54N25SU3Scp7HuM4p1xbK0WY/tWpNCdrlZNtFeA1HQV3b000AmiwwOz5zXDaxhIZa3jCWWk2sYS5Q2/K2bTnDWuhC7w5qU9j7gRHgpdrFPCzYRphJwIWkricbxUVpGvpQNPz+CaCZma/6rzflwimBq7baCketOrVo2qyDTVwF4ZWwRXzlqxD5VcGSQlALWGP3NOEt5G32QHg07/yX64lccPph3Bp7btEDd5Oe5hc2TFDHMVbVnAxBFUhqekr0jLpWpcBmGw4Sj+nwf3ADhowIDAQAB";
        return SignatureVerifier.verify(base64Key, signedData, signature);
	}
	/**
	 * Answer to acknowledgePurchase. On OK it records ownership under the product-id key; on other
	 * codes nothing changes.
	 */
	AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				System.out.println("hasPurchase2");
				SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("de.pelvalia.roster.ads", true);
				editor.apply();
				// Reopen this screen without animation so it shows the unlocked state
				Intent iga = new Intent(getApplicationContext(), InAppBilllingNoAds.class);
				iga.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				iga.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(iga);
				// Both calls set animations to zero so the transition into the reopened screen is
				// not animated.
				getWindow().setWindowAnimations(0);
				overridePendingTransition(0, 0);
			}
		}
	};
	/**
	 * Handles purchases from both query paths and skips entries without this product id. An
	 * invalid signature ends the loop by returning, leaving any remaining entries unprocessed.
	 */
	@SuppressLint("NewApi")
	void processPurchases(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase.getProducts().contains("de.pelvalia.roster.ads")) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					// Signature mismatch: ownership is revoked in the preferences and the buy
					// button is enabled again.
					if (!verifySignature(purchase.getOriginalJson(),purchase.getSignature())) {
						SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("de.pelvalia.roster.ads", false);
						editor.apply();
						Button bt = findViewById(R.id.btBuy);
						bt.setEnabled(true);bt.setBackground(getResources().getDrawable(R.drawable.btex));
						Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
						return;
					}
					// An unacknowledged purchase is acknowledged first; ownership is stored in
					// acknowledgeListener, not here.
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams apm = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
						billingClient.acknowledgePurchase(apm, acknowledgeListener);
					} else {
						// An acknowledged purchase is recorded straight away and the screen
						// reopened, mirroring acknowledgeListener.
						System.out.println("hasPurchase");
						SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("de.pelvalia.roster.ads", true);
						editor.apply();
						Intent iga = new Intent(getApplicationContext(), InAppBilllingNoAds.class);
						iga.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						iga.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(iga);
						getWindow().setWindowAnimations(0);
						overridePendingTransition(0, 0);
					}
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// While a purchase is pending only a toast appears; the stored flag is left as
					// it is.
					Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
					// An unspecified state is handled as not owned.
					SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("de.pelvalia.roster.ads", false);
					editor.apply();
					Button bt =  findViewById(R.id.btBuy);
					bt.setEnabled(true);
					bt.setBackground(getResources().getDrawable(R.drawable.btex));
					Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	protected void showToast(String message)
	{
		Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView; window features cannot be requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);

		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Custom action bar view; title and home display are switched off below.
		View v = inflator.inflate(R.layout.actionbar, null);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(v);

		Button backButton = findViewById(R.id.btBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ChoosePurchase.class);
				// CLEAR_TOP brings back an existing ChoosePurchase from the back stack rather than
				// creating another on top.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.move_top, R.anim.move_top);
			}
		});


		TextView twPrice = findViewById(R.id.tvPrice);
		// Local label text that shadows the field; this.price is the field. Only the price label
		// is filled on this screen.
		String price = getString(R.string.noAds2);


		// Label "Y" with field "2,49 €" displays "Y (2,49 €)"; with an empty field only the label
		// shows.
		if (!this.price.equals("")) {
			twPrice.setText(price	+ " ("+this.price+")");
		} else {
			twPrice.setText(price);
		}

		SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// False unless ownership was stored, so a first launch shows an enabled buy button.
		boolean bought= prefs.getBoolean("de.pelvalia.roster.ads", false);

        Button bt = findViewById(R.id.btBuy);

        if (bought) {
            bt.setEnabled(false);
            bt.setBackgroundResource(R.drawable.btex_deactive);

        } else {
            bt.setEnabled(true);
            bt.setBackgroundResource(R.drawable.btex);
        }


		// This activity receives billing-flow results through onPurchasesUpdated; pending one-time
		// purchases are allowed so they can be reported as PENDING.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

		// Product details are queried only from the setup callback, after an OK connection.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					QueryProductDetailsParams.Builder pBuilder = QueryProductDetailsParams.newBuilder();
					pBuilder.setProductList(ImmutableList.of(Product.newBuilder()
							.setProductId("de.pelvalia.roster.ads")
							.setProductType(BillingClient.ProductType.INAPP)
							.build()));

					billingClient.queryProductDetailsAsync(pBuilder.build(), new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								// A match stores the details for the buy button and shows the
								// formatted one-time offer price next to the label.
								for (ProductDetails pd : (List<ProductDetails>) productDetailsResult.getProductDetailsList()) {
									String productId = pd.getProductId();
									if (productId.equals("de.pelvalia.roster.ads")) {
										productDetails = pd;
										InAppBilllingNoAds.this.price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
										String price = getString(R.string.noAds2);

										TextView twPrice = findViewById(R.id.tvPrice);
										twPrice.setText(price + " ("+InAppBilllingNoAds.this.price+")");
									}
								}
							}
						}
					});
				}
			}

			// Disconnects are ignored.
			@Override
			public void onBillingServiceDisconnected() {
			}
		});

		// The click relies on productDetails from the query. A launch code other than OK shows the
		// generic error string, while the purchase result itself arrives in onPurchasesUpdated.
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImmutableList productDetailsParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(productDetails)
						.build());
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParams)
						.build();

				BillingResult br = billingClient.launchBillingFlow(InAppBilllingNoAds.this, flowParams);
				if(br.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					showToast(getString(R.string.error));
				}
			}
		});



	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Finishes the screen on pause when the "pwd" preference holds any non-empty value.
	 */
	@Override
	public void onPause() {
		SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String test = prefs.getString("pwd", "");
		if(!test.equals(""))
			this.finish();
		super.onPause();
	}

	/**
	 * Querying owned in-app purchases on every resume lets processPurchases update the flag from
	 * the store's current record.
	 */
	@Override
	public void onResume() {
		super.onResume();
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List list) {

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
					processPurchases(list);
				}
			}
		};

		billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener);

	}

	/**
	 * Repeats the "pwd" check from onPause when the user leaves the app on purpose.
	 */
	@Override
	public void onUserLeaveHint() {
		SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String test = prefs.getString("pwd", "");
		if(!test.equals(""))
			this.finish();
	}

	/**
	 * OK and ITEM_ALREADY_OWNED pass a non-null list to processPurchases; USER_CANCELED and all
	 * other codes only show a toast.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List list) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK&& list != null) {
			processPurchases(list);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			if (list != null) {
				processPurchases(list);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "Error " +billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
