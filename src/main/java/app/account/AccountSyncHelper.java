package app.account;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.search.SearchHistoryDb;

import java.util.Observable;

/**
 * Registers the account sign-in and sign-out listeners and the foreground observer. The private
 * constructor is called only from the static initializer, so this registration happens once per
 * class load.
 */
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
                // On sign-in, records in the databases opened with "" are moved into the ones
                // opened with no argument. Nothing is copied unless one of the "" databases holds
                // data.
                FavoriteDatabase newFav = new FavoriteDatabase("");

                FavoriteDatabase oldFav = new FavoriteDatabase();

                SearchHistoryDb newSearch = new SearchHistoryDb("");

                SearchHistoryDb oldSearch = new SearchHistoryDb();

                boolean hasKeywords = newFav.hasFavorites() || newSearch.hasAnyRecords();

                // HasData is logged on every sign-in. FirstSignin is logged only when there is
                // data to move.
                ESEventAnalyses.event("Signin_Convert_Data", "HasData", hasKeywords ? "Yes" : "No");
                if (hasKeywords) {
                    ESEventAnalyses.event("Signin_Convert_Data", "FirstSignin", signinData.isFirstSignin() ? "Yes" : "No");

                    // Each copy runs before its delete or clear. Reversing the order would drop
                    // the records.
                    newFav.copyFavoritesTo("Favorite", oldFav);
                    newFav.delete("Favorite");

                    newSearch.copyTable("Follow", oldSearch);
                    newSearch.copyTable("Search", oldSearch);
                    newSearch.copyTable("Recent", oldSearch);
                    newSearch.clearAllSearches();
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
        // The observer is keyed by this instance and fires each time the app returns to the
        // foreground.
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
