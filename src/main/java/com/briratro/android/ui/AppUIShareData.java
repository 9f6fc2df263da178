/*
 * Holds screen-to-screen UI state on an Application subclass, so that, when it is the app's
 * Application object, whatever one activity stores here can be read back by another while the
 * process lives. Every member after the fields is a getter or setter that reads or assigns one
 * field with no checks, copying or locking, and nulls are accepted. The state falls into groups by
 * screen: vehicle, history, alert, POI, address search, summary report and journey. Several groups
 * keep their own search keyword and a FirstPosition/FirstTop pair of ints.
 */
package com.briratro.android.ui;

import android.app.Application;
import android.location.Address;

import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CFleetStatusAlertDetail;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.data.model.CVehicleReport;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppUIShareData extends Application {
	/**
	 * False until a caller sets it; nothing in this class changes it, so it keeps the last value
	 * set for the life of the object.
	 */
	private boolean _isDataLoaded = false;
	/**
	 * Starts at 0; the value is stored and returned unchanged, with no range check.
	 */
	private int _homeDisplayChild = 0;
	/**
	 * Starts as an empty list, not null, so a reader can iterate before any selection is made;
	 * setSelectedVehicles replaces the reference, after which it holds whatever list was passed,
	 * including null.
	 */
	private List<CVehicle> _selectedVehicles = new ArrayList<CVehicle>();
	private boolean _isVehicleFromHome;
	/**
	 * Same as the vehicle selection: a non-null empty list at first, replaced whole by its setter.
	 */
	private List<CAlert> _selectedAlerts = new ArrayList<CAlert>();
	/**
	 * Null until set, unlike the two selection lists above.
	 */
	private List<CFleetStatusAlertDetail> fleetStatusAlertDetails;
	/**
	 * Calendar objects are mutable and are kept by reference, so a caller that changes an instance
	 * it passed in or got back changes the shared value too.
	 */
	private Calendar _startDate;
	private Calendar _endDate;
	private List<CJourney> _journeys;
	/**
	 * Read and written through getHistory and setHistory, not through accessors named after the
	 * field.
	 */
	private CJourney _journey;
	private boolean _isHistoryFromRouteReplay;
	private boolean _isAlertFromHome;
	private CVehicleReport _vehicleReport;

	/**
	 * Like the other From-Home flags, false until set; each flag is separate, so setting one
	 * leaves the others as they were.
	 */
	private boolean _isPOIFromHome;
	private CPoi _selectedPOI;
	private GeoPoint _selectedGeoPoint;
	private Address _poiAddress;

	private String _vehicleSearchKeyword;
	private CVehicleGroup _vehicleGroup;
	/**
	 * This pair of ints, like the matching FirstPosition/FirstTop pairs for history, alert, POI,
	 * summary report users and journey vehicles, starts at 0 and is set and read on its own;
	 * nothing here keeps the two in step.
	 */
	private int _vehicleFirstPosition;
	private int _vehicleFirstTop;
	private String _historyVehicleSearchKeyword;
	private CVehicleGroup _historyVehicleGroup;
	private int _historyVehicleFirstPosition;
	private int _historyVehicleFirstTop;
	private String _alertSearchKeyword;
	/**
	 * Int codes with default 0; what each value means is up to the callers that set them.
	 */
	private int _alertType;
	private int _alertFirstPosition;
	private int _alertFirstTop;
	private String _poiSearchKeyword;
	private int _poiType;
	private int _poiFirstPosition;
	private int _poiFirstTop;
	/**
	 * The result list and the chosen entry are separate fields; setting one leaves the other as it
	 * was.
	 */
	private List<Address> _searchAddresses;
	private Address _searchAddress;
	/**
	 * Three separate period ints exist: this one, _summaryReportPeroid and _journeyPeroid; each
	 * has its own accessors and setting one does not touch the others.
	 */
	private int _reportPeroid;
	private List<CSummaryReportUser> _summaryReportUsers;
	private String _summaryReportUserSearchKeyword;
	private int _summaryReportUserFirstPosition;
	private int _summaryReportUserFirstTop;
	private CSummaryReportUser _summaryReportUser;
	private CSummaryReport _summaryReport;
	private int _summaryReportPeroid;
	private String _journeyVehicleSearchKeyword;
	private CVehicleGroup _journeyVehicleGroup;
	private int _journeyVehicleFirstPosition;
	private int _journeyVehicleFirstTop;
	private CVehicle _journeyVehicle;
	private int _journeyPeroid;
	private CJourneyReport _journeyReport;

	public boolean isDataLoaded() {
		return _isDataLoaded;
	}

	public void setDataLoaded(boolean isDataLoaded) {
		this._isDataLoaded = isDataLoaded;
	}

	public int getHomeDisplayChild() {
		return _homeDisplayChild;
	}

	public void setHomeDisplayChild(int _homeDisplayChild) {
		this._homeDisplayChild = _homeDisplayChild;
	}

	/**
	 * Returns the live list, not a copy, so adding to or clearing it changes the shared selection
	 * for every other reader.
	 */
	public List<CVehicle> getSelectedVehicles() {
		return _selectedVehicles;
	}

	/**
	 * Stores the given list itself; later changes the caller makes to it show up through
	 * getSelectedVehicles.
	 */
	public void setSelectedVehicles(List<CVehicle> selectedVehicles) {
		this._selectedVehicles = selectedVehicles;
	}

	public boolean isVehicleFromHome() {
		return _isVehicleFromHome;
	}

	public void setIsVehicleFromHome(boolean _isFromHome) {
		this._isVehicleFromHome = _isFromHome;
	}

	public List<CAlert> getSelectedAlerts() {
		return _selectedAlerts;
	}

	public void setSelectedAlerts(List<CAlert> selectedAlerts) {
		this._selectedAlerts = selectedAlerts;
	}

	public List<CFleetStatusAlertDetail> getFleetStatusAlertDetails() {
		return fleetStatusAlertDetails;
	}

	public void setFleetStatusAlertDetails(List<CFleetStatusAlertDetail> fleetStatusAlertDetails) {
		this.fleetStatusAlertDetails = fleetStatusAlertDetails;
	}

	public Calendar getStartDate() {
		return _startDate;
	}

	public void setStartDate(Calendar _startDate) {
		this._startDate = _startDate;
	}

	public Calendar getEndDate() {
		return _endDate;
	}

	public void setEndDate(Calendar _endDate) {
		this._endDate = _endDate;
	}

	public List<CJourney> getJourneys() {
		return _journeys;
	}

	public void setJourneys(List<CJourney> journeyd) {
		this._journeys = journeyd;
	}

	/**
	 * Returns the single journey in _journey, which is separate from the list in _journeys;
	 * picking from that list does not set it.
	 */
	public CJourney getHistory() {
		return _journey;
	}

	public void setHistory(CJourney journey) {
		this._journey = journey;
	}

	public void setIsHistoryFromRouteReplay(boolean isFromRouteReplay) {
		this._isHistoryFromRouteReplay = isFromRouteReplay;
	}

	/**
	 * Returns false until setIsHistoryFromRouteReplay(true) is called, since the field defaults to
	 * false.
	 */
	public boolean IsHistoryFromRouteReplay() {
		return _isHistoryFromRouteReplay;
	}

	public boolean isAlertFromHome() {
		return _isAlertFromHome;
	}

	public void setIsAlertFromHome(boolean isAlertFromHome) {
		this._isAlertFromHome = isAlertFromHome;
	}
	
	public CVehicleReport getVehicleReport() {
		return _vehicleReport;
	}

	public void setVehicleReport(CVehicleReport vehicleReport) {
		this._vehicleReport = vehicleReport;
	}

	public boolean IsPOIFromHome() {
		return _isPOIFromHome;
	}

	public void setIsPOIFromHome(boolean _isFromHome) {
		this._isPOIFromHome = _isFromHome;
	}

	public CPoi getSelectedPOI() {
		return _selectedPOI;
	}

	public void setSelectedPOI(CPoi selectedPOI) {
		this._selectedPOI = selectedPOI;
	}

	public GeoPoint getSelectedGeoPoint() {
		return _selectedGeoPoint;
	}

	/**
	 * Keeps the GeoPoint reference as passed; despite the parameter name, nothing is looked up.
	 */
	public void setSelectedGeoPoint(GeoPoint getGeoPoint) {
		this._selectedGeoPoint = getGeoPoint;
	}

	public Address getPoiAddress() {
		return _poiAddress;
	}

	public void setPOIAddress(Address poiAddress) {
		this._poiAddress = poiAddress;
	}

	/**
	 * Null until setVehicleSearchKeyword is called; an empty string and null are each stored as
	 * given, so callers must tell them apart themselves.
	 */
	public String GetVehicleSearchKeyword() {
		return _vehicleSearchKeyword;
	}

	public void setVehicleSearchKeyword(String vehicleSearchKeyword) {
		this._vehicleSearchKeyword = vehicleSearchKeyword;
	}

	public CVehicleGroup getVehicleGroup() {
		return _vehicleGroup;
	}

	public void setVehicleGroup(CVehicleGroup vehicleGroup) {
		this._vehicleGroup = vehicleGroup;
	}
	
	
	public int getVehicleFirstPosition() {
		return _vehicleFirstPosition;
	}

	public void setVehicleFirstPosition(int vehicleFirstPosition) {
		this._vehicleFirstPosition = vehicleFirstPosition;
	}

	public int getVehicleFirstTop() {
		return _vehicleFirstTop;
	}

	public void setVehicleFirstTop(int vehicleFirstTop) {
		this._vehicleFirstTop = vehicleFirstTop;
	}

	public String getHistoryVehicleSearchKeyword() {
		return _historyVehicleSearchKeyword;
	}

	public void setHistoryVehicleSearchKeyword(String _historyVehicleSearchKeyword) {
		this._historyVehicleSearchKeyword = _historyVehicleSearchKeyword;
	}

	public CVehicleGroup getHistoryVehicleGroup() {
		return _historyVehicleGroup;
	}

	public void setHistoryVehicleGroup(CVehicleGroup historyVehicleGroup) {
		this._historyVehicleGroup = historyVehicleGroup;
	}
	
	public int getHistoryVehicleFirstPosition() {
		return _historyVehicleFirstPosition;
	}

	public void setHistoryVehicleFirstPosition(int historyVehicleFirstPosition) {
		this._historyVehicleFirstPosition = historyVehicleFirstPosition;
	}

	public int getHistoryVehicleFirstTop() {
		return _historyVehicleFirstTop;
	}

	public void setHistoryVehicleFirstTop(int historyVehicleFirstTop) {
		this._historyVehicleFirstTop = historyVehicleFirstTop;
	}
	
	public String getAlertSearchKeyword() {
		return _alertSearchKeyword;
	}

	public void setAlertSearchKeyword(String alertSearchKeyword) {
		this._alertSearchKeyword = alertSearchKeyword;
	}

	public int getAlertType() {
		return _alertType;
	}

	public void setAlertType(int alertType) {
		this._alertType = alertType;
	}
	
	public int getAlertFirstPosition() {
		return _alertFirstPosition;
	}

	public void setAlertFirstPosition(int alertFirstPosition) {
		this._alertFirstPosition = alertFirstPosition;
	}

	public int getAlertFirstTop() {
		return _alertFirstTop;
	}

	public void setAlertFirstTop(int alertFirstTop) {
		this._alertFirstTop = alertFirstTop;
	}
	
	public String getPOISearchKeyword() {
		return _poiSearchKeyword;
	}

	public void setPOISearchKeyword(String poiSearchKeyword) {
		this._poiSearchKeyword = poiSearchKeyword;
	}
	
	public int getPOIType() {
		return _poiType;
	}

	public void setPOIType(int poiType) {
		this._poiType = poiType;
	}
	
	public int getPOIFirstPosition() {
		return _poiFirstPosition;
	}

	public void setPOIFirstPosition(int poiFirstPosition) {
		this._poiFirstPosition = poiFirstPosition;
	}

	public int getPOIFirstTop() {
		return _poiFirstTop;
	}

	public void setPOIFirstTop(int poiFirstTop) {
		this._poiFirstTop = poiFirstTop;
	}
	
	public List<Address> getSearchAddresses() {
		return _searchAddresses;
	}
	
	public void setSearchAddresses(List<Address> searchAddresses) {
		this._searchAddresses = searchAddresses;
	}
	
	public Address getSearchAddress() {
		return _searchAddress;
	}
	
	public void setSearchAddress(Address searchAddress) {
		this._searchAddress = searchAddress;
	}
	
	
	public int getReportPeroid() {
		return _reportPeroid;
	}

	public void setReportPeroid(int reportPeroid) {
		this._reportPeroid = reportPeroid;
	}

	/**
	 * Null until set; there is no empty-list default here as there is for the selection lists.
	 */
	public List<CSummaryReportUser> getSummaryReportUsers() {
		return _summaryReportUsers;
	}

	public void setSummaryReportUsers(List<CSummaryReportUser> summaryReportUsers) {
		this._summaryReportUsers = summaryReportUsers;
	}
	
	public String getSummaryReportUserSearchKeyword() {
		return _summaryReportUserSearchKeyword;
	}

	public void setSummaryReportUserSearchKeyword(String summaryReportUserSearchKeyword) {
		this._summaryReportUserSearchKeyword = summaryReportUserSearchKeyword;
	}
	
	public int getSummaryReportUserFirstPosition() {
		return _summaryReportUserFirstPosition;
	}

	public void setSummaryReportUserFirstPosition(int summaryReportUserFirstPosition) {
		this._summaryReportUserFirstPosition = summaryReportUserFirstPosition;
	}

	public int getSummaryReportUserFirstTop() {
		return _summaryReportUserFirstTop;
	}

	public void setSummaryReportUserFirstTop(int summaryReportUserFirstTop) {
		this._summaryReportUserFirstTop = summaryReportUserFirstTop;
	}
	
	public CSummaryReportUser getSummaryReportUser() {
		return _summaryReportUser;
	}
	
	public void setSummaryReportUser(CSummaryReportUser summaryReportUser) {
		this._summaryReportUser = summaryReportUser;
	}
	
	public CSummaryReport getSummaryReport() {
		return _summaryReport;
	}
	
	public void setSummaryReport(CSummaryReport summaryReport) {
		this._summaryReport = summaryReport;
	}
	
	public int getSummaryReportPeroid() {
		return _summaryReportPeroid;
	}

	public void setSummaryReportPeroid(int summaryReportPeroid) {
		this._summaryReportPeroid = summaryReportPeroid;
	}
	
	public String getJourneyVehicleSearchKeyword() {
		return _journeyVehicleSearchKeyword;
	}
	
	public void setJourneyVehicleSearchKeyword(String journeyVehicleSearchKeyword) {
		this._journeyVehicleSearchKeyword = journeyVehicleSearchKeyword;
	}
	
	public CVehicleGroup getJourneyVehicleGroup() {
		return _journeyVehicleGroup;
	}
	
	public void setJourneyVehicleGroup(CVehicleGroup journeyVehicleGroup) {
		this._journeyVehicleGroup = journeyVehicleGroup;
	}
	
	public int getJourneyVehicleFirstPosition() {
		return _journeyVehicleFirstPosition;
	}
	
	public void setJourneyVehicleFirstPosition(int journeyVehicleFirstPosition) {
		this._journeyVehicleFirstPosition = journeyVehicleFirstPosition;
	}
	
	public int getJourneyVehicleFirstTop() {
		return _journeyVehicleFirstTop;
	}
	
	public void setJourneyVehicleFirstTop(int journeyVehicleFirstTop) {
		this._journeyVehicleFirstTop = journeyVehicleFirstTop;
	}
	
	public CVehicle getJourneyVehicle() {
		return _journeyVehicle;
	}
	
	public void setJourneyVehicle(CVehicle journeyVehicle) {
		this._journeyVehicle = journeyVehicle;
	}
	
	public int getJourneyPeroid() {
		return _journeyPeroid;
	}
	
	public void setJourneyPeroid(int journeyPeroid) {
		this._journeyPeroid = journeyPeroid;
	}

	public CJourneyReport getJourneyReport() {
		return _journeyReport;
	}

	/**
	 * Like every other setter here it assigns the field directly, so a later call replaces the
	 * earlier report.
	 */
	public void setJourneyReport(CJourneyReport journeyReport) {
		this._journeyReport = journeyReport;
	}
}
