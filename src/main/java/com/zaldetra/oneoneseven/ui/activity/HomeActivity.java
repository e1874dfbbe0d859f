/*
 * Runs the app's home screen: a search card that animates between a resting state and a search
 * state, with a suggestion list under it and a result grid inflated from a view stub. The flags
 * hasEnterSearchState and animating decide how the back key, the navigation button, root taps and
 * the enter key behave. Typing goes through afterTextChanged, which refreshes suggestions and
 * swaps the mic and clear icons. Enter, a suggestion tap or a voice result records history, resets
 * the SearchManager and calls doSearch, and the anonymous SearchManager callbacks then show the
 * grid and feed its adapter. Search mode, grid visibility, the current SearchResult and the page
 * are saved to the Bundle and restored by setting view properties directly after layout.
 */
package com.zaldetra.oneoneseven.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.data.DownloadManager;
import com.zaldetra.oneoneseven.data.SearchManager;
import com.zaldetra.oneoneseven.data.SearchSuggestionManager;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;
import com.zaldetra.oneoneseven.ui.adapter.SearchResultAdapter;
import com.zaldetra.oneoneseven.ui.adapter.SearchSuggestionAdapter;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuButtonHelper;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuHandler;
import com.zaldetra.oneoneseven.ui.appmenu.AppMenuPropertiesDelegate;
import com.zaldetra.oneoneseven.ui.appmenu.base.ApiCompatibilityUtils;
import com.zaldetra.oneoneseven.ui.widget.TintedDrawable;
import com.zaldetra.oneoneseven.ui.widget.TintedImageButton;
import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.ImmUtils;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主页面。
 */
public class HomeActivity extends BaseDrawerActivity {

    /**
     * Request code passed to startActivityForResult for speech recognition, and matched in
     * onActivityResult to pick out the recognizer's reply.
     */
    private static int REQUEST_CODE_VOICE_SEARCH = 66;
    /**
     * Bundle keys written in onSaveInstanceState and read in onRestoreInstanceState; the result is
     * stored as a Parcelable and the page as an int.
     */
    private static final String SHOWING_SEARCH_RESULT = "showing_search_result";
    private static final String HAS_ENTER_SEARCH_MODE = "search_mode";
    private static String CURRENT_SEARCH_RESULT = "current_search_result";
    private static String CURRENT_PAGE = "current_page";

    private View rootView;

    /**
     * True while a search or normal transition runs; set at the start of each transition and
     * cleared when searchContainer's animation ends, and the navigation button ignores taps while
     * it is set.
     */
    private boolean animating;
    /**
     * Set to true only when the search-state animation finishes and to false only when the
     * normal-state animation finishes, so it stays unchanged during a transition.
     */
    private boolean hasEnterSearchState;
    /**
     * Burger/arrow drawable on the navigation button; its animation update listener also drives
     * the button's color, scale and offset.
     */
    private MaterialMenuDrawable navigationIcon;

    private ImageButton ibtnNavigation;
    private ImageButton ibtnVoiceSearch;
    private TextView searchAlertTextView;
    private View searchCard;
    private View searchContainer;
    private EditText searchEditText;

    private View searchSuggestionContainer;
    private ListView searchSuggestionList;
    private SearchSuggestionManager searchSuggestionManager;
    private SearchManager searchManager;
    private SearchSuggestionAdapter searchSuggestionAdapter;
    /**
     * One-shot flag: set to false just before a setText made in code, so the next afterTextChanged
     * skips the suggestion refresh and then sets it back to true.
     */
    private boolean updateSuggestionListAfterSetText = true;

    private View titleBar;
    /**
     * System window insets, or a fixed 25dp top inset on KitKat; they offset the title bar and pad
     * the result grid.
     */
    private int insetTop;
    private int insetBottom;

    /**
     * Setting a ViewStub visible inflates its layout on first use; later calls show or hide the
     * inflated view.
     */
    private ViewStub searchResultViewStub;
    private ViewStub searchingViewStub;
    private RecyclerView searchResultGrid;
    private SearchResultAdapter searchResultAdapter;
    /**
     * Whether the result grid is showing; it is saved so a recreated activity can resume the
     * search.
     */
    private boolean showingSearchResult;

