/*
 * Runs one background content sync for each request. It may first check the login, then sends
 * pending used and viewed ticket logs in their own transaction, then fetches the contents. The
 * reply is either saved to the local database or, when it signals logout, used to wipe all
 * login-bound data. After a save it starts the ticket and stamp image download services and
 * refreshes face picture statuses. onHandleIntent drives the whole sequence on the IntentService
 * worker thread. saveContents writes the content tables inside a single transaction, separate from
 * the earlier log transaction.
 */
package jp.quatedor.ticket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApi;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.TableAInboundTable;
import jp.quatedor.ticket.db.TableATable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.file.TicketImageManager;
import jp.quatedor.ticket.model.GroupTickets;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

public class ContentsApiService extends IntentService {
	
	private static final String SERVICE_NAME = "ContentsApiService";
	
	/**
	 * When true, onHandleIntent calls the login check API first and stops the run if it returns
	 * null or reports expiry.
	 */
	private boolean mNeedCheckLogin = false;
	/**
	 * Tour ids sent with the contents request; when the list is empty the run also records the
	 * last refresh time.
	 */
	private List<String> mTourIds = new ArrayList<String>();
	
	/**
	 * The table helpers are shared by saveContents and the face picture loaders; the inbound
	 * variants are read instead of the plain ones when LanguageUltility.isJa() is false.
	 */
	private TourTable mTourTable = new TourTable();
	private TourInboundTable mTourInboundTable = new TourInboundTable();
	private ConcertTable mConcertTable = new ConcertTable();
	private ConcertInboundTable mConcertInboundTable = new ConcertInboundTable();
	private TicketTable mTicketTable = new TicketTable();
	private TicketInboundTable mTicketInboundTable = new TicketInboundTable();
	private ArtistTable mArtistTable = new ArtistTable();
	private ArtistInboundTable mArtistInboundTable = new ArtistInboundTable();
	private BannerTable mBannerTable = new BannerTable();
	private TableATable mTableATable = new TableATable();
	private TableAInboundTable mTableAInboundTable = new TableAInboundTable();
	private StampGroupRelationsTable mStampGroupRelationsTable = new StampGroupRelationsTable();
	private StampGroupsTable mStampGroupsTable = new StampGroupsTable();
	private StampCoordinatesTable mStampCoordinatesTable = new StampCoordinatesTable();
	private StampRelationsTable mStampRelationsTable = new StampRelationsTable();
	private StampsTable mStampsTable = new StampsTable();
	
	public ContentsApiService() {
		super(SERVICE_NAME);
	}
	
