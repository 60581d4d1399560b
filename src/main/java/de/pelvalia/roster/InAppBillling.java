/*
 * Sells one in-app product and mirrors its ownership into a shared-preferences flag that drives
 * the buy button. onCreate builds the screen, enables or disables the button from the stored flag,
 * connects the BillingClient and requests product details. Those details fill the price label and
 * the productDetails field that the buy click uses. Purchase results reach processPurchases by two
 * paths: onPurchasesUpdated after a billing flow, and the owned-purchases query that onResume
 * starts. processPurchases checks the signature, acknowledges new purchases, sets or clears the
 * flag, and reopens the screen once the product counts as owned.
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
 * Screen that sells the one-time product "de.pelvalia.roster.allextras". The unlocked state is the
 * boolean "de.pelvalia.roster.allExtras" in "MyPreferences". The product id and the preference key
 * differ in case, so each must be spelled exactly as written.
 */
public class InAppBillling extends EdgeToEdgeActivity implements PurchasesUpdatedListener {
	/**
	 * Created in onCreate and shared by the connection callback, the buy click, onResume and the
	 * acknowledgement call.
	 */
	private BillingClient billingClient;
	/**
	 * Formatted store price; stays empty until the product-details callback writes it.
	 */
	String price = "";
	/**
	 * Null until the product-details callback finds the product id; the buy click passes whatever
	 * it holds into the billing flow.
	 */
	private ProductDetails productDetails;

