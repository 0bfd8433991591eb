/*
 * Registers an account listener and a foreground observer exactly once, because loading the class
 * runs a static initializer that builds the single instance. During signinSubThreadTask, any
 * favorites or search history found in the stores built with an empty-string argument are copied
 * into the default-constructed stores and then cleared from the source. Analytics events record
 * whether there was data and whether this was the first sign-in. Sign-in, sign-out and
 * app-enter-foreground each call trackState.
 */
package app.account;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.search.SearchHistoryDb;

import java.util.Observable;

public class AccountSyncHelper {

    static {
        new AccountSyncHelper();
    }

    private AccountSyncHelper() {
        ESAccountManager.sharedInstance.addSignListener(new ESAccountManager.IAccountListener() {

            @Override
            public void signinWillFinish(ESAccountManager.SigninParameter signinData) {
            }

            @Override
            public void signinDidFinish(ESAccountManager.SigninParameter signinData) {
                trackState("signin");
            }

            @Override
            public void signinSubThreadTask(ESAccountManager.SigninParameter signinData) {
                FavoriteDatabase guestFavorites = new FavoriteDatabase("");

                FavoriteDatabase accountFavorites = new FavoriteDatabase();

                SearchHistoryDb guestSearches = new SearchHistoryDb("");

                SearchHistoryDb accountSearches = new SearchHistoryDb();

                // Either favorites or any search record is enough to trigger the move; with
                // neither, only the HasData No event is logged.
                boolean hasGuestData = guestFavorites.hasFavorites() || guestSearches.hasAnyRecords();

                ESEventAnalyses.event("Signin_Convert_Data", "HasData", hasGuestData ? "Yes" : "No");
                if (hasGuestData) {
                    ESEventAnalyses.event("Signin_Convert_Data", "FirstSignin", signinData.isFirstSignin() ? "Yes" : "No");

                    // The copy runs before the delete, so if copying throws, the source rows are
                    // left in place.
                    guestFavorites.copyFavoritesTo(FavoriteDatabase.TABLE_FAVORITE, accountFavorites);
                    guestFavorites.delete(FavoriteDatabase.TABLE_FAVORITE);

                    // All three history tables are copied before clearAllSearches empties the
                    // source store.
                    guestSearches.copyTable("Follow", accountSearches);
                    guestSearches.copyTable("Search", accountSearches);
                    guestSearches.copyTable("Recent", accountSearches);
                    guestSearches.clearAllSearches();
                }
            }

            @Override
            public void signoutWillFinish() {
            }

            @Override
            public void signoutSubThreadTask() {
            }

            @Override
            public void signoutDidFinish() {
                trackState("signout");
            }

            @Override
            public void verifyWillStart() {
            }

            @Override
            public void verifyDidFinish(ESAccountManager.VerifyParameter verifyData) {
            }

            @Override
            public void verifyDidFail() {
            }
        });
        // onForeground runs each time the APP_ENTER_FOREGROUND notification is posted.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", this::onForeground);
    }

    private void onForeground(Observable o, Object data) {
        trackState("foreground");
    }

    private void trackState(String key) {
    }

    // Calling this loads the class; its static initializer registers the listeners.
    public static void warmUp() {
    }
}
