/*
 * Opens the store page named by the Market134536_sublink string resource, choosing Amazon, an
 * alternate store or Google Play through MarketLinks. The Amazon and Google Play branches pass
 * MarketLinks.open an app-scheme URI and an http URL.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import android.widget.Toast;

public class Market134536 {
    public void runIntent(Context activity) {
        String marketLink = activity.getApplicationContext().getResources().getString(R.string.Market134536_sublink);

        if (MarketLinks.isAmazon()) {
            String amazonLink = MarketLinks.getAmazonId(marketLink);
            // An empty Amazon id can't form a link, so a toast is shown instead.
            if (amazonLink.length() > 0)
                MarketLinks.open(activity, "amzn://apps/" + amazonLink, "http://www.amazon.com/gp/mas/dl/" + amazonLink);
            else
                Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketLinks.isAlternateStore()) {
            String storeLink = MarketLinks.getAlternateStoreLink(activity, marketLink);
            // A null or empty alternate link opens nothing and shows no message.
            if (storeLink != null && !storeLink.equals(""))
                MarketLinks.open(activity, storeLink, storeLink);
        }
        // Google Play
        else {
            MarketLinks.open(activity, "market://" + marketLink, !marketLink.startsWith("details?") && !marketLink.startsWith("developer?") ?
                    "http://play.google.com/store/" + marketLink :
                    "http://play.google.com/store/apps/" + marketLink);
        }
    }
}
