/*
 * Shows a scrollable list of points of interest with favourites first, narrowed by an optional
 * type and a search keyword, and fetches further non-favourite results in pages as the user nears
 * the end of the list. The list _pois is the one shared state: onResume, updateType, the keyword
 * watcher and the scroll listener each clear or extend it, then the adapter is told to redraw.
 * Before opening the add, type, voice or detail page, the scroll position, keyword and type are
 * written to the application object, and onResume reads them back to rebuild the list and restore
 * the position. Tapping a favourite opens its details directly; tapping any other row opens a
 * popup offering details or adding it to favourites.
 */
package com.briratro.android.ui.poi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlQuickAction;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AtvPOI extends FmAbstractActivity {
    private ListView _listView;
    private TextView _tvTypeText;
    private ImageView _ivTyppeClose;
    private EditText _etSearchKeyword;
    private RelativeLayout _rlType;
    private View _viewLogoHomeButton;
    private View _viewActionBarType;
    private View _viewActionBarAdd;
    private View _viewSearchBarVoice;
    /**
     * Backs the adapter by index; rows, clicks and paging all read it, so each change is followed
     * by notifyDataSetChanged on the adapter before the list redraws.
     */
    private List<CPoi> _pois;
    private AdpPOI _adpPOI;
    /**
     * Row last tapped in the list; the quick action popup reads it, since the popup has no other
     * link to its row's data.
     */
    private CPoi _focusedPOI;
    private InputMethodManager _inputMethodManager;
    /**
     * -1 means no type filter; any value of zero or more limits the favourites, the first page and
     * later pages to that type and shows the type bar.
     */
    private int _poiType = -1;
    /**
     * Matched in onActivityResult so that only the speech recognizer's answer updates the keyword.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
    /**
     * Kept as a field so every full reload can call ResetPreviousTotal and re-arm paging for the
     * new list.
     */
    private EndlessScrollListener _scrollListener;

    private CDataManager dataManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_poi);
            // Shared data source for favourites, single POI lookups, paged loads and keyword
            // searches used across this class.
            dataManager = CDataManager.getInstance(getApplicationContext());
            _inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Without loaded data the login page is started and this page is finished without
            // running the setup below.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }
            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_poi_action_bar));
            _viewSearchBarVoice = findViewById(R.id.page_poi_search_voice_button);
            _viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
            /**
             * Check if recognition is present
             */
            PackageManager pm = getPackageManager();
            // Asks the package manager for activities that handle speech recognition; the voice
            // button is shown only when at least one exists, so its click can only start a
            // recognizer that is present.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                    0);
            if (activities.size() != 0) {
                _viewSearchBarVoice.setVisibility(View.VISIBLE);
            } else {
                _viewSearchBarVoice.setVisibility(View.GONE);
            }

            _etSearchKeyword = (EditText) findViewById(R.id.page_poi_search_keyword);
            // Each text change rebuilds the list through this watcher, including changes made by
            // setText in code.
            _etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);

            _viewActionBarType = findViewById(R.id.control_action_bar_button1);
            _viewActionBarType.setVisibility(View.VISIBLE);
            _viewActionBarType.setOnClickListener(actionBarButtonOnClickListener);
            ImageView ivActionBarFilter = (ImageView) findViewById(R.id.control_action_bar_button1_image);
            ivActionBarFilter.setImageResource(R.drawable.ico_control_action_bar_filter);

            _rlType = (RelativeLayout) findViewById(R.id.page_poi_type);
            _tvTypeText = (TextView) findViewById(R.id.page_poi_type_text);
            _ivTyppeClose = (ImageView) findViewById(R.id.page_poi_type_close);
            // The close icon on the type bar clears the type filter and reloads the list.
            _ivTyppeClose.setOnClickListener(typeClickListener);

            _viewActionBarAdd = findViewById(R.id.control_action_bar_button2);
            _viewActionBarAdd.setVisibility(View.VISIBLE);
            _viewActionBarAdd.setOnClickListener(actionBarButtonOnClickListener);
            ImageView ivType = (ImageView) findViewById(R.id.control_action_bar_button2_image);
            ivType.setImageResource(R.drawable.ico_control_action_bar_add);

            // Starts empty here; onResume fills it from the data manager and the stored type and
            // keyword.
            _pois = new ArrayList<CPoi>();
            _listView = (ListView) findViewById(R.id.page_poi_center);
            _adpPOI = new AdpPOI();
            _listView.setAdapter(_adpPOI);

            // A threshold of 1 instead of the default 5 means a page is requested only once one or
            // fewer items remain below the visible rows.
            _scrollListener = new EndlessScrollListener(1);
            _listView.setOnScrollListener(_scrollListener);
            _listView.setOnItemClickListener(poiOnClickListener);
            _listView.setFocusable(true);
            // A finger going down on the list hides the soft keyboard so the rows are not covered
            // while scrolling or tapping.
            _listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        _inputMethodManager.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
                        _adpPOI.notifyDataSetChanged();
                    }
                    // Returning false leaves the event to the list, so scrolling and item clicks
                    // still work.
                    return false;
                }
            });

            sortPOIs();

            _adpPOI.notifyDataSetChanged();

            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(AtvPOI.this, AtvHome.class);
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            // Every handler in this class follows this pattern: log the exception, then broadcast
            // it with the class name instead of letting it propagate.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }

    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The type is read from the application object on each resume, so a value stored there
            // while another page was open applies on return.
            _poiType = ((AppUIShareData) getApplication()).getPOIType();
            if (_poiType >= 0) {
                _tvTypeText.setText(AppUIUtils.GetPOITypeDisplay(AtvPOI.this, _poiType));
                _rlType.setVisibility(View.VISIBLE);
                _pois.clear();
                _scrollListener.ResetPreviousTotal();
                // Favourites are fetched again by id; ids with no result are skipped, only those
                // of the chosen type are kept, and each is flagged as favourite because the sort
                // and the row star depend on that flag.
                for (CPoi poi : dataManager.getfavouritePOIs()) {
                    CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                    if (dbPoi != null && dbPoi.getPoiType() == _poiType) {
                        dbPoi.setFavourite(true);
                        _pois.add(dbPoi);
                    }
                }

                // -1 asks for the first page; later pages from the scroll listener pass the id of
                // the last non-favourite already in the list.
                List<CPoi> pois = dataManager.get10POIsExcludeFavourite(AtvPOI.this, -1, _poiType);
                if (pois != null) {
                    for (CPoi poi : pois) {
                        _pois.add(poi);
                    }
                }
            } else {
                _rlType.setVisibility(View.GONE);
                _pois.clear();
                _scrollListener.ResetPreviousTotal();
                for (CPoi poi : dataManager.getfavouritePOIs()) {
                    CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                    if (dbPoi != null) {
                        dbPoi.setFavourite(true);
                        _pois.add(dbPoi);
                    }
                }
                // Same load without a type: all favourites found by id, then the first page of the
                // rest.
                for (CPoi poi : dataManager.get10POIsExcludeFavourite(AtvPOI.this, -1)) {
                    _pois.add(poi);
                }

            }

            // setText fires the keyword watcher, which clears and reloads _pois with the keyword
            // filter, so the list left after this line is the search result, even when the stored
            // keyword is empty.
            _etSearchKeyword.setText(((AppUIShareData) getApplication()).getPOISearchKeyword());
            Editable etext = _etSearchKeyword.getText();
            int position = etext.length();
            // Moves the cursor to the end of the restored keyword, e.g. after the text fuel it
            // sits at index 4.
            _etSearchKeyword.setSelection(position);

            sortPOIs();
            _adpPOI.notifyDataSetChanged();

            // A negative stored position skips the restore and leaves the list at its default
            // scroll.
            int firstPosition = ((AppUIShareData) getApplication()).getPOIFirstPosition();
            if (firstPosition >= 0) {
                try {
                    int firstTop = ((AppUIShareData) getApplication()).getPOIFirstTop();
                    // Places the saved row at its saved pixel offset; a position of 12 with top
                    // -30 shows row 12 starting 30 pixels above the list's top edge, as it was
                    // when stored.
                    _listView.setSelectionFromTop(firstPosition, firstTop);
                } catch (Exception e) {
                    CLogger.getInstance(AtvPOI.this).logError("AtvPOI.onResume restore listview position fail.");
                }
            }
            // Focus goes to the list rather than the search box, so the keyboard does not open on
            // return.
            _listView.requestFocus();

        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /** The OnClickListener of the action bar and search bar buttons. */
    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                // Adding is blocked with an error dialog when the data manager reports read-only
                // mode.
                if (view.equals(_viewActionBarAdd)) {
                    if (dataManager.isReadOnly()) {
                        AppUIUtils.showErrorDialog(AtvPOI.this, getString(R.string.readonly_dialog_message));
                    } else {
                        storePOIListState();
                        Intent intent = new Intent();
                        intent.setClass(AtvPOI.this, AtvPOIAdd.class);
                        startActivity(intent);
                    }
                } else if (view.equals(_viewActionBarType)) {
                    // The type page is opened after saving state so this page can restore the list
                    // when it resumes.
                    storePOIListState();
                    Intent intent = new Intent();
                    intent.setClass(AtvPOI.this, AtvPOIType.class);
                    startActivity(intent);

                } else if (view.equals(_viewSearchBarVoice)) {
                    // Clearing the box first also fires the watcher, and makes storePOIListState
                    // save an empty keyword, so the recognized text replaces the old keyword: bank
                    // is cleared, and a result of fuel is stored as fuel.
                    _etSearchKeyword.setText("");
                    storePOIListState();
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // The result comes back in onActivityResult under this request code.
                    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                }
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    };

    /**
     * Handle the results from the recognition activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume when the recognizer closes, so the keyword stored
        // here is what onResume puts into the box.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Append the best match to the stored search keyword; onResume puts it into the search box
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry, the recognizer's best match, is used; an empty list leaves the
            // stored keyword unchanged.
            if (matches.size() > 0) {
                ((AppUIShareData) getApplication()).setPOISearchKeyword(((AppUIShareData) getApplication())
                        .getPOISearchKeyword() + matches.get(0));
            }
        }

        // Other request codes and cancelled results reach only the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Reload the POI list for the current type filter
    private void updateType() {
        // Same load as onResume, but without restoring the keyword or the scroll position, which
        // stay as they are on screen.
        try {
            if (_poiType >= 0) {
                _tvTypeText.setText(AppUIUtils.GetPOITypeDisplay(AtvPOI.this, _poiType));
                _rlType.setVisibility(View.VISIBLE);
                _pois.clear();
                _scrollListener.ResetPreviousTotal();
                for (CPoi poi : dataManager.getfavouritePOIs()) {
                    CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                    if (dbPoi != null && dbPoi.getPoiType() == _poiType) {
                        dbPoi.setFavourite(true);
                        _pois.add(dbPoi);
                    }
                }

                List<CPoi> pois = dataManager.get10POIsExcludeFavourite(AtvPOI.this, -1, _poiType);
                if (pois != null) {
                    for (CPoi poi : pois) {
                        _pois.add(poi);
                    }
                }
            } else {
                _rlType.setVisibility(View.GONE);
                _pois.clear();
                _scrollListener.ResetPreviousTotal();
                for (CPoi poi : dataManager.getfavouritePOIs()) {
                    CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                    if (dbPoi != null) {
                        dbPoi.setFavourite(true);
                        _pois.add(dbPoi);
                    }
                }
                for (CPoi poi : dataManager.get10POIsExcludeFavourite(AtvPOI.this, -1)) {
                    _pois.add(poi);
                }

            }
            // The watcher call below clears and reloads _pois using the keyword, then sorts it and
            // notifies the adapter, so what is shown afterwards is the keyword search.
            sortPOIs();
            // The keyword still in the search box applies to the new list as well.
            searchKeywordTextWatcher.onTextChanged(_etSearchKeyword.getText(), 0, 0, 0);
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _poiType = -1; // Clear type text
            // updateType reloads with no type, and the keyword in the box still applies through
            // the watcher.
            updateType();
            _adpPOI.notifyDataSetChanged();
        }
    };

    /** Reloads the POI list whenever the search keyword changes. */
    private TextWatcher searchKeywordTextWatcher = new TextWatcher() {
        // The arguments are ignored and the box is read directly, which lets updateType call this
        // method with zeros.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (_etSearchKeyword.getText() == null) {
                    return;
                }
                String strKeyword = _etSearchKeyword.getText().toString();
                if (_poiType >= 0) {
                    _pois.clear();
                    _scrollListener.ResetPreviousTotal();
                    for (CPoi poi : dataManager.getfavouritePOIs()) {
                        CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                        // Favourites pass when their type matches and the name contains the
                        // keyword ignoring case: park matches City Parking; an empty keyword
                        // matches every name.
                        if (dbPoi != null && dbPoi.getPoiType() == _poiType
                                && dbPoi.getName().toLowerCase().contains(strKeyword.toLowerCase())) {
                            dbPoi.setFavourite(true);
                            _pois.add(dbPoi);
                        }
                    }

                    // First page of non-favourite matches, started from -1 as in the unfiltered
                    // load.
                    for (CPoi poi : dataManager.search10POIsExcludeFavourite(AtvPOI.this, -1, strKeyword, _poiType)) {
                        _pois.add(poi);
                    }
                } else {
                    _pois.clear();
                    _scrollListener.ResetPreviousTotal();
                    for (CPoi poi : dataManager.getfavouritePOIs()) {
                        CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                        if (dbPoi != null && dbPoi.getName().toLowerCase().contains(strKeyword.toLowerCase())) {
                            dbPoi.setFavourite(true);
                            _pois.add(dbPoi);
                        }
                    }

                    for (CPoi poi : dataManager.search10POIsExcludeFavourite(AtvPOI.this, -1, strKeyword)) {
                        _pois.add(poi);
                    }
                }

                // Sorting puts the favourites before the search results ahead of the redraw.
                sortPOIs();
                _adpPOI.notifyDataSetChanged();
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }

        // Only onTextChanged does work; the other two callbacks are empty.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /** The OnItemClickListener of the listview. */
    private AdapterView.OnItemClickListener poiOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The position maps straight into _pois, since the adapter serves rows from it by
                // index.
                _focusedPOI = _pois.get(position);
                if (!_focusedPOI.isFavourite()) {
                    // Quick action with 2 button
                    CtrlQuickAction quickAction = new CQAPOI(view);
                    quickAction.showGrowUp(0, 10);
                } else {
                    ((AppUIShareData) getApplication()).setSelectedPOI(_focusedPOI);
                    storePOIListState();
                    Intent intent = new Intent();
                    intent.setClass(AtvPOI.this, AtvPOIDetail.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        try {
            // A repeat count of 0 ignores auto-repeat events while the key is held.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                // With a type filter set, the first back press clears it and reloads instead of
                // leaving the page, and the key is reported as handled.
                if (_poiType >= 0) {
                    _poiType = -1;
                    updateType();
                    _adpPOI.notifyDataSetChanged();
                    handled = true;
                } else {
                    // Without a filter the home page is started and handled stays false.
                    Intent intent = new Intent();
                    intent.setClass(this, AtvHome.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
        return handled;
    }

    /**
     * Saves what onResume needs to rebuild this page: first visible row, its pixel offset, keyword
     * and type; the add, type, voice and detail paths call it before leaving.
     */
    private void storePOIListState() {
        try {
            int firstPosition = _listView.getFirstVisiblePosition();
            View currentFirstChild = _listView.getChildAt(0);
            // The first child's top is the row's offset inside the list, often negative when the
            // row is partly scrolled off; with no rows shown it is 0.
            int top = (currentFirstChild == null) ? 0 : currentFirstChild.getTop();

            ((AppUIShareData) getApplication()).setPOIFirstPosition(firstPosition);
            ((AppUIShareData) getApplication()).setPOIFirstTop(top);
            ((AppUIShareData) getApplication()).setPOISearchKeyword(_etSearchKeyword.getText().toString());
            ((AppUIShareData) getApplication()).setPOIType(_poiType);
            ((AppUIShareData) getApplication()).setIsPOIFromHome(false);
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    // Favourites first, then ascending by id
    private void sortPOIs() {
        try {
            // With favourites of ids 7 and 3 and others of ids 5 and 2, the order becomes 3, 7, 2,
            // 5.
            Collections.sort(_pois, new Comparator<CPoi>() {
                public int compare(CPoi object1, CPoi object2) {
                    int intCompare = 0;
                    // When both or neither are favourites the ids decide, compared with > and <
                    // rather than by subtraction, so large ids cannot overflow; equal ids give 0
                    // and Collections.sort keeps their order.
                    if ((object1.isFavourite() && object2.isFavourite()) || (!object1.isFavourite() && !object2.isFavourite())) {
                        if (object1.getId() > object2.getId()) {
                            intCompare = 1;
                        } else if (object1.getId() < object2.getId()) {
                            intCompare = -1;
                        } else {
                            intCompare = 0;
                        }
                    } else if (object1.isFavourite()) {
                        // Only object1 is a favourite here, so it sorts first; the else branch is
                        // the reverse case.
                        intCompare = -1;
                    } else {
                        intCompare = 1;
                    }
                    return intCompare;
                }
            });
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Adapter with no state of its own; every method reads the activity's _pois directly.
     */
    private class AdpPOI extends BaseAdapter {

        public AdpPOI() {
        }

        public int getCount() {
            return _pois.size();
        }

        public Object getItem(int position) {
            return _pois.get(position);
        }

        public long getItemId(int position) {
            // The row's position doubles as its id, matching the position used in the item click
            // listener.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Recycled rows are reused and only inflated when none is offered.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = (RelativeLayout) inflater.inflate(R.layout.page_poi_item, null);
                }

                CPoi poi = _pois.get(position);

                ImageView ivType = (ImageView) convertView.findViewById(R.id.page_poi_item_type_image);
                // Icon and type label both come from the POI's type; a space is appended to the
                // label before the name.
                ivType.setImageResource((AppUIUtils.GetPOITypeIcoResID(poi.getPoiType())));

                TextView tvType = (TextView) convertView.findViewById(R.id.page_poi_item_type);
                tvType.setText(AppUIUtils.GetPOITypeDisplay(AtvPOI.this, poi.getPoiType()) + " ");

                TextView tvPOIName = (TextView) convertView.findViewById(R.id.page_poi_item_name);
                tvPOIName.setText(poi.getName());

                TextView tvLocation = (TextView) convertView.findViewById(R.id.page_poi_item_location);
                tvLocation.setText(poi.getAddress());
                // Both branches set the star so a recycled row never keeps the star of its
                // previous POI; INVISIBLE keeps the star's space so rows stay aligned.
                if (poi.isFavourite()) {
                    ((ImageView) convertView.findViewById(R.id.page_poi_item_favourite)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) convertView.findViewById(R.id.page_poi_item_favourite)).setVisibility(View.INVISIBLE);
                }
                return convertView;

            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
                // After an exception no view is returned for the row.
                return null;
            }
        }
    }

    /**
     * Popup shown over a non-favourite row, with a details button and an add-to-favourites button;
     * both act on _focusedPOI.
     */
    private class CQAPOI extends CtrlQuickAction implements View.OnClickListener {
        private View _btnFavourite;
        private View _btnDetail;

        /**
         * Constructor
         *
         * @param anchor
         */
        public CQAPOI(View anchor) {
            // The tapped row is the anchor; the favourite animation below also runs on it.
            super(anchor, AtvPOI.this.getApplicationContext());
        }

        @Override
        protected void onCreate() {
            // Builds both buttons from one shared button layout, setting each label and icon and
            // routing both clicks to this object.
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout container = (LinearLayout) inflater.inflate(R.layout.page_poi_item_action, null);

                _btnDetail = container.findViewById(R.id.page_poi_item_action_detail);
                TextView tvActionDetail = (TextView) _btnDetail.findViewById(R.id.control_action_button_label);
                tvActionDetail.setText(getString(R.string.page_poi_item_action_detail));
                ImageView ivActionDetail = (ImageView) _btnDetail.findViewById(R.id.control_action_button_image);
                ivActionDetail.setImageResource(R.drawable.ico_action_details);
                _btnDetail.setOnClickListener(this);

                _btnFavourite = container.findViewById(R.id.page_poi_item_action_favourite);
                TextView tvActionFav = (TextView) _btnFavourite.findViewById(R.id.control_action_button_label);
                tvActionFav.setText(getString(R.string.page_poi_item_action_favourite));
                ImageView ivActionFav = (ImageView) _btnFavourite.findViewById(R.id.control_action_button_image);
                ivActionFav.setImageResource(R.drawable.ico_action_favourite);
                _btnFavourite.setOnClickListener(this);

                // The favourite button is hidden for a favourite; in the only use shown, the popup
                // opens for non-favourites, so it shows.
                if (_focusedPOI != null) {
                    if (!_focusedPOI.isFavourite()) {
                        _btnFavourite.setVisibility(View.VISIBLE);
                    } else {
                        _btnFavourite.setVisibility(View.GONE);
                    }
                }

                // The container becomes the popup's content only after both buttons are set up.
                setContentView(container);
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }

        /**
         * Event handler for the buttons.
         */
        @Override
        public void onClick(View view) {
            // Details goes the same way as tapping a favourite row: select the POI, save list
            // state, open the detail page.
            try {
                if (view.equals(_btnDetail)) {
                    if (_focusedPOI != null) {
                        ((AppUIShareData) getApplication()).setSelectedPOI(_focusedPOI);
                        storePOIListState();
                        Intent intent = new Intent();
                        intent.setClass(AtvPOI.this, AtvPOIDetail.class);
                        startActivity(intent);
                    }
                } else {
                    if (view.equals(_btnFavourite)) {
                        if (_focusedPOI != null) {
                            // Favourite vehicles and POIs share one limit
                            final CPoi clickedPOI = _focusedPOI;
                            // Favourite vehicles and POIs count together: 5 vehicles and 6 POIs
                            // make 11, which is allowed; 5 and 7 make 12, which shows the limit
                            // error.
                            if (dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() < 12) {
                                // The row fades before the change, and the POI is marked only when
                                // the animation ends.
                                Animation anim = AnimationUtils.loadAnimation(anchor.getContext(),
                                        R.anim.page_vehicle_item_fade);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Uses the captured clickedPOI rather than _focusedPOI,
                                        // which a later tap could change before the animation
                                        // ends.
                                        clickedPOI.setFavourite(true);
                                        // The data manager stores the favourite, then the sort
                                        // moves the row into the favourites block and the list
                                        // redraws.
                                        dataManager.addFavouritePOIs(AtvPOI.this, clickedPOI);
                                        sortPOIs();
                                        _adpPOI.notifyDataSetChanged();
                                    }
                                });
                                anchor.startAnimation(anim);
                            } else {
                                AppUIUtils.showErrorDialog(AtvPOI.this, getString(R.string.page_poi_exceed_favourite_limit));
                            }
                        }
                    }
                }
                // The popup closes at once on any button, without waiting for the animation.
                dismiss();
            } catch (Resources.NotFoundException e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    }

    /**
     * Loads the next page when the list is scrolled near its end, then waits until the list grows
     * before it can load again.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * Number of items allowed below the visible rows before a load starts; the activity sets
         * it to 1.
         */
        private int visibleThreshold = 5;
        /**
         * Item count seen when the last load finished; a load is only allowed once the count grows
         * past it.
         */
        private int previousTotal = 0;
        /**
         * True while a requested page has not yet shown up as a larger item count.
         */
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        /**
         * Called on every full reload so any non-empty new list counts as grown and re-arms
         * loading; the loading flag itself is left alone.
         */
        public void ResetPreviousTotal() {
            previousTotal = 0;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                // A count larger than previousTotal means the last page arrived: loading ends and
                // the new count is remembered. If a page adds nothing, loading stays true and no
                // more pages are requested until a reset.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Items left below the view: with 20 items, 8 visible and the first at 11, 20 - 8
                // - 11 = 1, which is within a threshold of 1, so a page is loaded.
                if (!loading && (totalItemCount - visibleItemCount) - firstVisibleItem <= visibleThreshold) {

                    // The next page starts after the last non-favourite in list order; with no
                    // non-favourites in the list, 0 is passed.
                    int lastPOIID = 0;
                    for (CPoi poi : _pois) {
                        if (!poi.isFavourite()) {
                            lastPOIID = poi.getId();
                        }
                    }
                    // Chooses between the paged load and the paged keyword search, each with or
                    // without the type filter.
                    if (_etSearchKeyword.getText() == null) {
                        if (_poiType >= 0) {
                            List<CPoi> pois = dataManager.get10POIsExcludeFavourite(AtvPOI.this, lastPOIID, _poiType);
                            if (pois != null) {
                                for (CPoi poi : pois) {
                                    _pois.add(poi);
                                }
                            }
                        } else {
                            List<CPoi> pois = dataManager.get10POIsExcludeFavourite(AtvPOI.this, lastPOIID);
                            for (CPoi poi : pois) {
                                _pois.add(poi);
                            }
                        }
                    } else {
                        String strKeyword = _etSearchKeyword.getText().toString();
                        if (_poiType >= 0) {
                            List<CPoi> pois = dataManager.search10POIsExcludeFavourite(AtvPOI.this, lastPOIID, strKeyword, _poiType);
                            for (CPoi poi : pois) {
                                _pois.add(poi);
                            }
                        } else {
                            List<CPoi> pois = dataManager.search10POIsExcludeFavourite(AtvPOI.this, lastPOIID, strKeyword);
                            for (CPoi poi : pois) {
                                _pois.add(poi);
                            }
                        }
                    }
                    // Appended rows are shown without sorting; they follow the rows already
                    // present.
                    _adpPOI.notifyDataSetChanged();
                    // Blocks further loads until the next onScroll sees the item count grow.
                    loading = true;
                }

            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }

        /**
         * Scroll state changes are not used; all paging work happens in onScroll.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }
}
