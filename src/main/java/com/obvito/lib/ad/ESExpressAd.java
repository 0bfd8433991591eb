/*
 * Base class for vendor express ads. It holds the items a load produced, which ESExpressAdLoader
 * copies into its cache, and a loadCount read from placement config that defaults to 1.
 */
package com.obvito.lib.ad;

import android.app.Activity;

import com.obvito.lib.ad.internal.AdConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class ESExpressAd extends ESAdObject {

	protected final List<ESExpressAdItem> adItems = new ArrayList<>();
	protected final int loadCount;

    protected ESExpressAd(Activity activity, String placementId) {
        super(activity, placementId);

		loadCount = AdConfig.getInteger(1, "placement", placementId, "loadCount");
    }

	public List<ESExpressAdItem> getAdItems(){
		return adItems;
	}
}
