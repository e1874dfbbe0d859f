/*
 * Shows an about screen as a four-page swipeable pager with a page indicator: a vote page, app
 * information with its version, a developer feedback link, and a list of credited open-source
 * projects. onCreate builds the pager and records in shared preferences that the vote page has
 * been shown. The inner adapter inflates each page once, on first request, and keeps the view in a
 * field. Later requests re-add that same view, so text, links and listeners are set up only once.
 * Links open through the activity context, and the app-info page wraps its links so that a missing
 * handler app is ignored.
 */
package com.zaldetra.oneoneseven.ui.activity;

import adrt.ADRTLogCatReader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.ui.widget.NumberPageIndicator;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

public class AboutActivity extends BaseActivity {

	private ViewPager viewPager;
	private NumberPageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		viewPager = (ViewPager) findViewById(R.id.view_pager_about);
		indicator = (NumberPageIndicator) findViewById(R.id.pager_indicator);
		// The adapter gets the activity as its context, which SafeUrlSpan later uses to start the
		// view intent.
		viewPager.setAdapter(new AboutPagerAdapter(this));
		indicator.setViewPager(viewPager);
		
		// Only the first visit writes the flag; once it reads true, later visits skip the write.
		boolean hasShown = SharedPreferencesUtils.getHasShownIconVote(this);
		if (!hasShown) {
			SharedPreferencesUtils.saveHasShownIconVote(this, true);
		}
	}

	@Override
	public boolean shouldShowMenu(int featureId) {
		return false;
	}

	/**
	 * Holds one cached view per page; the fields start null and are filled lazily by
	 * instantiateItem.
	 */
	class AboutPagerAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater;
		private View aboutIconVote;
		private View aboutApp;
		private View aboutDev;
		private View aboutLibs;

		public AboutPagerAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Matches the four pages handled in instantiateItem, positions 0 to 3, so its default
			// branch is not reached while this stays 4.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are the zero-based position as text; for example, position 2 gives "2".
			return position + "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			switch (position) {
			case 0:
				if (aboutIconVote == null) {
					// attachToRoot is false because the view is added by the explicit addView
					// below, both on creation and on reuse.
					aboutIconVote = inflater.inflate(R.layout.about_icon_vote, container, false);
					TextView tvPandecheng = (TextView) aboutIconVote.findViewById(R.id.tv_pandecheng);
					TextView tvFairyex = (TextView) aboutIconVote.findViewById(R.id.tv_fairyex);
					tvPandecheng.setText(Html.fromHtml("<a href='http://user-one.example/u/1'>@user_one</a>"));
					// LinkMovementMethod is needed for the anchor parsed by Html.fromHtml to
					// respond to taps.
					tvPandecheng.setMovementMethod(LinkMovementMethod.getInstance());
					tvFairyex.setText(Html.fromHtml("<a href='http://user-two.example/u/2'>@user_two</a>"));
					tvFairyex.setMovementMethod(LinkMovementMethod.getInstance());
					View vNotVote = aboutIconVote.findViewById(R.id.v_not_vote);
					View vVote = aboutIconVote.findViewById(R.id.v_vote);
					vNotVote.setOnClickListener(new CloseClickListener());
					vVote.setOnClickListener(new VoteClickListener());
				}
				// The cached view can be added again here because destroyItem detaches it from the
				// container when the page leaves the pager's range.
				container.addView(aboutIconVote);
				return aboutIconVote;
			case 1:
				if (aboutApp == null) {
					aboutApp = inflater.inflate(R.layout.about_app, container, false);
					TextView tvAboutApp = (TextView) aboutApp.findViewById(R.id.tv_about_app);
					// Only this page goes through getSpan; its text mixes an anchor with the
					// version name and code read from App at first inflation.
					SpannableStringBuilder span = getSpan("117是一个有妖气(<a href='http://m.u17.com'>http://m.u17.com</a>)的第三方客户端。"
							+ "<br/><br/>所有内容均来源于有妖气"
							+ "<br/><br/>"
							+ App.getVersionName(context) + " (build " + App.getVersionCode(context) + ")<br/>");
					tvAboutApp.setText(span);
					// Sets the colour drawn behind a link while it is pressed.
					tvAboutApp.setHighlightColor(context.getResources().getColor(R.color.primary));
					tvAboutApp.setMovementMethod(LinkMovementMethod.getInstance());
				}
				container.addView(aboutApp);
				return aboutApp;
			case 2:
				if (aboutDev == null) {
					aboutDev = inflater.inflate(R.layout.about_dev, container, false);
					TextView tvAboutDev = (TextView) aboutDev.findViewById(R.id.tv_about_dev);
					// The feedback link is a market: URI built from this app's package name, so it
					// points at this app's own store entry.
					tvAboutDev.setText(Html.fromHtml("开发者:<br/>"
							+ "developer<br/><br/>"
							+ "反馈与建议<br/>"
							+ "<a href='market://details?id=" + AboutActivity.this.getPackageName() + "'>应用市场</a> <br/>"));
					tvAboutDev.setHighlightColor(context.getResources().getColor(R.color.primary));
					tvAboutDev.setMovementMethod(LinkMovementMethod.getInstance());
				}
				container.addView(aboutDev);
				return aboutDev;
			case 3:
				if (aboutLibs == null) {
					aboutLibs = inflater.inflate(R.layout.about_ilbs, container, false);
					TextView tvAboutLibs = (TextView) aboutLibs.findViewById(R.id.tv_about_libs);
					tvAboutLibs.setText(Html.fromHtml("致谢开源项目和库<br/><br/>"
							+ "<a href='http://www.chromium.org/'>Chromium</a> <br/>"
							+ "<a href='https://github.com/nickbutcher/plaid/'>Plaid</a> <br/>"
							+ "<br/>"
							+ "<a href='https://android.googlesource.com/platform/frameworks/support/'>Android Support Libraries</a> <br/>"
							+ "<a href='https://github.com/Manabu-GT/ExpandableTextView/'>Expandable TextView</a> <br/>"
							+ "<a href='https://github.com/alexvasilkov/GestureViews/'>GestureViews</a> <br/>"
							+ "<a href='https://github.com/bumptech/glide/'>Glide</a> <br/>"
							+ "<a href='https://github.com/google/gson/'>Gson</a> <br/>"
							+ "<a href='https://jsoup.org/'>Jsoup</a> <br/>"
							+ "<a href='http://square.github.io/okhttp/'>OkHttp</a> <br/>"
							+ "<a href='https://github.com/balysv/material-menu/'>Material Menu</a> <br/>"
							+ "<a href='https://github.com/andyxialm/SmoothCheckBox/'>SmoothCheckBox</a><br/>"));
					tvAboutLibs.setHighlightColor(context.getResources().getColor(R.color.primary));
					tvAboutLibs.setMovementMethod(LinkMovementMethod.getInstance());
				}
				container.addView(aboutLibs);
				return aboutLibs;
			default:
				return null;
			}
		}

		/**
		 * Parses the HTML, lets Linkify mark bare web addresses as URLSpans, then swaps each
		 * URLSpan for a SafeUrlSpan over the same range. The cast relies on Html.fromHtml
		 * returning a SpannableStringBuilder.
		 */
		private SpannableStringBuilder getSpan(String str) {
			SpannableStringBuilder builder = (SpannableStringBuilder) Html.fromHtml(str);
			Linkify.addLinks(builder, Linkify.WEB_URLS);
			int end = builder.length();
			URLSpan[] urls = builder.getSpans(0, end, URLSpan.class);
			// Replace every URLSpan with one that ignores a missing handler app
			for (int i = 0; i < urls.length; i++) {
				URLSpan span = urls[i];
				int start = builder.getSpanStart(span);
				int spanEnd = builder.getSpanEnd(span);
				builder.removeSpan(span);
				// SafeUrlSpan is not a URLSpan, so a later URLSpan query will not find it.
				builder.setSpan(new SafeUrlSpan(span), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return builder;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the adapter keeps its cached reference for reuse in
			// instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		/**
		 * Uses the wrapped URLSpan only for its URL; the click opens an ACTION_VIEW intent through
		 * the adapter's context.
		 */
		class SafeUrlSpan extends ClickableSpan {

			private final URLSpan urlSpan;

			SafeUrlSpan(URLSpan span) {
				urlSpan = span;
			}

			@Override
			public void onClick(View widget) {
				// The empty catch turns the tap into a no-op when startActivity throws
				// ActivityNotFoundException.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpan.getURL()));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		}

		class CloseClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Declining the vote just closes the about screen; the shown flag was already
				// saved in onCreate.
				AboutActivity.this.finish();
			}
		}

		class VoteClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Unlike the links, this start is not wrapped in a catch for
				// ActivityNotFoundException.
				intent.setData(Uri.parse("http://vote.example/form"));
				AboutActivity.this.startActivity(intent);
			}
		}

	}

}
