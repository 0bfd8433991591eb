/*
 * Forwards analytics events to FlurryAgent; init must run before logEvent, since it builds the
 * agent from the context and API key, with logging turned on.
 */
package ads.ui;

import android.content.Context;

import com.obvito.lib.app.ESEventAnalyses;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryEventAdapter implements ESEventAnalyses.EventAdapter {

	@Override
	public void init(Context context) {
		FlurryAgent.Builder builder = new FlurryAgent.Builder();
		builder.withLogEnabled(true);
		builder.build(context, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void logEvent(String key, Map<String, String> keyValues) {
        FlurryAgent.logEvent(key, keyValues);
	}

	@Override
	public void reportError(String error) {

	}

	@Override
	public void reportError(Throwable ex) {

	}

}
