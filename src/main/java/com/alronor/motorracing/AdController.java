/*
 * Lets game code toggle the banner, open the store search and request interstitials.
 */
package com.alronor.motorracing;

public interface AdController {
	public void setBannerVisible(boolean visible);
	public void openMarket();
	public void showInterstitial();
}
