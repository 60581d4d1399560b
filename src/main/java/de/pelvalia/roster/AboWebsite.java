/*
 * Sells and tracks one website subscription through the Play Billing library and keeps its owned
 * state in the "MyPreferences" flag "de.example.roster.website". onCreate builds the screen, sets
 * the buy button from the stored flag, connects the billing client and loads product details into
 * selectedProduct and the price label. A click on that button launches the billing flow. Results
 * come back through onPurchasesUpdated, and onResume also queries owned subscriptions, and both
 * hand the list to processPurchases. processPurchases verifies, acknowledges and stores the flag,
 * then restarts the activity so onCreate reads the new value.
 */
package de.pelvalia.roster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import security.SignatureVerifier;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AboWebsite extends EdgeToEdgeActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * Stays null until the product details callback finds the website product; the buy button
     * refuses to launch a flow while it is null.
     */
    private ProductDetails selectedProduct;
    /**
     * Both strings start empty in every new instance, so onCreate shows the label without price,
     * and only the details callback fills them.
     */
    String price ="";
    String period ="";

    /**
     * Checks the purchase's original JSON against its signature with the embedded base64 public
     * key; processPurchases drops any purchase for which this returns false.
     */
    private boolean verifySignature(String str, String strSignature) {
        String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApZQa5XdUUjIYiEn7Dr+yrXgYTzRKDNIJsuvFbCGlnNIKe3fl85//HmxbwA6t8u/cqw54N25SU3Scp7HuM4p1xbK0WY/tWpNCdrlZNtFeA1HQV3b000AmiwwOz5zXDaxhIZa3jCWWk2sYS5Q2/K2bTnDWuhC7w5qU9j7gRHgpdrFPCzYRphJwIWkricbxUVpGvpQNPz+CaCZma/6rzflwimBq7baCketOrVo2qyDTVwF4ZWwRXzlqxD5VcGSQlALWGP3NOEt5G32QHg07/yX64lccPph3Bp7btEDd5Oe5hc2TFDHMVbVnAxBFUhqekr0jLpWpcBmGw4Sj+nwf3ADhowIDAQAB";
        return SignatureVerifier.verify(base64PublicKey, str, strSignature);
    }
    
    /**
     * Only purchases that contain the website product id are handled, and each one is sorted by
     * state: 1 is PURCHASED, 2 is PENDING and 0 is UNSPECIFIED_STATE. Purchases for any other
     * product fall through every branch untouched.
     */
    void processPurchases(List<Purchase> purchasesList) {
		for (Purchase purchase : purchasesList) {
			if (purchase.getProducts().contains("de.example.roster.website") && (purchase.getPurchaseState() == 1)) {
				boolean p = verifySignature(purchase.getOriginalJson(),purchase.getSignature());
				// A failed signature clears the flag, re-enables the buy button with its normal
				// background and stops the whole loop, so later purchases in the list are not
				// looked at.
				if (p==false) {
					SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
				    SharedPreferences.Editor editor = settings.edit();
			        editor.putBoolean("de.example.roster.website", false);
			        editor.apply();
	                Button bi = findViewById(R.id.button17);
	                bi.setEnabled(true);
	                Drawable id = getResources().getDrawable(R.drawable.button018);
	                bi.setBackground(id);
					Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
					return;
				}
				// Play Billing refunds purchases left unacknowledged for three days. The flag is
				// only set once acknowledgeListener reports success, not here.
				if (!purchase.isAcknowledged()) {//acknoledge
					AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
			                .setPurchaseToken(purchase.getPurchaseToken())
			                .build();
					billingClient.acknowledgePurchase(ack, acknowledgeListener);
				} else {	
					System.out.println("hasPurchase");
					SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
				    SharedPreferences.Editor editor = settings.edit();
			        editor.putBoolean("de.example.roster.website", true);
			        editor.apply();
			        
					// Starting a fresh instance of this activity makes onCreate read the flag
					// again and disable the button. FLAG_ACTIVITY_NO_HISTORY keeps that instance
					// off the back stack once the user leaves it.
					Intent intent = new Intent(getApplicationContext(), AboWebsite.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					// Clearing the window animations and the pending transition makes the restart
					// show no visible animation.
					getWindow().setWindowAnimations(0);
					overridePendingTransition(0, 0);
				}
			} else if (purchase.getProducts().contains("de.example.roster.website") && (purchase.getPurchaseState() == 2)) {
				Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
			} else if (purchase.getProducts().contains("de.example.roster.website") && (purchase.getPurchaseState() == 0)) {
				SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
			    SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("de.example.roster.website", false);
		        editor.apply();
                Button bi = findViewById(R.id.button17);
                bi.setEnabled(true);
                Drawable id = getResources().getDrawable(R.drawable.button018);
                bi.setBackground(id);
		        Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
                
				
			}
    	}

    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpurchase);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.actionbar_style, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(mCustomView);
		Button bb = findViewById(R.id.button15);
        bb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), ChoosePurchase.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
            }
        });
        TextView inf = findViewById(R.id.textView6);
        String text = getString(R.string.your_website);
		// In a fresh instance price is still empty here, so the plain text shows until the product
		// details callback rewrites the label.
		if (!price.equals("")) {
			inf.setText(text + " ("+period+" "+price+")");
		} else {
			inf.setText(text);
		}
		SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
		boolean website = settings.getBoolean("de.example.roster.website", false);
        Button bi = findViewById(R.id.button17);
		// The stored flag decides the button's start state: owned disables it and shows the
		// button019 background, otherwise it stays clickable with button018.
		if (website == true) {
            bi.setEnabled(false);
            bi.setBackgroundResource(R.drawable.button019);
		} else {
            bi.setEnabled(true);
            bi.setBackgroundResource(R.drawable.button018);
		}

		// Pending purchases have to be enabled for one-time products when the client is built;
		// this is what makes state 2 purchases reach processPurchases.
		billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();

	// Start the connection after initializing the billing client.
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingServiceDisconnected() { }
            public void onBillingSetupFinished(BillingResult addBillingResult) {
                // Response code 0 is OK; on any other setup result no details are queried, so
                // selectedProduct stays null and a click only shows the not-possible toast.
                if (addBillingResult.getResponseCode() == 0) {
					QueryProductDetailsParams.Builder queryPurchasesParams =
						QueryProductDetailsParams.newBuilder();
						queryPurchasesParams.setProductList(ImmutableList.of(
							QueryProductDetailsParams.Product.newBuilder()
								.setProductId("de.example.roster.website")
								.setProductType("subs")
							.build()));
					billingClient.queryProductDetailsAsync(queryPurchasesParams.build(), new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult list) {
							if (billingResult.getResponseCode() == 0) { 
								for (ProductDetails productDetails: list.getProductDetailsList()) {
									if (productDetails.getProductId().equals("de.example.roster.website")) {
										selectedProduct  = productDetails;	
										// The price shown is the formatted price of the first
										// pricing phase of the first offer, and the period is
										// always the monthly string.
										price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
										period = getString(R.string.monthly);
										String text = getString(R.string.your_website);
										TextView inf = findViewById(R.id.textView6);
										inf.setText(text + " ("+period+" "+price+")");
									}
								}	
							}
						}
					});
				 }
            }
        });

		bi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				// A click before the details have arrived, or after a failed query, shows a toast
				// instead of starting a flow.
				if (selectedProduct == null) {
					showToast(getString(R.string.purchase_not_possible));
					return;
				}
				// The first subscription offer's token is used here, the same offer the price
				// label reads from.
				String offerToken = selectedProduct.getSubscriptionOfferDetails().get(0).getOfferToken();
				ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList  =
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(selectedProduct)
                            // offer token of the first subscription offer
                            .setOfferToken(offerToken)
                            .build()
                    );
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
                BillingResult billingResult =
                    billingClient.launchBillingFlow(AboWebsite.this, billingFlowParams);
                // Only a failed launch is reported here; the outcome of a launched flow arrives
                // later in onPurchasesUpdated.
                if (billingResult.getResponseCode()!=0) {
					String text = getString(R.string.purchase_not_possible);
                    showToast(text);
                }
			}
		});
		
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Whenever a non-empty "pwd" string is stored, the activity finishes as it goes to the
        // background.
        String pwd = getSharedPreferences("MyPreferences", 0).getString("pwd", "");
        if (!pwd.equals("")) {
            finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for the owned subscriptions, so purchases completed elsewhere or
        // acknowledged late are picked up again.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(),
			new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult,
										  List<Purchase> purchasesList) {
					// A failed query or a null list returns early, and an empty list changes
					// nothing, so the stored flag stays as it was.
					if (billingResult.getResponseCode()!=0 || purchasesList==null) {
							return;
					}
					processPurchases(purchasesList);
				}
			}
		);
    }

	@Override
	public void onUserLeaveHint() {
		// Leaving through Home or a task switch also finishes the activity whenever a non-empty
		// "pwd" is stored.
		String pwd = getSharedPreferences("MyPreferences", 0).getString("pwd", "");
        if (!pwd.equals("")) {
            finish();
        }
	}

	/**
	 * Runs after billingClient.acknowledgePurchase; only an OK result sets the flag and restarts
	 * the activity, and any failure is left silent.
	 */
	AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode() == 0) {
				System.out.println("hasPurchase2");
				SharedPreferences settings = getSharedPreferences("MyPreferences", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("de.example.roster.website", true);
				editor.apply();
        
				Intent intent = new Intent(getApplicationContext(), AboWebsite.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				getWindow().setWindowAnimations(0);
				overridePendingTransition(0, 0);
			} 
		}
	};
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Code 0 is OK and code 7 is ITEM_ALREADY_OWNED; both send the list to processPurchases,
		// which stores and shows the ownership.
		if (billingResult.getResponseCode() == 0 && purchases != null ) {
			processPurchases(purchases);
		} else if (billingResult.getResponseCode() == 7) {
			processPurchases(purchases);
		} else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Error "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
	}

}
