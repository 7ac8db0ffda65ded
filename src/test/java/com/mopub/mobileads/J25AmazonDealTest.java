package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J25: a deal from the feed without a description (its <descr> missing) still fills the ad.
 */
public class J25AmazonDealTest {
	@Test
	public void longDealNameWithoutDescription() {
		AmazonGoldboxFetcher.DealInfo deal = new AmazonGoldboxFetcher.DealInfo();
		deal._strName = "A deal whose name is longer than 35 characters";
		deal._strLink = "https://example.invalid/deal";
		AmazonGoldboxFetcher.g_dealInfos = new java.util.ArrayList<AmazonGoldboxFetcher.DealInfo>();
		AmazonGoldboxFetcher.g_dealInfos.add(deal);
		AmazonGoldboxFetcher.g_lDealInfosCachedMillis = System.currentTimeMillis();
		assertEquals("<b>" + deal._strName + "</b><i></i>", AmazonGoldboxFetcher.modifiedHtml("<b>Amazon Goldbox</b><i>Daily Deals</i>"));
	}
}