	/**
	 * Skips startService while SystemInfo reports this service already running, so repeated calls
	 * do not queue extra syncs.
	 */
	public void start(Context context) {
		if (SystemInfo.isServiceRunning(context, ContentsApiService.class.getName())) { return; }
		context.startService(new Intent(context, ContentsApiService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same uuid is passed to every API call made in this run.
		String uuid = PreferenceHelper.getUuid(this);
		
		if (mNeedCheckLogin) {
			final String deviceToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(this);
			
			LoginCheckApiResult loginCheckApiResult = new LoginCheckApi(uuid, deviceToken).request(this);
			if (loginCheckApiResult == null) { return; }
			if (loginCheckApiResult.isExpired()) { return; }
		}
		
		SQLiteDatabase db = DBOpenHelper.getInstance(this).getWritableDatabase();
		
		// The log upload commits only when the server accepts it; on a null or failed result the
		// transaction ends without commit, so the pending rows stay as they were.
		db.beginTransaction();
		try {
			UsedTicketInfoTable usedTable = new UsedTicketInfoTable();
			ViewedTicketInfoTable viewedTable = new ViewedTicketInfoTable();
			
			List usedRequest = usedTable.getApiRequestData(this);
			List viewedRequest = viewedTable.getApiRequestData(this);
			if ((usedRequest != null && usedRequest.size() > 0) || (viewedRequest != null && viewedRequest.size() > 0)) {
				SendLogsApiResult apiResult = new SendLogsApi(uuid, usedRequest, viewedRequest).request(this);
				if (apiResult != null && apiResult.getStatus()) {
					// The failed id lists from the response are written back through
					// updateWithResendIds before committing.
					usedTable.updateWithResendIds(db, apiResult.getFailedConsumedIds());
					viewedTable.updateWithResendIds(db, apiResult.getFailedViewedIds());
					db.setTransactionSuccessful();
				}
			}
		} finally {
			db.endTransaction();
		}
		
		ContentsApiResult result = new ContentsApi(uuid, mTourIds, 3).request(this);
		// Code 901 with a message stores that message as the notice text; any other outcome,
		// including a null result, first clears the notice to an empty string.
		if (result != null && result.getCode() == 901 && result.getMessage() != null) {
			PreferenceHelper.saveNoticeText(this, result.getMessage());
		} else {
			PreferenceHelper.saveNoticeText(this, "");
		}
		if (result == null) { return; }
		// A logout signal wipes local login data and skips saving entirely.
		if (result.needLogout()) { onLoggedOut(); return; }
		// A failed status with a message stores it and aborts; a failed status with a null message
		// still falls through to saveContents.
		if (!result.getStatus() && result.getMessage() != null) {
			PreferenceHelper.saveNoticeText(this, result.getMessage());
			return;
		}
		
		saveContents(result, mTourIds);
		// The image services start after saveContents returns, even when its transaction rolled
		// back after a caught exception.
		ImageDownloadService.start(this.getApplicationContext());
		StampImageDownloadService.start(this.getApplicationContext());

		//TourIdsが存在する場合以外の最終更新日時をPrefにセットする
		List<String> tourIds = mTourIds;
		if (tourIds == null || tourIds.size() < 1) {
			PreferenceHelper.setLastContentsApiRefreshTime(this, System.currentTimeMillis());
		}

		// The default face picture is refreshed first, then one picture for each id found in the
		// stored tours.
		loadFacePicture();
		loadOptionalFacePictures();
	}

	private void onLoggedOut() {
		dropLoginInformation();
	}
	
	/**
	 * Wipes login-bound state: preferences through the helper, the face picture alert flag, the
	 * listed content tables, every WebView cookie, and the stored face, ticket and stamp image
	 * files.
	 */
	protected void dropLoginInformation() {
		PreferenceHelper.dropWithoutStampStatusAndToken(this);
		TicketActivity.ReadFacePictureAlertPreferenceHelper.drop(this);
		
		new TourTable().truncate(this);
		new ConcertTable().truncate(this);
		new ConcertInboundTable().truncate(this);
		new TicketTable().truncate(this);
		new ArtistTable().truncate(this);
		new ArtistInboundTable().truncate(this);
		new BannerTable().truncate(this);
		new UsedTicketInfoTable().truncate(this);
		new StampRelationsTable().truncate(this);
		new StampsTable().truncate(this);
		new StampGroupRelationsTable().truncate(this);
		new StampGroupsTable().truncate(this);
		new StampCoordinatesTable().truncate(this);
		new TableATable().truncate(this);
		new TicketInboundTable().truncate(this);
		
		CookieManager.getInstance().removeAllCookie();
		
		FacePictureManager.delete(this);
		TicketImageManager.deleteAll(this);
		StampImageManager.deleteAll(this);
	}
	
	/**
	 * Any exception from a save step is printed and swallowed; the transaction then ends without
	 * commit, so writes made through db are dropped and hasLoadedContents is not set.
	 */
	private void saveContents(ContentsApiResult result, List<String> tourIds) {
		SQLiteDatabase db = DBOpenHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
		db.beginTransaction();
		// The notice text is stored outside the transaction, so it stays even if the save rolls
		// back, and it overwrites whatever onHandleIntent stored.
		PreferenceHelper.saveNoticeText(this, result.getNoticeText());
		
		try {
			// The app_banners table is emptied by name before the new banner list is saved.
			db.delete("app_banners", null, null);
			
			mArtistTable.saveWithRollback(this, db, result.getArtists());
			// Inbound lists are saved only when non-empty; skipping the save leaves the inbound
			// rows already stored untouched.
			if(result.getArtistsInbound() != null && result.getArtistsInbound().size() > 0){
				mArtistInboundTable.saveWithRollback(this, db, result.getArtistsInbound());
			}
			mBannerTable.saveWithRollback(this, db, result.getBanners());
			
			// A null tour list does not take the empty branch and is passed to saveAllTourList.
			if (result.getTickets() != null && result.getTickets().size() > 0 && result.getTours() != null && result.getTours().size() == 0) {
				//Ticketがあるのに Tourが空の場合は、TourTableを更新せず、Ticketデータを正とする
			} else {
				mTourTable.saveAllTourList(this, db, result.getTours());
			}
			if(result.getToursInbound() != null && result.getToursInbound().size() > 0){
				mTourInboundTable.saveAllTourList(this, db, result.getToursInbound());
			}
			
			// Future tours are read back after the tour save, so their ids reflect this response
			// unless the empty-tour branch kept the old tours.
			List<Tour> tours;
			if(LanguageUltility.isJa()){
				tours = mTourTable.getFutureTours(this.getApplicationContext());
			}else{
				tours = mTourInboundTable.getFutureTours(this.getApplicationContext());
			}
			List<String> toursArray = new ArrayList<String>();
			if (tours != null) {
				for (Tour tour : tours) {
					toursArray.add(tour.getItemId());
				}
			}
			// Concerts are saved against the future tour ids; when no future tours exist an empty
			// list is still passed.
			mConcertTable.saveBelongToTourIds(this, db, result.getConcerts(), toursArray);
			if(result.getConcertsInbound() != null && result.getConcertsInbound().size() > 0){
				mConcertInboundTable.saveBelongToTourIds(this, db, result.getConcertsInbound(), toursArray);
			}
			
			List<String> concertIds = result.getConcertIds();
			// hasLoadedContents is read before this run sets it, so the first successful sync
			// passes false here.
			mTicketTable.saveBelongToConcertIds(this, db, result.getTickets(), concertIds, PreferenceHelper.hasLoadedContents(this));
			if(result.getTicketsInbound()!= null && result.getTicketsInbound().size() > 0){
				mTicketInboundTable.saveBelongToConcertIds(this, db, result.getTicketsInbound(), concertIds, PreferenceHelper.hasLoadedContents(this));
			}


			// Group ticket saves sit in their own try that swallows every exception, so a failure
			// here neither skips the stamp saves nor blocks the commit.
			try {
				GroupTickets groupTickets = result.getGroupTickets();
				if (groupTickets != null) {
					List<TableA> tableATickets = groupTickets.getTableAList();
					if (tableATickets != null) {
						mTableATable.save(this, tableATickets);
					}
					List<TableA> tableATicketsInbound = groupTickets.getTableAListInbound();
					if (tableATicketsInbound != null) {
						mTableAInboundTable.save(this, tableATicketsInbound);
					}
				}
			} catch (Exception e) { }

			mStampGroupRelationsTable.saveWithRollback(this, db, result.getStampGroupRelations());
			mStampGroupsTable.saveWithRollback(this, db, result.getStampGroups());
			mStampCoordinatesTable.saveWithRollback(this, db, result.getStampCoordinates());
			mStampRelationsTable.saveWithRollback(this, db, result.getStampRelations());
			mStampsTable.saveWithRollback(this, db, result.getStamps());

			// The loaded flag and the change notifications follow setTransactionSuccessful, so
			// they happen only when every step above succeeded.
			db.setTransactionSuccessful();
			PreferenceHelper.setHasLoadedContents(this);
			
			// Only the artist, inbound artist and banner URIs are notified; the other tables send
			// no notification here.
			getContentResolver().notifyChange(mArtistTable.getUri(), null);
			getContentResolver().notifyChange(mArtistInboundTable.getUri(), null);
			getContentResolver().notifyChange(mBannerTable.getUri(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	private void loadFacePicture() {
		// A null id requests the default face picture.
		FacePictureApiResult result = new FacePictureApi(null).request(getApplicationContext());
		if (result == null) { return; }
		final int code = result.getCode();
		// Codes -1 and 801 leave the stored status and message unchanged. Any other code is saved;
		// for example 404 is stored and also deletes the default picture, since it is not 200.
		if (code == -1 || code == 801) { return; }


		PreferenceHelper.saveFacePictureStatus(getApplicationContext(), code);
		PreferenceHelper.saveFacePictureApiResultMessage(getApplicationContext(), result.getMessage());
		if (code != 200) {
			FacePictureManager.delete(getApplicationContext(), null);
		}
	}

	/**
	 * Applies the same code rule per face picture id, storing status and message for each id; a
	 * null result or code -1 or 801 skips only that id.
	 */
	private void loadOptionalFacePictures() {
		List<String> ids;
		if(LanguageUltility.isJa()){
			ids = mTourTable.getUniqueFacePictureIds(getApplicationContext());
		}else{
			ids = mTourInboundTable.getUniqueFacePictureIds(getApplicationContext());
		}

		if (ids == null) {
			return;
		}

		for (String id : ids) {
			FacePictureApiResult result = new FacePictureApi(id).request(getApplicationContext());
			if (result == null) { continue; }

			final int code = result.getCode();
			if (code == -1 || code == 801) { continue; }

			FacePicturePreferenceHelper.saveFacePictureStatusById(getApplicationContext(), id, code);
			FacePicturePreferenceHelper.saveFacePictureApiResultMessageById(getApplicationContext(), id, result.getMessage());
			if (code != 200) {
				FacePictureManager.delete(getApplicationContext(), id);
			}
		}
	}


}
