package ads.ui;

import android.content.Context;

import com.obvito.lib.app.ESEventAnalyses;
import com.flurry.android.b_2;

import java.util.Map;

/**
 * Routes analytics events to Flurry. Both reportError overloads ignore their input.
 */
public class FlurryEventAdapter implements ESEventAnalyses.EventAdapter {

	@Override
	public void init(Context context) {
		b_2.a builder = new b_2.a();
		builder.b(true);
		builder.a(context, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void logEvent(String key, Map<String, String> keyValues) {
        b_2.d(key, keyValues);
	}

	@Override
	public void reportError(String error) {

	}

	@Override
	public void reportError(Throwable ex) {

	}

}
