/*
 * Fills an ad's HTML template with the current deal from a feed by replacing the literal
 * placeholders "Amazon Goldbox" and "Daily Deals", a default image URL and a goldbox link.
 * modifiedHtml asks getDealInfo for a deal. getDealInfo keeps a static list of up to five deals
 * that it refills through getRssFeedNow when the list is missing or older than 30 minutes, and it
 * hands the deals out in rotation. getRssFeedNow returns null on any failure. In that case the
 * existing list, if any, stays in use.
 */
package com.mopub.mobileads;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class AmazonGoldboxFetcher
{
	public static String modifiedHtml( String strHtml )
	{
		String strReturn = strHtml;
		// Both placeholders must be present, otherwise the HTML comes back unchanged and no feed
		// fetch happens.
		if( (strHtml != null) && (strHtml.contains("Amazon Goldbox")) && (strHtml.contains("Daily Deals")) )
		{
			DealInfo dealInfo = getDealInfo();
			if( dealInfo != null )
			{
				// A name longer than 35 characters with a description takes the title slot with it
				// appended, and the second placeholder is blanked. Otherwise the name and
				// description fill the two slots separately.
				if( (dealInfo._strName.length() > 35) && (dealInfo._strDescr != null) && (dealInfo._strDescr.length() > 0) )
				{
					strReturn = strReturn.replace( "Amazon Goldbox", htmlEncode(dealInfo._strName) + " - " + htmlEncode(dealInfo._strDescr) );
					strReturn = strReturn.replace( "Daily Deals", "" );
				}
				else 
				{
					strReturn = strReturn.replace( "Amazon Goldbox", htmlEncode(dealInfo._strName) );
					strReturn = strReturn.replace( "Daily Deals", htmlEncode(dealInfo._strDescr) );
				}

				// The default image is kept unless the deal's image is an http or https URL.
				if( !StringUtils.isEmpty(dealInfo._strImage) && isWebUrl(dealInfo._strImage) )
				{
					strReturn = strReturn.replace( "http://ads.mopub.com/images/download_arrow4.png", htmlEncode(dealInfo._strImage) );
				}

				// point the ad's goldbox link at the deal's own link
				if( isWebUrl(dealInfo._strLink) )
				{
					strReturn = strReturn.replace( "http://www.amazon.com/gp/goldbox/?ie=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=andrapps-20", htmlEncode(dealInfo._strLink) );
				}
			}
		}

		return( strReturn );
	}

	private static boolean isWebUrl( String strUrl )
	{
		if( strUrl == null )
		{
			return( false );
		}
		String strLower = strUrl.trim().toLowerCase( java.util.Locale.US );
		return( strLower.startsWith("http://") || strLower.startsWith("https://") );
	}

	/**
	 * Escapes the five HTML-special characters so feed text is inserted as text, for example "A&B"
	 * becomes "A&amp;B"; null becomes an empty string.
	 */
	private static String htmlEncode( String strText )
	{
		if( strText == null )
		{
			return( "" );
		}
		StringBuilder sb = new StringBuilder( strText.length() );
		for( int i = 0 ; i < strText.length() ; i++ )
		{
			char c = strText.charAt( i );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c ); break;
			}
		}
		return( sb.toString() );
	}

	/**
	 * Every stored instance has a non-null name and link; the description and image may be null.
	 */
	public static class DealInfo
	{
		String _strName;
		String _strDescr;
		String _strImage;
		String _strLink;
	}

	static ArrayList<DealInfo> g_dealInfos = null;
	static int g_iDealInfoIndex = 0;
	static long g_lDealInfosCachedMillis = 0;

	public static DealInfo getDealInfo()
	{
		DealInfo dealInfo = null;

		// 30 * 60 * 1000 = 1,800,000 ms. A failed fetch leaves the timestamp unchanged, so the
		// next call tries again.
		if( ( g_dealInfos == null ) || ( System.currentTimeMillis() - g_lDealInfosCachedMillis > ( 30 * 60 * 1000 ) ) )
		{
			String strRss = getRssFeedNow();
			if( strRss != null )
			{
				g_dealInfos = new java.util.ArrayList<DealInfo>();
				g_iDealInfoIndex = 0;
				g_lDealInfosCachedMillis = System.currentTimeMillis();
				// One position object is passed to every item search in the loop, so the searches
				// share a single position.
				Ptr<Integer> pIndex = new Ptr<Integer>( 0 );
				final int iMaxDealCount = 5;
				for( int i = 0 ; i < iMaxDealCount ; i++ )
				{
					String strItem = StringUtils.getValueBetween( strRss, "<item>", "</item>", pIndex );
					if( strItem == null )
					{
						break;
					}
					else
					{
						String strName = StringUtils.getValueBetween( strItem, "<name>", "</name>" );
						strName = EncodingUtils.urlDecode( strName );

						String strDescr = StringUtils.getValueBetween( strItem, "<descr>", "</descr>" );
						strDescr = EncodingUtils.urlDecode( strDescr );

						String strImage = StringUtils.getValueBetween( strItem, "<image>", "</image>" );
						strImage = EncodingUtils.urlDecode( strImage );

						String strLink = StringUtils.getValueBetween( strItem, "<link>", "</link>" );
						strLink = EncodingUtils.urlDecode( strLink );

						// Items without a name or link are dropped, so the list may hold fewer
						// than five deals, even none.
						if( strName != null && strLink != null )
						{
							DealInfo di = new DealInfo();

							di._strName = strName;
							di._strDescr = strDescr;
							di._strImage = strImage;
							di._strLink = strLink;

							g_dealInfos.add( di );
						}

					}
				}

			}

		}

		// Rotates through the deals: with three, successive calls return indices 0, 1, 2, 0. The
		// index is reset to 0 on every refill, so it stays below the new size.
		if( ( g_dealInfos != null ) && ( g_dealInfos.size() > 0 ) )
		{
			dealInfo = g_dealInfos.get( g_iDealInfoIndex );
			g_iDealInfoIndex = ( g_iDealInfoIndex + 1 ) % g_dealInfos.size();
		}

		return( dealInfo );
	}

	static Class g_cWebCamUtils = null;
	static Method g_mLoadWebText = null;
	
	/**
	 * Looks up the loader class and method by reflection and caches them in statics after the
	 * first success; a failed lookup leaves them null to be retried. The last argument, 10000, is
	 * passed as an int.
	 */
	static String getRssFeedNow()
	{
		String strResults = null;
		
		try
		{
			if( g_cWebCamUtils == null )
			{
				g_cWebCamUtils = Class.forName("com.obmetra.webcamdrivers.WebCamUtils");
			}
			
			if( g_cWebCamUtils != null )
			{
				if( g_mLoadWebText == null )
				{
					g_mLoadWebText = g_cWebCamUtils.getMethod("loadWebCamTextManual", String.class, String.class, String.class, Integer.TYPE);
				}

				if( g_mLoadWebText != null )
				{
					String strUrl = EncodingUtils.decodeVar("_.-*7KXgdiXz8sFxdTGGQqBEkeXi8/AhBERC4qEQ0KUjh2BhQZRDs3E0oKWCZ3FxELWyI7SAAcWjtnAQEMU3Y0DgMBQyUxCQNa");
					String strUsername = EncodingUtils.decodeVar("_.-*siMgwzAxwvCx4Z");
					String strPassword = EncodingUtils.decodeVar("_.-*e9/PfXFUxNPA87UVRK");
					strResults = (String)g_mLoadWebText.invoke(g_cWebCamUtils, strUrl, strUsername, strPassword, 10000);
				}
			}

		}
		catch( Exception e )
		{
			// feed unavailable, no deals
		}
	
		return strResults;
	}
	
}
