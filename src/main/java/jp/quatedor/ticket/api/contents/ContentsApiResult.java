/*
 * Holds the parsed contents reply. Each @SerializedName field takes one JSON array or object:
 * banners, tickets, concerts, tours and artists together with their inbound variants, plus stamp
 * data, group tickets and notice text. The list getters return the stored lists themselves, so
 * changes made by a caller affect this result. getTourIds, getConcertIds and getConcertInboundIds
 * build fresh lists of item ids. An instance made by createAsExpired has only the expired flag
 * set, and every content field stays null.
 */
package jp.quatedor.ticket.api.contents;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.model.Artist;
import jp.quatedor.ticket.model.Banner;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.GroupTickets;
import jp.quatedor.ticket.model.StampCoordinates;
import jp.quatedor.ticket.model.StampGroupRelations;
import jp.quatedor.ticket.model.StampGroups;
import jp.quatedor.ticket.model.StampRelations;
import jp.quatedor.ticket.model.Stamps;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;

public class ContentsApiResult extends BaseApiResult
{

	@SerializedName("app_banners")
	private List<Banner> mBanners;

	@SerializedName("app_tickets")
	private List<Ticket> mTickets;

	@SerializedName("app_tickets_inbound")
	private List<Ticket> mTicketsInbound;

	@SerializedName("app_concerts")
	private List<Concert> mConcerts;

	@SerializedName("app_concerts_inbound")
	private List<Concert> mConcertsInbound;

	@SerializedName("app_concert_tours_inbound")
	private List<Tour> mToursInbound;

	@SerializedName("app_artists")
	private List<Artist> mArtists;

	@SerializedName("app_artists_inbound")
	private List<Artist> mArtistsInbound;

	@SerializedName("app_concert_tours")
	private List<Tour> mTours;

	@SerializedName("app_stamp_groups")
	private List<StampGroups> mStampGroups;

	@SerializedName("app_stamp_relations")
	private List<StampRelations> mStampRelations;

	@SerializedName("group_tickets")
	private GroupTickets mGroupTickets;

	@SerializedName("app_stamp_coordinates")
	private List<StampCoordinates> mStampCoordinates;

	@SerializedName("app_stamp_group_relations")
	private List<StampGroupRelations> mStampGroupRelations;

	@SerializedName("app_stamps")
	private List<Stamps> mStamps;

	@SerializedName("notice_text")
	private String mNoticeText;

	/**
	 * Only createAsExpired sets this to true in this code. A result parsed from JSON leaves it
	 * false.
	 */
	private boolean mIsExpired = false;

	/**
	 * The no-arg constructor leaves every content list and object null, so an expired result
	 * carries no content.
	 */
	public static ContentsApiResult createAsExpired()
	{
		ContentsApiResult result = new ContentsApiResult();
		result.mIsExpired = true;
		return result;
	}

	public List<Tour> getTours()
	{
		return mTours;
	}

	public List<Tour> getToursInbound()
	{
		return mToursInbound;
	}

	/**
	 * Returns a new list with one item id per tour, kept in the same order as mTours.
	 */
	public List<String> getTourIds()
	{
		// Tour id list
		List<String> tourIds = new ArrayList<String>();

		for (Tour tour : mTours)
		{
			tourIds.add(tour.getItemId());
		}

		return tourIds;
	}

	public List<Concert> getConcerts()
	{
		return mConcerts;
	}

	public List<Concert> getConcertsInbound()
	{
		return mConcertsInbound;
	}

	/**
	 * Returns a new list with one item id per concert, kept in the order of mConcerts.
	 */
	public List<String> getConcertIds()
	{
		// Concert id list
		List<String> concertIds = new ArrayList<String>();

		for (Concert concert : mConcerts)
		{
			concertIds.add(concert.getItemId());
		}

		return concertIds;
	}

	public List<String> getConcertInboundIds()
	{
		// Inbound concert id list
		List<String> concertIds = new ArrayList<String>();

		// A null inbound list gives an empty id list instead of null.
		if (mConcertsInbound != null)
		{
			for (Concert concert : mConcertsInbound)
			{
				concertIds.add(concert.getItemId());
			}
		}

		return concertIds;
	}

	/**
	 * Like the other list getters, this returns null if the reply lacked the key.
	 */
	public List<Ticket> getTickets()
	{
		return mTickets;
	}

	public List<Ticket> getTicketsInbound()
	{
		return mTicketsInbound;
	}

	public List<Artist> getArtists()
	{
		return mArtists;
	}

	public List<Artist> getArtistsInbound()
	{
		return mArtistsInbound;
	}

	public List<Banner> getBanners()
	{
		return mBanners;
	}

	public List<StampGroupRelations> getStampGroupRelations()
	{
		return mStampGroupRelations;
	}

	public List<StampGroups> getStampGroups()
	{
		return mStampGroups;
	}

	public List<StampCoordinates> getStampCoordinates()
	{
		return mStampCoordinates;
	}

	public List<StampRelations> getStampRelations()
	{
		return mStampRelations;
	}

	public List<Stamps> getStamps()
	{
		return this.mStamps;
	}

	public String getNoticeText()
	{
		return mNoticeText;
	}

	public GroupTickets getGroupTickets()
	{
		return this.mGroupTickets;
	}

	/**
	 * Whether the api result is expired or not
	 */
	public boolean isExpired()
	{
		return mIsExpired;
	}
}
