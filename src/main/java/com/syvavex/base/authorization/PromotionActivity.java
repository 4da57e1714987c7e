/*
 * Shows a full-screen promotion: it fills the title, subtitle and two description texts from HTML
 * string resources, puts the end date passed in the launching intent into the subtitle, and wires
 * the banner, the details text and the close button. Tapping the promo banner creates a
 * PurchaseHelper, and activity results for that purchase are handed to the helper through
 * onActivityResult. The second description is rebuilt on create and again on every resume so that
 * its links open WebViewActivity. The banner's animation is started in onResume and stopped in
 * onPause, and the back key is ignored while the close button finishes the activity.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.SyvaVexBanner;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

public class PromotionActivity extends Activity {

	/**
	 * Intent extra key for the end-date text that replaces ##DATE## in the subtitle; the launching
	 * intent is expected to supply it.
	 */
	public static final String INTENT_PARAM_END_DATE = "end_date";

	private TextView title;
	private TextView subtitle;
	private TextView description1;
	private TextView description2;
	private SyvaVexBanner syvaVexBanner;
	private ImageButton promoButton;
	private TextView details;
	private Button noThanks;

	/**
	 * Created anew on each buyTickets call and used by onActivityResult to handle results with
	 * request code 10001.
	 */
	PurchaseHelper mPurchaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for an 8-bit-per-channel RGBA window format before the layout is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.promotion_activity);

		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		description1 = (TextView) findViewById(R.id.description1);
		description2 = (TextView) findViewById(R.id.description2);
		syvaVexBanner = (SyvaVexBanner)findViewById(R.id.syvaVexBanner);
		promoButton = (ImageButton)findViewById(R.id.promoBanner);
		details = (TextView) findViewById(R.id.details);
		noThanks = (Button)findViewById(R.id.close);
		Spanned htmlText = Html.fromHtml(getString(R.string.promo_title));
		title.setText(htmlText);
		// The subtitle resource carries a ##DATE## placeholder, which is replaced with the
		// intent's end date before the HTML is parsed.
		htmlText = Html.fromHtml(getString(R.string.promo_subtitle).replace("##DATE##", getIntent().getStringExtra(INTENT_PARAM_END_DATE)));
		subtitle.setText(htmlText);
		htmlText = Html.fromHtml(getString(R.string.promo_description_1));
		description1.setText(htmlText);
		description1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
				intent.putExtra("file:///android_asset/help/{lang}/ontickets.html", true);
				startActivity(intent);
			}
		});

		resetDescriptionText();

		htmlText = Html.fromHtml(getString(R.string.promo_details));
		details.setText(htmlText);
		details.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.show(PromotionActivity.this, null, R.string.promo_details_description);
			}
		});

		promoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buyTickets();
			}
		});

		noThanks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void buyTickets() {
		// Each tap builds a new helper from this activity and the application's billing key,
		// replacing any earlier helper.
		mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results with request code 10001 are forwarded to the purchase helper; other codes
		// get just the default handling from super.
		if (requestCode == 10001) {
			mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Copies the plain text of the parsed HTML into a new builder and re-applies each
	 * CharacterStyle span at its original start, end and flags, so styled runs survive while URL
	 * spans are swapped.
	 */
	private void resetDescriptionText(){
		Spanned htmlText = Html.fromHtml(getString(R.string.promo_description_2));
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlText.toString());
		CharacterStyle[] spans = htmlText.getSpans(0, htmlText.length(),CharacterStyle.class);
		for (int i = 0; i < spans.length; i++) {
			CharacterStyle original = spans[i];
			CharacterStyle span = original;
			// Links open in the in-app web view instead of an external browser
			if (span instanceof URLSpan){
				span = new MyURLSpan(((URLSpan) span).getURL());
			}
			int spanStart = htmlText.getSpanStart(original);
			int spanEnd = htmlText.getSpanEnd(original);
			int spanFlags = htmlText.getSpanFlags(original);
			strBuilder.setSpan(span, spanStart, spanEnd, spanFlags);
		}
		description2.setText(strBuilder);
		// Without LinkMovementMethod the TextView doesn't pass touches to ClickableSpan, so
		// MyURLSpan.onClick would never fire.
		description2.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Clickable span that opens WebViewActivity with the link target in the "url" extra; as an
	 * inner class it starts that activity from PromotionActivity.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String url;

		public MyURLSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			Log.d("on click " + "MyURLSpan");
			Intent intent = new Intent(PromotionActivity.this, WebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Animation stops while the screen is paused and is restarted in onResume.
		syvaVexBanner.stopAnimating();
	}

	@Override
	protected void onResume() {
		super.onResume();
		syvaVexBanner.startAnimating();
		// Rebuilds the description spans again on each resume, in addition to the call in
		// onCreate.
		resetDescriptionText();
	}

	/**
	 * Empty override, so the back key does nothing and the user leaves through the close button.
	 */
	@Override
	public void onBackPressed() {

	}
}
