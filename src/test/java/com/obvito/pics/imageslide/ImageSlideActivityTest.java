/*
 * Each test opens the "i" keyword's image list, taps its first picture and builds the slide viewer
 * from the recorded intent. It then drives the slide's pages and buttons. The frame, its cell
 * adapter and its view pager expose the pages. find and click only see views that are shown; click
 * waits for the view first and idles the main looper after. The tests cover page binding across
 * load-more, favourites with the sign-in detour, saving under the permission check, and the source
 * web page. They also cover setting a wallpaper through the cropper and sharing to two clients
 * whose answers show as toasts.
 */
package com.obvito.pics.imageslide;

import static com.obvito.pics.TestPicsApp.findShown;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.ui.imagecropper.ESCropImageActivity;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.TestFresco;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.main.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The slide viewer opened by tapping the first picture of a keyword's image list. */
@RunWith(RobolectricTestRunner.class)
public class ImageSlideActivityTest {
    /**
     * These three fields are set in openSlide before each test.
     */
    WebImageListActivity list;
    ImageSlideActivity slide;
    Application app;

    /**
     * Looks in the slide's window for a shown view with the id; returns null while it is hidden or
     * absent.
     */
    View find(int id) {
        return findShown(slide.getWindow().getDecorView(), id);
    }