    private TintedImageButton mMenuButton;
    private ImageView mMenuBadge;
    private FrameLayout mMenuButtonWrapper;
    private AppMenuHandler mAppMenuHandler;
    private AppMenuPropertiesDelegate mAppMenuPropertiesDelegate;
    private AppMenuButtonHelper mAppMenuButtonHelper;
    /**
     * Copy of the overflow-menu preference; it controls the menu button's visibility and whether
     * the hardware menu key opens the app menu.
     */
    private boolean enableOverflowMenu;

    public static final String EXTRA_START_ANIMATION = "start_animation";
    /**
     * Swapped on ibtnVoiceSearch by afterTextChanged; the button's click handler decides between
     * clearing and voice input from the text, not from the icon.
     */
    private TintedDrawable drawableMic;
    private TintedDrawable drawableClear;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Time taken by onCreate, shown as a toast only when dev mode is enabled.
        long startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Opens AboutActivity on top until the preference records that the icon vote was shown;
        // the home screen still finishes creating beneath it.
        if (!SharedPreferencesUtils.getHasShownIconVote(this)) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        setContentView(R.layout.activity_home);

        mMenuButton = findViewById(R.id.menu_button);
        mMenuBadge = findViewById(R.id.menu_badge);
        mMenuButtonWrapper = findViewById(R.id.menu_button_wrapper);

        rootView = findViewById(R.id.home_root);
        searchResultViewStub = findViewById(R.id.stub_search_result);
        searchingViewStub = findViewById(R.id.stub_searching);

        ibtnNavigation = findViewById(R.id.ibtn_navigation);
        ibtnVoiceSearch = findViewById(R.id.ibtn_voice_search);
        searchContainer = findViewById(R.id.search_container);
        searchAlertTextView = findViewById(R.id.tv_search_alert);
        searchCard = findViewById(R.id.card_view_search);
        searchEditText = findViewById(R.id.et_search);
        searchSuggestionContainer = findViewById(R.id.search_suggestion_container);
        searchSuggestionList = findViewById(R.id.list_search_suggestion);

        titleBar = findViewById(R.id.title_bar);

        // The views must already be found when these run; initMenuButton builds navigationIcon and
        // the two tinted drawables that the text watcher and the transitions use, initSearch
        // creates searchManager, which onSaveInstanceState reads, and initSearchSuggestion creates
        // the manager the watcher queries.
        initPadding();
        initMenuButton();
        initSearch();
        initSearchSuggestion();

        // Download records are loaded only when Utils reports that no storage permission is still
        // needed.
        if (!Utils.checkNeedsStoragePermission(this)) {
            DownloadManager.getInstance(getApplicationContext()).loadDownload();
        }

