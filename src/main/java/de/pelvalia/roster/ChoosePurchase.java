/*
 * Offers the purchase and code options and shows a localized price once the billing library
 * returns it. onCreate stores "log" as "1", connects a BillingClient and, when setup succeeds,
 * asks for details of one subscription product and writes its formatted price into the besorole
 * text. It also builds a terms and privacy sentence with clickable links, a custom action bar, and
 * two lists whose rows start InAppBillling, InAppBilllingNoAds or AboWebsite. onPause and
 * onUserLeaveHint finish the screen whenever a non-empty "pwd" is stored. Purchase updates are
 * only logged.
 */
package de.pelvalia.roster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.text.HtmlCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ChoosePurchase extends EdgeToEdgeActivity implements PurchasesUpdatedListener {
	String termsPage = "terms";
	String privacyPage = "privacy";

	/**
	 * Default price text; it is replaced only when the product query returns a matching product.
	 */
	String price = "1,19€";
	String priceNote = "";

	private BillingClient billingClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosepayment);
		// "log" is written as "1" here and again in the back button handler before leaving.
		final SharedPreferences sp = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("log", "1");
		spe.apply();

		// The activity itself receives purchase updates; pending purchases are enabled for
		// one-time products.
		billingClient = BillingClient
				.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
		billingClient.startConnection(
				new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(
							BillingResult billingResult) {
						// Product details are queried only after a successful setup; any other
						// response code leaves the default price text in place.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder =
									QueryProductDetailsParams.newBuilder();
							queryProductDetailsParamsBuilder.setProductList(
									ImmutableList.of(
											QueryProductDetailsParams.Product.newBuilder().setProductId(
													"de.example.roster." + "website").setProductType("subs").build()));
							billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
									new ProductDetailsResponseListener() {
										@Override
										public void onProductDetailsResponse(
												BillingResult billingResult,
												QueryProductDetailsResult productDetailsList) {
											if (billingResult.getResponseCode() ==
													BillingClient.BillingResponseCode.OK) {
												for (ProductDetails productDetails :
														productDetailsList.getProductDetailsList()) {
													// The same product id that was requested is matched
													// again before its price is used.
													if (productDetails.getProductId().equals("de.example.roster." +
															"website")) {
														// Takes the first pricing phase of the first offer.
														// Each call in the chain assumes at least one offer
														// and one phase exist.
														price = productDetails.getSubscriptionOfferDetails().
																get(0).
																getPricingPhases().
																getPricingPhaseList().
																get(0).getFormattedPrice();
														priceNote = getString(R.string.plusVAT);
														// The besorole string resource is a format string,
														// and the price fills its placeholder.
														String besorole = String.format(getString(
																		R.string.besorole),
																price);
														// This view lookup runs inside the billing callback,
														// after setContentView in onCreate has already
														// installed the layout.
														TextView note =
																findViewById(R.id.besorole);
														note.setText(besorole);
													}
												}
											}
										}
									});
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
					}
				});

		// The anchors are assembled from string pieces around localized link labels.
		String termsText = "<a href=https://www." +
				"shift-planner." +
				"example/terms_app." +
				"html>" +
				getString(R.string.terms) + "</a>";
		String privacyText = "<a href=https://www." +
				"shift-planner." +
				"example/privacy_app." +
				"html>" + getString(R.string.privacy_policy) + "</a>";
		// "&nbsp;" separators keep the sentence parts from collapsing together when the HTML is
		// parsed.
		final String text1 = getString(R.string.agree2) + "&nbsp;" + privacyText + "&nbsp;" +
				getString(R.string.agree3) +
				"&nbsp;" +
				termsText +
				"&nbsp;" +
				getString(R.string.agree4);

		TextView infoText = findViewById(R.id.agree);
		// Flag 0 selects the legacy HTML mode; LinkMovementMethod below is what makes the anchors
		// react to taps.
		infoText.setText(HtmlCompat.fromHtml(text1, 0));
		infoText.setLinksClickable(true);
		infoText.setClickable(true);
		infoText.setMovementMethod(LinkMovementMethod.getInstance());

		final LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View customView = inflator.inflate(R.layout.actionbar_layout,null);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(customView);

		// Back button: stores "log" as "1" and opens Info as the start of a task with CLEAR_TOP
		// and NEW_TASK set. finishAffinity then closes this activity and those below it in the
		// same task.
		Button zurück = findViewById(R.id.button_chosenInApp);
		zurück.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SharedPreferences sp =
						getSharedPreferences("MyPreferences", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("log", "1");
				spe.apply();
				Intent resultIntent = new Intent(getApplicationContext(), Info.class);
				resultIntent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(resultIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
				finishAffinity();
			}
		});

		ListView list = findViewById(R.id.List);
		// Fully transparent at both ends and opaque black in the middle, so the 2-pixel divider
		// fades out toward the edges.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[]{0, 0xFF000000, 0});
		list.setDivider(gd);
		list.setDividerHeight(2);
		final String[] texts = new String[2];
		texts[0] = getString(R.string.InApp);
		texts[1] = getString(R.string.switzerland);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, texts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View v, int position, long id) {
						try {
							// Row 0 opens InAppBillling and row 1 opens InAppBilllingNoAds,
							// matching the order of texts. NO_HISTORY drops the opened screen from
							// the back stack once it is left.
							if (position == 0) {
								Intent intent = new Intent(getApplicationContext(), InAppBillling.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
							}
							if (position == 1) {
								Intent intent = new Intent(getApplicationContext(), InAppBilllingNoAds.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
							}
						} catch (Exception e) {
						}
					}
				});

		ListView listCode = findViewById(R.id.ListCode);
		final String[] textsCode = new String[1];
		textsCode[0] = getString(R.string.use2);
		final int[] colors = new int[3];
		colors[0] = 0;
		colors[1] = 0xFF000000;
		colors[2] = 0;
		// Same fading divider as the upper list, built from an explicit color array.
		GradientDrawable gdCode =
				new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		listCode.setDivider(gdCode);
		listCode.setDividerHeight(2);
		ArrayAdapter<String> adapterCode = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, textsCode);
		listCode.setAdapter(adapterCode);
		listCode.setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View v, int position, long id) {
						try {
							// The single row opens AboWebsite; unlike the upper list, it is kept
							// in the back stack.
							if (position == 0) {
								Intent intent = new Intent(getApplicationContext(), AboWebsite.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
							}
						} catch (Exception e) {
						}
					}
				});
	}

	@Override
	public void onPause() {
		// When a non-empty "pwd" is stored, the screen finishes as soon as it loses the
		// foreground, so returning shows the screen below it instead.
		final SharedPreferences sp = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		String pwd = sp.getString("pwd", "");
		if (!pwd.equals("")) {
			finish();
		}
		super.onPause();
	}

	@Override
	public void onUserLeaveHint() {
		final SharedPreferences sp = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		String pwd = sp.getString("pwd", "");
		if (!pwd.equals("")) {
			finish();
		}
	}

	@Override
	public void onPurchasesUpdated(
			BillingResult billingResult, List purchases) {
		// Updates are only written to the debug log; purchases is dereferenced without a check, so
		// this relies on the billing library passing a list.
		Log.d("purchases:", purchases.toString());
	}
}