    void click(int id) {
        // Waits so that a view appearing after a load or a dialog is not missed, then idles so the
        // click's posted work is done before the test asserts.
        waitFor(() -> find(id) != null);
        find(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the list for a keyword (ads set up as StartActivity.initAds does) and taps its first picture. */
    @Before
    public void openSlide() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ESAdManager.Options options = new ESAdManager.Options();
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
        // Each Robolectric test has its own Application and directories, while the base library keeps
        // the first test's: point it at this test's, and drop the per-process path caches.
        ReflectionHelpers.setStaticField(ESApplicationHelper.class, "application", app);
        ReflectionHelpers.setStaticField(com.obvito.lib.utils.ESFileUtils.class, "cachedFolder", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // Image loading is initialised against this test's application before any screen loads
        // pictures.
        TestFresco.init(app);
        Intent intent = new Intent(app, WebImageListActivity.class)
                .putExtra("title", "i").putExtra("key", "i").putExtra("entrySource", "Search");
        list = Robolectric.buildActivity(WebImageListActivity.class, intent).setup().get();
        waitFor(() -> findShown(list.getWindow().getDecorView(), R.id.imageView1) != null);
        findShown(list.getWindow().getDecorView(), R.id.imageView1).performClick();
        // The slide is built from the list's own intent so it receives the list's data.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageSlideActivity.class.getName(), next.getComponent().getClassName());
        slide = Robolectric.buildActivity(ImageSlideActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    ImageSlideFrame frame() {
        // The tests read the frame's adapter and pager directly through this cast.
        return (ImageSlideFrame) slide.getMainFrame();
    }

    PictureItem current() {
        // Returns the adapter's item for the page the pager is on.
        return (PictureItem) frame().cellAdapter.getData(frame().getCurrentIndex());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes into pooled bitmaps, which only native graphics fills
    public void slideLoadsBriefAndMorePicturesAndZoomsLoadedPicture() {
        ImageSlideFrame f = frame();
        PictureItem first = current();
        assertEquals(first.title, ((TextView) find(com.obvito.lib.R.id.tv_title)).getText().toString());
        // Waits for the picture's brief to arrive in the shared brief cache.
        waitFor(() -> PictureBriefCache.getInstance().hasBrief(first.getUrlPath()));

        // The last page is the load-more slot while the list's source has more; landing on it
        // brings the next page into the pager.
        int last = f.cellAdapter.getCount() - 1;
        // last is taken before the load, so once the load is done the same index holds a picture
        // instead of the slot.
        assertTrue(f.cellAdapter.getData(last) instanceof ImageSlideFrame.LoadMoreItem);
        f.viewPager.setCurrentItem(last);
        waitFor(() -> !(f.cellAdapter.getData(last) instanceof ImageSlideFrame.LoadMoreItem));

        // Once the picture has loaded, a tap on it opens the zoom preview.
        f.viewPager.setCurrentItem(0);
        waitFor(first::isUrlProcessed);
        click(com.obvito.lib.R.id.imageView);
        // A shown photo_view means the zoom preview is up.
        assertNotNull(find(R.id.photo_view));
    }

    /** Each page shows its own picture and title, also past load-more and on the way back, where the pager builds pages again. */
    @Test
    public void everyPageShowsItsOwnPictureForwardPastLoadMoreAndBack() {
        ImageSlideFrame f = frame();
        int last = f.cellAdapter.getCount() - 1;
        // Forward from 1 to last + 2 goes two pages past the original load-more slot, so pages
        // added by the load are checked; then it walks back from last to last - 6. For example,
        // with 13 items last is 12: forward 1 to 14, back 12 to 6.
        for (int i = 1; i <= last + 2; i++) assertPageShowsItsPicture(f, i);
        for (int i = last; i >= last - 6; i--) assertPageShowsItsPicture(f, i);
    }

    /** A page given another picture shows that picture, not the one its row was first bound to. */
    @Test
    public void aPageGivenAnotherPictureShowsIt() {
        ImageSlideFrame f = frame();
        // Takes the cell of the current page and binds it to another picture directly.
        ImageSlideCell cell = (ImageSlideCell) f.viewPager.getCurrentCell();
        PictureItem other = (PictureItem) f.cellAdapter.getData(1);
        // Steps from index 1 past ad pages, which have no title to compare, to the first real
        // picture.
        for (int i = 2; other instanceof com.obvito.pics.data.NativeAdPicture; i++) other = (PictureItem) f.cellAdapter.getData(i);
        // The titles must differ, or the check below would pass without a rebind.
        assertFalse(other.title.equals(current().title));
        cell.loadContent(other);
        ShadowLooper.idleMainLooper();
        // The title is read from the cell's own root view.
        assertEquals(other.title, ((TextView) findShown(cell.getRootView(), com.obvito.lib.R.id.tv_title)).getText().toString());
    }

    /** With no network the next page fails: landing on load-more asks for it once, not again after each failure. */
    @Test
    public void aFailingNextPageIsAskedForOnce() {
        // A one-element array lets the anonymous class count calls.
        int[] loads = {0};
        SlideDataHolder.dataSource = new com.obvito.lib.data.ESDataSource<PictureItem>() {
            @Override
            public void loadData() {
                // Returns early while a load is in flight; otherwise each call counts once, begins
                // loading and fails at once.
                if (isLoadingData()) return;
                loads[0]++;
                notifyBeginLoading();
                notifyFail(new java.io.IOException("offline"));
            }
        };
        // Keeps two items so that the adapter ends in a load-more slot right after them, as
        // asserted below.
        SlideDataHolder.dataList = new java.util.ArrayList<>(SlideDataHolder.dataList.subList(0, 2));
        ImageSlideActivity offline = Robolectric.buildActivity(ImageSlideActivity.class,
                new Intent(app, ImageSlideActivity.class).putExtra("source", "Search")).setup().get();
        ImageSlideFrame f = (ImageSlideFrame) offline.getMainFrame();
        int last = f.cellAdapter.getCount() - 1;
        assertTrue(f.cellAdapter.getData(last) instanceof ImageSlideFrame.LoadMoreItem);
        f.viewPager.setCurrentItem(last);
        // Runs up to twenty main-thread tasks one at a time, giving any retry a chance to call
        // loadData again; only one call is allowed.
        for (int i = 0; i < 20; i++) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(1, loads[0]);
    }

    void assertPageShowsItsPicture(ImageSlideFrame f, int position) {
        f.viewPager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        // Landing on a load-more slot starts its load, so the test waits until the position holds
        // an item.
        waitFor(() -> !(f.cellAdapter.getData(position) instanceof ImageSlideFrame.LoadMoreItem));
        PictureItem item = (PictureItem) f.cellAdapter.getData(position);
        // Ad pages have no title to compare.
        if (item instanceof com.obvito.pics.data.NativeAdPicture) return;
        // The pager may build the page after the current item changes, so the title is awaited.
        waitFor(() -> findShown(f.viewPager.getCurrentCell().getRootView(), com.obvito.lib.R.id.tv_title) != null);
        TextView title = (TextView) findShown(f.viewPager.getCurrentCell().getRootView(), com.obvito.lib.R.id.tv_title);
        assertEquals(item.title, title.getText().toString());
    }

    @Test
    public void favoriteChoosesFolderAndFavoriteAgainRemoves() {
        PictureItem item = current();
        // The first tap stores the item in the local "Favorite" folder and changes the button's
        // label.
        click(R.id.tv_favorite);
        assertTrue(new FavoriteDatabase().isFavoriteItem("Favorite", item));
        assertEquals(slide.getString(R.string.slide_cell_favorited), ((TextView) find(R.id.tv_favorite)).getText().toString());
        // Not signed in: the sign-in prompt comes first; "again later" leads to the folder choice.
        click(R.id.tv_again);
        waitFor(() -> find(R.id.rv_folders) != null);
        // Backing out of the folder choice leaves the item in the default folder, as the toast
        // confirms.
        slide.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(slide.getString(R.string.favorite_addto_default), ShadowToast.getTextOfLatestToast());

        // A second tap on the favourited button removes the item.
        click(R.id.tv_favorite);
        assertFalse(new FavoriteDatabase().isFavoriteItem("Favorite", item));
        assertEquals(slide.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesToPicturesOrOpensPermissionGuide() {
        // With write permission denied, confirming the save leads to the permission guide.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.download);
        click(R.id.button_ok);
        assertEquals(PermissionGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage mounted, the save reaches the public pictures folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.download);
        click(R.id.button_ok);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // Expects exactly one file there, from the single successful save, and that file must have
        // content.
        waitFor(() -> dir.list() != null && dir.list().length == 1);
        assertTrue(new File(dir, dir.list()[0]).length() > 0);
    }

    @Test
    public void sourceLinkOpensWebPageThatCopiesItsUrl() {
        PictureItem item = current();
        click(R.id.tv_source);
        Intent web = shadowOf(slide).getNextStartedActivity();
        // The web page is opened with the picture's source url.
        assertEquals(item.fromUrl, web.getStringExtra("url"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        ShadowLooper.idleMainLooper();
        View menuButton = null;
        // The toolbar's menu button opens the copy menu.
        for (View v : page.getWindow().getDecorView().getTouchables()) {
            if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) menuButton = v;
        }
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_copy_web_url));
        ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the clip holds the copied url.
        assertEquals(item.fromUrl, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wallpaperTellsUserUntilPictureIsCachedThenCropsAndSetsIt() {
        click(R.id.wallpaper);
        // Before the picture is cached, the button answers with a toast.
        assertEquals(slide.getString(R.string.opensocial_share_unstart), ShadowToast.getTextOfLatestToast());

        // Legacy graphics never shows the slide's picture, so it is cached as save and share cache it.
        new com.obvito.pics.data.ImageDownloader(slide, true).download(current(), null);
        // Waits until the image view cache has a file for the picture's url.
        waitFor(() -> ESImageView.getCachePath(current().getUrl()) != null);
        click(R.id.wallpaper);
        // No system wallpaper screen here, so the app's own cropper opens.
        Intent intent = shadowOf(slide).getNextStartedActivity();
        ESCropImageActivity crop = Robolectric.buildActivity(ESCropImageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        crop.findViewById(com.obvito.lib.R.id.bslib_cropimage_confirm).performClick();
        // Robolectric does not deliver activity results on its own, so the crop result is handed
        // back to the slide with the same request intent.
        shadowOf(slide).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The wallpaper manager now holds a system wallpaper bitmap.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(slide.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToQQSendsPictureAndToastsItsAnswer() {
        // Marks the client's package as installed so its share target is offered.
        TestPicsApp.install("com.tencent.mobileqq");
        click(R.id.share);
        click(R.id.button_ok);
        // itemLayout4 leads to the QQ share, as the SDK's record read below shows.
        click(R.id.itemLayout4);
        com.tencent.tauth.Tencent sdk = com.obvito.lib.opensocial.ESOpenSocialMgr.getTencentApi();
        waitFor(() -> sdk.sharedToQQ != null);
        // The picture is shared from share.jpg in the app's external cache directory.
        assertEquals(new File(app.getExternalCacheDir(), "share.jpg").getPath(), sdk.sharedToQQ.getString("imageLocalUrl"));
        // The stand-in SDK answers that the QQ client is missing; the app shows the failure.
        ShadowLooper.idleMainLooper();
        assertEquals(slide.getString(R.string.opensocial_share_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToWeChatSendsPictureAndToastsItsAnswer() throws Exception {
        TestPicsApp.install("com.tencent.mm");
        // The SDK client is made once per process; bind it to this test's app as at first load.
        com.obvito.lib.opensocial.ESOpenSocialMgr.initWeixin();

        click(R.id.share);
        click(R.id.button_ok);
        // itemLayout1 leads to the WeChat share, whose request leaves as an intent to that
        // client's package.
        click(R.id.itemLayout1);
        waitFor(() -> {
            Intent sent = shadowOf(app).peekNextStartedActivity();
            return sent != null && "com.tencent.mm".equals(sent.getComponent().getPackageName());
        });
        // This call removes the intent that the peek above found.
        Intent request = shadowOf(app).getNextStartedActivity();
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
        // The intent's extras are read back into a request object so its scene field can be
        // checked.
        req.fromBundle(request.getExtras());
        assertEquals(0, req.scene);

        // WeChat answers through the app's wxapi.WXEntryActivity.
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp();
        resp.errCode = 0;
        // The answer reuses the request's transaction, with errCode 0.
        resp.transaction = req.transaction;
        TestPicsApp.replyAsWeChat(request, resp);
        // Idles so the answer reaches the slide and its toast is shown.
        ShadowLooper.idleMainLooper();
        assertEquals(slide.getString(R.string.opensocial_share_succ), ShadowToast.getTextOfLatestToast());
    }
}