	/**
	 * Hands the purchase's original JSON, its signature and the embedded Base64 key to
	 * SignatureVerifier; processPurchases treats a false result as an invalid purchase.
	 */
	private boolean verifySignature(String signedData,String signature) {
		String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApZQa5XdUUjIYiEn7Dr+yrXgYTzRKDNIJsuvFbCGlnNIKe3fl85//HmxbwA6t8u/cqw54N25SU3Scp7HuM4p1xbK0WY/tWpNCdrlZNtFeA1HQV3b000AmiwwOz5zXDaxhIZa3jCWWk2sYS5Q2/K2bTnDWuhC7w5qU9j7gRHgpdrFPCzYRphJwIWkricbxUVpGvpQNPz+CaCZma/6rzflwimBq7baCketOrVo2qyDTVwF4ZWwRXzlqxD5VcGSQlALWGP3NOEt5G32QHg07/yX64lccPph3Bp7btEDd5Oe5hc2TFDHMVbVnAxBFUhqekr0jLpWpcBmGw4Sj+nwf3ADhowIDAQAB";
        return SignatureVerifier.verify(base64Key, signedData, signature);
	}
	/**
	 * Runs when acknowledgePurchase in processPurchases answers. Only an OK code sets the flag;
	 * any other code leaves the preference untouched.
	 */
	AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				System.out.println("hasPurchase2");
				SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("de.pelvalia.roster.allExtras", true);
				editor.apply();
				// Reopen this screen without animation so it shows the unlocked state
				Intent iga = new Intent(getApplicationContext(), InAppBillling.class);
				iga.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				iga.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(iga);
				// Setting the window and pending transition animations to zero keeps the switch to
				// the new instance from animating.
				getWindow().setWindowAnimations(0);
				overridePendingTransition(0, 0);
			}
		}
	};
	/**
	 * Looks only at purchases whose product list contains this screen's product id, then branches
	 * on purchase state. A failed signature check returns from the whole method, so purchases
	 * later in the list are not examined.
	 */
	@SuppressLint("NewApi")
	void processPurchases(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if (purchase.getProducts().contains("de.pelvalia.roster.allextras")) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					// A PURCHASED entry whose signature does not verify clears the flag and
					// re-enables the buy button with its active background.
					if (!verifySignature(purchase.getOriginalJson(),purchase.getSignature())) {
						SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("de.pelvalia.roster.allExtras", false);
						editor.apply();
						Button bt = findViewById(R.id.btBuy);
						bt.setEnabled(true);bt.setBackground(getResources().getDrawable(R.drawable.btex));
						Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
						return;
					}
					// A new purchase is acknowledged first; the flag is set only in
					// acknowledgeListener once the store confirms.
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams apm = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
						billingClient.acknowledgePurchase(apm, acknowledgeListener);
					} else {
						// Already acknowledged, for example when onResume finds the product owned:
						// the flag is set and the screen reopened directly, the same steps
						// acknowledgeListener takes.
						System.out.println("hasPurchase");
						SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("de.pelvalia.roster.allExtras", true);
						editor.apply();
						Intent iga = new Intent(getApplicationContext(), InAppBillling.class);
						iga.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						iga.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(iga);
						getWindow().setWindowAnimations(0);
						overridePendingTransition(0, 0);
					}
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// A pending purchase changes nothing stored; the flag keeps its current value
					// until a later update reports another state.
					Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
					// An unspecified state counts as not owned: the flag is cleared and the button
					// made usable again.
					SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("de.pelvalia.roster.allExtras", false);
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
		// The window feature is requested before super.onCreate and setContentView, because
		// Android rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);

		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated action bar layout becomes a custom view that replaces the title and home
		// icon.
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
				// CLEAR_TOP returns to an existing ChoosePurchase instance and closes the
				// activities above it, instead of stacking a new one.
				Intent i = new Intent(getApplicationContext(), ChoosePurchase.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.move_top, R.anim.move_top);
			}
		});
		TextView tw = findViewById(R.id.tvText);
		TextView twPrice = findViewById(R.id.tvPrice);
		// This local label text shadows the price field; this.price below still refers to the
		// field.
		String price = getString(R.string.extras2);

		String complete = getString(R.string.complete);
		String manyRos = getString(R.string.manyRos);
		String subRos = getString(R.string.subRos);
		String stamps = getString(R.string.stamps);
		String moreDesign = getString(R.string.moreDesign);
		String saveRos = getString(R.string.saveRos);
		String rosterInWidget = getString(R.string.rosterInWidget);
		String emojis = getString(R.string.emojis25);
		String moreRM = getString(R.string.moreRM);
		String morePassword = getString(R.string.morePassword);
		String longVersionNotices = getString(R.string.longVersionNotices);
		String extendEmail = getString(R.string.extendEmail);

		// Combines label and store price once a price is known, e.g. label "X" and price "1,99 €"
		// give "X (1,99 €)"; otherwise only the label shows.
		if (!this.price.equals("")) {
			twPrice.setText(price	+ " ("+this.price+")");
		} else {
			twPrice.setText(price);
		}
		// The feature lines are joined with newlines, with one extra newline before the first.
		tw.setText("\n"+complete+"\n" + manyRos+"\n" +subRos+"\n" + stamps
				+"\n" +moreDesign +"\n" +saveRos +"\n" +rosterInWidget+"\n"+emojis+"\n"+extendEmail+ "\n" + moreRM + "\n" + morePassword + "\n" + longVersionNotices);
		SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// The stored flag, false by default, decides whether the buy button starts disabled with
		// the inactive background or enabled with the active one.
		boolean payed = prefs.getBoolean("de.pelvalia.roster.allExtras", false);

        Button bt = findViewById(R.id.btBuy);

        if (payed) {
            bt.setEnabled(false);
            bt.setBackgroundResource(R.drawable.btex_deactive);

        } else {
            bt.setEnabled(true);
            bt.setBackgroundResource(R.drawable.btex);
        }


		// Registers this activity as the purchase listener, so billing-flow results arrive in
		// onPurchasesUpdated; enabling pending one-time purchases lets PENDING states reach
		// processPurchases.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

		// The connection is asynchronous; product details are requested only after setup reports
		// OK.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					QueryProductDetailsParams.Builder pBuilder = QueryProductDetailsParams.newBuilder();
					pBuilder.setProductList(ImmutableList.of(Product.newBuilder()
							.setProductId("de.pelvalia.roster.allextras")
							.setProductType(BillingClient.ProductType.INAPP)
							.build()));

					billingClient.queryProductDetailsAsync(pBuilder.build(), new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								// Scans the result for the one requested id; on a match it stores
								// the details for the buy click and rewrites the price label with
								// the formatted one-time price.
								for (ProductDetails pd : (List<ProductDetails>) productDetailsResult.getProductDetailsList()) {

									String productId = pd.getProductId();
									if (productId.equals("de.pelvalia.roster.allextras")) {
										productDetails = pd;
										InAppBillling.this.price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
										String price = getString(R.string.extras2);

										TextView twPrice = findViewById(R.id.tvPrice);
										twPrice.setText(price+" ("+InAppBillling.this.price+")");
									}
								}
							}
						}
					});
				}
			}

			// Nothing is done on disconnect; the client is not reconnected here.
			@Override
			public void onBillingServiceDisconnected() {
			}
		});

		// Starts the store purchase dialog for the stored product details. launchBillingFlow only
		// reports whether the dialog could be launched; the outcome of the purchase comes back
		// through onPurchasesUpdated.
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImmutableList productDetailsParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(productDetails)
						.build());
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParams)
						.build();

				BillingResult br = billingClient.launchBillingFlow(InAppBillling.this, flowParams);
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
	 * A non-empty "pwd" preference closes this screen whenever it is paused, before the superclass
	 * call.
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
	 * Each time the screen comes to the front, owned in-app purchases are queried so the flag
	 * follows the store's record; only an OK response with a list is processed.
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
	 * Same "pwd" check as onPause, run when the user leaves by their own action, such as pressing
	 * Home.
	 */
	@Override
	public void onUserLeaveHint() {
		SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String test = prefs.getString("pwd", "");
		if(!test.equals(""))
			this.finish();
	}

	/**
	 * Outcome of a billing flow. OK and ITEM_ALREADY_OWNED both hand the list, when present, to
	 * processPurchases; a cancel and every other code only show a toast, the latter with the debug
	 * message.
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