        // The fade-in runs only on a fresh start whose intent asks for it; after recreation the
        // restored state takes over instead.
        if (savedInstanceState == null && getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_ANIMATION, false)) {
            animateSearchWidget();
        }

        // Marks the home entry as the selected item in the drawer.
        selectNavigationItem(R.id.navigation_item_home);

        long endTime = System.currentTimeMillis();
        if (devModeIsEnabled()) {
            Toast.makeText(this, (endTime - startTime) + "ms", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // searchManager is always non-null here because initSearch creates it during onCreate.
        outState.putBoolean(HAS_ENTER_SEARCH_MODE, hasEnterSearchState);
        outState.putBoolean(SHOWING_SEARCH_RESULT, showingSearchResult);
        outState.putParcelable(CURRENT_SEARCH_RESULT, searchManager.getCurrentSearchResult());
        outState.putInt(CURRENT_PAGE, searchManager.getCurrentPage());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both flags default to false when the keys are absent.
        hasEnterSearchState = savedInstanceState.getBoolean(HAS_ENTER_SEARCH_MODE, false);
        showingSearchResult = savedInstanceState.getBoolean(SHOWING_SEARCH_RESULT, false);
        if (hasEnterSearchState) {
            // Posted so that getTop() of the card and of the button reflect a finished layout. The
            // translation puts the card's top 4dp below the button's top; for example, with the
            // card at 200px, the button at 40px and 4dp = 12px, it is -160 + 12 = -148px.
            searchCard.post(new Runnable() {
                @Override
                public void run() {
                    //切换状态，因为动画效果较多，直接设置视图的属性
                    searchCard.setTranslationY(-(searchCard.getTop() -
                            ibtnNavigation.getTop()) + Utils.dpToPx(HomeActivity.this, 4));
                    searchAlertTextView.setScaleX(0.5f);
                    searchAlertTextView.setScaleY(0.5f);
                    searchAlertTextView.setAlpha(0f);
                    searchAlertTextView.setVisibility(View.INVISIBLE);
                    searchEditText.clearFocus();
                    // The navigation button shows the back arrow as animateToSearchState leaves it.
                    navigationIcon.setIconState(MaterialMenuDrawable.IconState.ARROW);
                    // 105 is the end value of the search transition's color ramp, 255 - 150 * 1,
                    // so the restored icon matches an animated one.
                    navigationIcon.setColor(Color.argb(105, 105, 105, 105));
                    // Scale 0.9 and offsets of 8dp and 4dp are the search transition's values when
                    // the animated value is 1.
                    ibtnNavigation.setScaleX(0.9f);
                    ibtnNavigation.setScaleY(0.9f);
                    ibtnNavigation.setTranslationX(Utils.dpToPx(HomeActivity.this, 8));
                    ibtnNavigation.setTranslationY(Utils.dpToPx(HomeActivity.this, 4));

                    // The search resumes with the keyword currently in the edit text and the saved
                    // page, and the grid is shown only if it was showing and a result was saved.
                    SearchResult searchResult = savedInstanceState.getParcelable(CURRENT_SEARCH_RESULT);
                    if (showingSearchResult && searchResult != null) {
                        searchManager.resumeSearch(searchResult, searchEditText.getText().toString(), savedInstanceState.getInt(CURRENT_PAGE));
                        showSearchResult();
                    }

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed only outside search mode, because the menu button stays hidden in search mode;
        // animateToNormalState shows it again according to this flag.
        if (!hasEnterSearchState) {
            enableOverflowMenu = SharedPreferencesUtils.getEnableOverflowMenu(this);
            mMenuButton.setVisibility(enableOverflowMenu ? View.VISIBLE : View.GONE);
        }

    }

    private void initPadding() {
        // Below Lollipop, KitKat gets a fixed 25dp top margin that insetTop records, and older
        // versions get no offset.
        if (!Utils.hasLollipop()) {
            if (Utils.hasKitkat()) {
                insetTop = Utils.dpToPx(this, 25);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)titleBar.getLayoutParams();
                params.topMargin = insetTop;
                titleBar.setLayoutParams(params);
            }
        } else {
            // On Lollipop and later, each inset dispatch records the top and bottom insets and
            // moves the title bar down by the top inset.
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    insetTop = insets.getSystemWindowInsetTop();
                    insetBottom = insets.getSystemWindowInsetBottom();
                    ((ViewGroup.MarginLayoutParams)titleBar.getLayoutParams()).topMargin = insetTop;
                    // Returns the insets with the stable part consumed.
                    return insets.consumeStableInsets();
                }
            });
        }
    }

    private void initMenuButton() {
        enableOverflowMenu = SharedPreferencesUtils.getEnableOverflowMenu(this);

        // Starts as a thin white burger; transitions later morph it to an arrow and back.
        navigationIcon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        ibtnNavigation.setVisibility(View.VISIBLE);
        ibtnNavigation.setImageDrawable(navigationIcon);
        ibtnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a transition are dropped; in search mode the button leaves search,
                // and otherwise it opens the drawer.
                if (!animating) {
                    if (hasEnterSearchState) {
                        animateToNormalState();
                    } else {
                        openDrawer();
                    }
                }
            }
        });

        drawableMic = TintedDrawable.constructTintedDrawable(getResources(), R.drawable.ic_voice_search);
        drawableMic.setTint(ApiCompatibilityUtils.getColorStateList(getResources(), R.color.mic_tint));

        drawableClear = TintedDrawable.constructTintedDrawable(getResources(), R.drawable.ic_clear_edittext);
        drawableClear.setTint(ApiCompatibilityUtils.getColorStateList(getResources(), R.color.mic_tint));

        ibtnVoiceSearch.setImageDrawable(drawableMic);
        ibtnVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present the button clears it, which makes afterTextChanged swap the
                // icon back to the mic; with no text it launches free-form speech recognition.
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    searchEditText.setText(null);
                } else {
                    try {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        startActivityForResult(intent, REQUEST_CODE_VOICE_SEARCH);
                    } catch (ActivityNotFoundException e) {
                        Log.e("", "No voice search service.");
                    }
                }
            }
        });

        // The menu is built even while hidden, since onResume shows the button once the setting
        // is turned on.
        mMenuButton.setVisibility(enableOverflowMenu ? View.VISIBLE : View.GONE);

        // The menu button gets a white tint, and its touches go to AppMenuButtonHelper, which
        // shows the menu from main_menu through AppMenuHandler.
        Drawable buttonDrawable = ApiCompatibilityUtils.getDrawable(getResources(), R.drawable.btn_menu);
        mMenuButton.setImageDrawable(buttonDrawable);
        mMenuButton.setTint(ApiCompatibilityUtils.getColorStateList(getResources(), android.R.color.white));
        mAppMenuPropertiesDelegate = new AppMenuPropertiesDelegate(this);
        mAppMenuHandler = new AppMenuHandler(this, mAppMenuPropertiesDelegate, R.menu.main_menu);
        mAppMenuButtonHelper = new AppMenuButtonHelper(mAppMenuHandler);
        mMenuButton.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mAppMenuButtonHelper.onTouch(v, event);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful voice reply is used, and only its first candidate.
        if (requestCode == REQUEST_CODE_VOICE_SEARCH && resultCode == RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty()) {
                String keyword = result.get(0);
                // Stops the setText from refreshing suggestions, because a search follows at once.
                updateSuggestionListAfterSetText = false;
                searchEditText.setText(keyword);
                searchEditText.setSelection(keyword.length()); //移动光标到末尾
                // Outside search mode the card animates in with performSearch set, so the search
                // runs when the animation ends; inside search mode the suggestions collapse and
                // the search starts now.
                if (!hasEnterSearchState) {
                    animateToSearchState(false, true);
                } else {
                    hideSearchSuggestion(false);
                    searchSuggestionManager.addHistory(keyword);
                    searchManager.resetSearch();
                    searchManager.doSearch(keyword, false);
                    showSearching();
                }
            }
        }
    }

    private void initSearch() {

        // A tap on the background leaves search mode; outside search mode it does nothing.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasEnterSearchState) {
                    animateToNormalState();
                }
            }
        });

        searchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasEnterSearchState) {
                    // A card tap enters search mode with the keyboard shown and without searching.
                    animateToSearchState(true, false);
                }
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of enter is handled and consumed; other events, the enter
                // key-up included, return false and pass on.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // With text in search mode, the keyboard hides first, and a text that AppLab
                    // runs as a command leaves search mode without any search.
                    if (hasEnterSearchState && !TextUtils.isEmpty(searchEditText.getText().toString())) {
                        ImmUtils.hideImm(searchEditText);
                        if (AppLab.checkAndExecuteCommand(searchEditText.getEditableText().toString(), HomeActivity.this)) {
                            animateToNormalState();
                            return true;
                        }
                        // Stale results hide before the new query is recorded and sent; with empty
                        // text in search mode, enter leaves search mode.
                        if (searchResultViewStub.getVisibility() == View.VISIBLE) {
                            hideSearchResult();
                        }
                        searchSuggestionManager.addHistory(searchEditText.getText().toString());
                        hideSearchSuggestion(false);
                        showSearching();
                        // resetSearch comes before doSearch with searchMore false, the same order
                        // every new query in this class uses.
                        searchManager.resetSearch();
                        searchManager.doSearch(searchEditText.getText().toString(), false);

                    } else if (hasEnterSearchState) {
                        animateToNormalState();
                    }
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is set only when it is not already shown, so typing does not
                // reassign it on every change.
                if (TextUtils.isEmpty(s.toString())) {
                    ibtnVoiceSearch.setImageDrawable(drawableMic);
                } else {
                    if (!ibtnVoiceSearch.getDrawable().equals(drawableClear)) {
                        ibtnVoiceSearch.setImageDrawable(drawableClear);
                    }
                }
                // Consumes the one-shot flag: a change made in code skips the refresh once, and
                // typing always refreshes.
                if (updateSuggestionListAfterSetText) {
                    showSearchSuggestion(searchSuggestionManager.getSuggestion(s.toString()), s.toString());
                } else {
                    updateSuggestionListAfterSetText = true;
                }
                // The grid stays visible only while the text equals the current search keyword.
                // For example, after searching "abc", typing "abcd" hides it, and deleting back to
                // "abc" shows the stub again.
                if (!s.toString().equals(searchManager.getCurrentKeyWords())) {
                    if (searchResultViewStub.getVisibility() == View.VISIBLE) {
                        hideSearchResult();
                    }
                } else {
                    if (searchResultViewStub.getVisibility() == View.GONE) {
                        searchResultViewStub.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Subclass whose callbacks move search results into the UI; they create the grid and
        // adapter on first use through showSearchResult.
        searchManager = new SearchManager(this) {

            @Override
            public void onGetLocalResult(List<Comic> comicList, boolean searchMore) {
                // A first local page shows the grid first, because showSearchResult creates
                // searchResultAdapter, and then fills it; a later page only updates the adapter.
                if (!searchMore) {
                    showSearchResult();
                    searchResultAdapter.updateLocalResult(comicList);
                } else {
                    searchResultAdapter.updateLocalResult(comicList);
                }

            }

            @Override
            public void onGetNetResult(SearchResult searchResult, boolean searchMore) {

                // showSearchResult scrolls to the top, so it runs only when the grid is absent or
                // hidden; this keeps the scroll position when more pages arrive.
                if (searchResultGrid == null || searchResultGrid.getVisibility() != View.VISIBLE) {
                    showSearchResult();
                }
                // hasMore is passed along with the result so the adapter knows whether further
                // pages can follow.
                searchResultAdapter.updateNetResult(searchResult, searchManager.hasMore());
            }

            @Override
            public void onSearchFailure(String msg) {
                // A failure also shows the grid, then gives the adapter a null result with no more
                // pages.
                if (searchResultGrid == null || searchResultGrid.getVisibility() != View.VISIBLE) {
                    showSearchResult();
                }
                searchResultAdapter.updateNetResult(null, false);
            }

        };
    }

    private void initSearchSuggestion() {
        // Shared suggestion and history store; the adapter renders its list in the ListView below
        // the card.
        searchSuggestionManager = SearchSuggestionManager.getInstance(this);
        searchSuggestionAdapter = new SearchSuggestionAdapter(this);
        searchSuggestionList.setAdapter(searchSuggestionAdapter);
        searchSuggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a suggestion puts it in the edit text without a refresh. A command runs
                // and leaves search mode; otherwise the suggestions collapse and the search runs
                // when the collapse animation ends.
                String word = searchSuggestionAdapter.getSuggestion(position);
                updateSuggestionListAfterSetText = false;
                searchEditText.setText(word);
                searchEditText.setSelection(word.length()); //移动光标到末尾
                if (AppLab.checkAndExecuteCommand(searchEditText.getEditableText().toString(), HomeActivity.this)) {
                    animateToNormalState();
                } else {
                    hideSearchSuggestion(true);
                }
            }
        });
        // A long press deletes a history entry unless it is one of AppLab's commands, then
        // re-queries the suggestions for the current text; the event is always consumed.
        searchSuggestionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String word = searchSuggestionAdapter.getSuggestion(position);
                if (!Arrays.asList(AppLab.getCommands()).contains(word)) {
                    searchSuggestionManager.removeHistory(word);
                    showSearchSuggestion(
                            searchSuggestionManager.getSuggestion(searchEditText.getText().toString()),
                            searchEditText.getText().toString());
                }
                return true;
            }
        });
    }

    /**
     * Enters search mode: the drawer locks, and searchContainer rises so its top sits 8dp below
     * the title bar's top. For example, with the container at 300px, the title bar at 72px and 8dp
     * = 24px, the translation is -204px. doShowImm focuses the field and opens the keyboard;
     * performSearch searches the current text instead of showing suggestions.
     */
    private void animateToSearchState(final boolean doShowImm, final boolean performSearch) {

        lockDrawer();

        animating = true;

        searchContainer.animate()
                .translationY(-(searchContainer.getTop() - titleBar.getTop() - Utils.dpToPx(this, 8)))
                .setStartDelay(0)
                .setDuration(300)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The state flags change only here, so a tap during the 300ms slide still
                        // sees the normal state.
                        animating = false;
                        hasEnterSearchState = true;
                        searchEditText.setVisibility(View.VISIBLE);
                        searchEditText.setHint(R.string.search_hint);
                        searchEditText.setFocusableInTouchMode(true);
                        if (doShowImm) {
                            searchEditText.requestFocus();
                        } else {
                            searchEditText.clearFocus();
                        }
                        if (doShowImm) {
                            ImmUtils.showImm(searchEditText);
                        }
                        if (performSearch) {
                            String keyword = searchEditText.getText().toString();
                            searchSuggestionManager.addHistory(keyword);
                            searchManager.doSearch(keyword, false);
                            showSearching();
                        } else {
                            // Without a search, suggestions for the current text are shown once
                            // the field is in place.
                            showSearchSuggestion(searchSuggestionManager.getSuggestion(searchEditText.getText().toString()), null);
                        }
                    }
                });

        // The prompt shrinks to half size and fades out over 250ms, then becomes invisible, and
        // the menu button hides if it was enabled.
        searchAlertTextView.animate()
                .scaleX(0.5f)
                .scaleY(0.5f)
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchAlertTextView.setVisibility(View.INVISIBLE);
                        if (enableOverflowMenu) {
                            mMenuButton.setVisibility(View.GONE);
                        }
                    }
                });

        // This listener turns the drawable's animated value into the button's look: at 0 it is
        // color 255, scale 1 and no offset; at 0.5 it is color 180 and scale 0.95; at 1 it is
        // color 105, scale 0.9 and offsets of 8dp and 4dp.
        navigationIcon.setAnimationUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int tranX = Utils.dpToPx(HomeActivity.this, 8);
            int tranY = Utils.dpToPx(HomeActivity.this, 4);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationValue = (float) animation.getAnimatedValue();

                // The same value is used for alpha and for the grey channels, so the icon dims and
                // greys together.
                int backingColor = 255 - (int) (150 * animationValue);

                navigationIcon.setColor(Color.argb(backingColor, backingColor, backingColor, backingColor));

                ibtnNavigation.setScaleX(1 - (0.1f * animationValue));
                ibtnNavigation.setScaleY(1 - (0.1f * animationValue));

                ibtnNavigation.setTranslationX(tranX * animationValue);
                ibtnNavigation.setTranslationY(tranY * animationValue);

            }
        });
        navigationIcon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
    }

    /**
     * Leaves search mode: the search state, the keyboard and the suggestions are torn down at
     * once, the drawer unlocks, the history is saved, and searchContainer slides back over 250ms.
     * Both flags are cleared only when that slide ends.
     */
    private void animateToNormalState() {

        animating = true;

        hideSearching();
        hideSearchResult();
        searchManager.resetSearch();
        ImmUtils.hideImm(searchEditText);

        unlockDrawer();

        // Focus moves onto the prompt text before the edit text is cleared and made unfocusable.
        searchAlertTextView.requestFocus();

        // Stops the cleared text from reopening the suggestion list that the next lines hide.
        updateSuggestionListAfterSetText = false;
        searchEditText.setText(null);
        searchEditText.setHint(null);
        searchEditText.clearFocus();
        searchEditText.setFocusableInTouchMode(false);

        if (enableOverflowMenu) {
            mMenuButton.setVisibility(View.VISIBLE);
        }
        searchEditText.setVisibility(View.GONE);

        hideSearchSuggestion(false);
        searchSuggestionManager.saveIntoHistory();

        searchContainer.animate()
                .translationY(0)
                .setStartDelay(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hasEnterSearchState = false;
                        animating = false;
                    }
                });

        // The search transition left the prompt invisible, so it must be made visible before it
        // fades and scales back in.
        searchAlertTextView.setVisibility(View.VISIBLE);
        searchAlertTextView.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(250)
                .setListener(null);

        // Mirrors the search listener with 2 - value in place of value: a value of 2 gives color
        // 255, scale 1 and no offset, and a value of 1 gives the search-state look.
        navigationIcon.setAnimationUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int tranX = Utils.dpToPx(HomeActivity.this, 8);
            int tranY = Utils.dpToPx(HomeActivity.this, 4);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationValue = (float) animation.getAnimatedValue();

                int backingColor = 255 - (int) (150 * (2 - animationValue));

                navigationIcon.setColor(Color.argb(backingColor, backingColor, backingColor, backingColor));

                ibtnNavigation.setScaleX(1 - (0.1f * (2 - animationValue)));
                ibtnNavigation.setScaleY(1 - (0.1f * (2 - animationValue)));

                ibtnNavigation.setTranslationX(tranX * (2 - animationValue));
                ibtnNavigation.setTranslationY(tranY * (2 - animationValue));

            }
        });

        navigationIcon.animateIconState(MaterialMenuDrawable.IconState.BURGER);
    }

    /**
     * Resizes the container to hold the card plus the rows, and switches the card to the
     * top-rounded drawable when there are rows. The list slides down from above only when it was
     * not already visible; later updates change the content without animation, and an empty list
     * hides it.
     */
    private void showSearchSuggestion(List<String> itemList, String keyword) {
        if (itemList.size() > 0) {
            searchCard.setBackgroundResource(R.drawable.card_circle_corner_top);
        } else {
            searchCard.setBackgroundResource(R.drawable.card_circle_corner);
        }

        // For example, 3 items give 48 + 168 + 2.4 = 218.4dp.
        searchContainer.getLayoutParams().height = getSuggestionViewHeight(itemList.size());
        searchContainer.requestLayout();

        searchSuggestionAdapter.update(itemList, keyword);
        if (itemList.size() == 0) {
            searchSuggestionList.setVisibility(View.GONE);
        } else {
            if (searchSuggestionList.getVisibility() != View.VISIBLE) {
                searchSuggestionList.setVisibility(View.VISIBLE);
                searchSuggestionList.setTranslationY(-getSuggestionViewHeight(itemList.size()));
                searchSuggestionList.animate().translationY(0)
                        .setDuration(300)
                        .setListener(null)
                        .setInterpolator(new FastOutSlowInInterpolator()).start();
            }
        }
    }

    /**
     * Slides the list up by its own height over 300ms. When the slide ends, the container shrinks
     * back to the 48dp card and the list is gone; with search set, the query in the edit text runs
     * only after that.
     */
    private void hideSearchSuggestion(final boolean search) {
        searchSuggestionList.animate().translationY(-searchSuggestionList.getHeight())
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchCard.setBackgroundResource(R.drawable.card_circle_corner);
                        searchContainer.getLayoutParams().height = Utils.dpToPx(HomeActivity.this, 48);
                        searchSuggestionList.setVisibility(View.GONE);
                        if (search) {
                            ImmUtils.hideImm(searchEditText);
                            showSearching();
                            searchManager.resetSearch();
                            searchManager.doSearch(searchEditText.getText().toString(), false);
                        }
                    }
                }).start();
    }

    private int getSuggestionViewHeight(int resultCount) {
        // 48dp for the card, plus 56dp and 0.8dp for each row; 2 rows give 48 + 112 + 1.6 =
        // 161.6dp.
        return Utils.dpToPx(this, 48 + 56 * resultCount + 0.8f * resultCount);
    }

    public int getSuggestionListHeight(int resultCount) {
        // The same row sum without the 48dp card.
        return Utils.dpToPx(this, 56 * resultCount + 0.8f * resultCount);
    }

    /**
     * Marks the grid shown, hides the searching stub and inflates the result stub. The adapter and
     * the grid are built once and kept, and each call scrolls back to the top.
     */
    private void showSearchResult() {
        showingSearchResult = true;
        hideSearching();
        searchResultViewStub.setVisibility(View.VISIBLE);
        int numColumns = getResources().getInteger(R.integer.grid_columns);
        if (searchResultAdapter == null) {
            searchResultAdapter = new SearchResultAdapter(this, numColumns, searchManager.hasMore());
        }
        if (searchResultGrid == null) {
            searchResultGrid = findViewById(R.id.rv_search_result);
            searchResultGrid.setAdapter(searchResultAdapter);
            final GridLayoutManager manager = new GridLayoutManager(this, numColumns);
            // The adapter tells how many of the numColumns columns each position spans.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return searchResultAdapter.getItemColumns(position);
                }
            });
            searchResultGrid.setLayoutManager(manager);
            searchResultGrid.setItemAnimator(new DefaultItemAnimator());
            searchResultGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Checks only for dy >= 0, and only after a net search that has more pages and
                    // is not already loading.
                    if (dy >= 0) {
                        if (searchManager.hasSearchedNet() && searchManager.hasMore() && !searchManager.isLoadingMore()) {
                            int visibleItemCount = recyclerView.getChildCount();
                            // Loads more when the items left past the visible children reach the
                            // first visible position plus 2. For example, 40 items with 12 visible
                            // give 28, which is at most 29 when the first visible item is 27, so a
                            // load starts.
                            if ((manager.getItemCount() - visibleItemCount) <= (manager.findFirstVisibleItemPosition() + 2)) {
                                searchManager.loadMore();
                            }
                        }
                    }
                }
            });
            searchResultGrid.setHasFixedSize(true);

            // The grid's own top padding is reused on every side; the top also adds the card
            // height and insetTop so the first row starts below the card, and the bottom adds
            // insetBottom. This is computed only on the first show.
            int searchResultPadding = searchResultGrid.getPaddingTop();
            searchResultGrid.setPadding(searchResultPadding,
                    searchResultPadding + searchCard.getHeight() + insetTop,
                    searchResultPadding, searchResultPadding + insetBottom);
        }

        searchResultGrid.scrollToPosition(0);
    }

    private void hideSearchResult() {
        showingSearchResult = false;
        searchResultViewStub.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard and inflates or shows the searching stub; showSearchResult and
     * animateToNormalState hide it again.
     */
    private void showSearching() {
        ImmUtils.hideImm(searchEditText);
        searchingViewStub.setVisibility(View.VISIBLE);
    }

    private void hideSearching() {
        searchingViewStub.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldShowMenu(int itemId) {
        // Fully-exit appears only in dev mode, about and preferences always appear, and any other
        // id is hidden.
        switch (itemId) {
            case R.id.fully_exit_menu_id:
                return devModeIsEnabled();
            case R.id.about_menu_id:
            case R.id.preferences_menu_id:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void startExitAnimation() {
        // Fades the card and the prompt to alpha 0 over 200ms.
        searchCard.animate().alpha(0).setStartDelay(0).setDuration(200);
        searchAlertTextView.animate().alpha(0).setStartDelay(0).setDuration(200);
    }

    private void animateSearchWidget() {
        // Both views start transparent and fade in after 100ms over 300ms.
        searchAlertTextView.setAlpha(0);
        searchCard.setAlpha(0);
        searchAlertTextView.animate().alpha(1.0f).setStartDelay(100).setDuration(300);
        searchCard.animate().alpha(1.0f).setStartDelay(100).setDuration(300);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything; the menu shown is the custom app menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id opens its screen or fully exits the app; true is returned for every id, unknown
        // ones included.
        switch (item.getItemId()) {
            case R.id.download_manager_menu_id:
                Intent downloadIntent = new Intent(this, DownloadActivity.class);
                // False marks the download screen as opened from the menu rather than from the
                // navigation drawer.
                downloadIntent.putExtra(DownloadActivity.EXTRA_FROM_NAVIGATION, false);
                startActivity(downloadIntent);
                break;
            case R.id.preferences_menu_id:
                startActivity(new Intent(this, PreferenceActivity.class));
                break;
            case R.id.about_menu_id:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.fully_exit_menu_id:
                AppLab.fullyExit(this);
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves search mode first, then closes an open drawer, and only then does the
        // default action.
        if (hasEnterSearchState) {
            animateToNormalState();
        } else if (getDrawerLayout().isDrawerOpen(GravityCompat.START)){
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the app menu anchored at the menu button only when the
        // overflow menu is enabled.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && enableOverflowMenu) {
            mAppMenuHandler.showAppMenu(mMenuButton, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared when this activity is destroyed.
        Glide.get(getApplicationContext()).clearMemory();
        super.onDestroy();
    }
}
