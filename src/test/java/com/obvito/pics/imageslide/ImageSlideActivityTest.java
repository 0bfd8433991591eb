package com.obvito.pics.imageslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.main.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** J22-J26, J28: the slide viewer opened by tapping the first picture of a keyword's image list. */
@RunWith(RobolectricTestRunner.class)
public class ImageSlideActivityTest {
    WebImageListActivity list;
    ImageSlideActivity slide;
    Application app;

    static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(cond.getAsBoolean());
    }

    static View find(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    View find(int id) {
        return find(slide.getWindow().getDecorView(), id);
    }

    void click(int id) {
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
        // Robolectric has no native Fresco memory; the pipeline keeps its bytes in Java buffers instead.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        Intent intent = new Intent(app, WebImageListActivity.class)
                .putExtra("title", "i").putExtra("key", "i").putExtra("entrySource", "Search");
        list = Robolectric.buildActivity(WebImageListActivity.class, intent).setup().get();
        waitFor(() -> find(list.getWindow().getDecorView(), R.id.imageView1) != null);
        find(list.getWindow().getDecorView(), R.id.imageView1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageSlideActivity.class.getName(), next.getComponent().getClassName());
        slide = Robolectric.buildActivity(ImageSlideActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    ImageSlideFrame frame() {
        return (ImageSlideFrame) slide.getMainFrame();
    }

    PictureItem current() {
        return (PictureItem) frame().cellAdapter.getData(frame().getCurrentIndex());
    }

    @Test
    public void slideLoadsBriefAndMorePicturesAndZoomsOnlyLoadedPicture() {
        ImageSlideFrame f = frame();
        PictureItem first = current();
        assertEquals(first.title, ((TextView) find(com.obvito.lib.R.id.tv_title)).getText().toString());
        waitFor(() -> PictureBriefCache.getInstance().hasBrief(first.getUrlPath()));

        // The last page is the load-more slot while the list's source has more; landing on it
        // brings the next page into the pager.
        int last = f.cellAdapter.getCount() - 1;
        assertTrue(f.cellAdapter.getData(last) instanceof ImageSlideFrame.LoadMoreItem);
        f.viewPager.setCurrentItem(last);
        waitFor(() -> !(f.cellAdapter.getData(last) instanceof ImageSlideFrame.LoadMoreItem));

        // A tap on the picture opens the zoom preview only once the picture has loaded.
        f.viewPager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        boolean loaded = first.isThumbProcessed();
        click(com.obvito.lib.R.id.imageView);
        assertEquals(loaded, find(R.id.photo_view) != null);
    }

    @Test
    public void favoriteChoosesFolderAndFavoriteAgainRemoves() {
        PictureItem item = current();
        click(R.id.tv_favorite);
        assertTrue(new FavoriteDatabase().isFavoriteItem("Favorite", item));
        assertEquals(slide.getString(R.string.slide_cell_favorited), ((TextView) find(R.id.tv_favorite)).getText().toString());
        // Not signed in: the sign-in prompt comes first; "again later" leads to the folder choice.
        click(R.id.tv_again);
        waitFor(() -> find(R.id.rv_folders) != null);
        slide.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(slide.getString(R.string.favorite_addto_default), ShadowToast.getTextOfLatestToast());

        click(R.id.tv_favorite);
        assertFalse(new FavoriteDatabase().isFavoriteItem("Favorite", item));
        assertEquals(slide.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesToPicturesOrOpensPermissionGuide() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.download);
        click(R.id.button_ok);
        assertEquals(PermissionGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.download);
        click(R.id.button_ok);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        waitFor(() -> dir.list() != null && dir.list().length == 1);
        assertTrue(new File(dir, dir.list()[0]).length() > 0);
    }

    @Test
    public void sourceLinkOpensWebPageThatCopiesItsUrl() {
        PictureItem item = current();
        click(R.id.tv_source);
        Intent web = shadowOf(slide).getNextStartedActivity();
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
        assertEquals(item.fromUrl, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wallpaperBeforePictureIsCachedTellsUser() throws Exception {
        click(R.id.wallpaper);
        assertEquals(slide.getString(R.string.opensocial_share_unstart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToWeChatSendsPictureAndToastsItsAnswer() throws Exception {
        java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature((String) f.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // The SDK client is made once per process; bind it to this test's app as at first load.
        com.obvito.lib.opensocial.ESOpenSocialMgr.initWeixin();

        click(R.id.share);
        click(R.id.button_ok);
        click(R.id.itemLayout1);
        waitFor(() -> {
            Intent sent = shadowOf(app).peekNextStartedActivity();
            return sent != null && "com.tencent.mm".equals(sent.getComponent().getPackageName());
        });
        Intent request = shadowOf(app).getNextStartedActivity();
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
        req.fromBundle(request.getExtras());
        assertEquals(0, req.scene);

        // WeChat answers through the app's wxapi.WXEntryActivity.
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp();
        resp.errCode = 0;
        resp.transaction = req.transaction;
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = com.bstoneinfo.pics.wxapi.WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + request.getStringExtra("_mmessage_appPackage");
        args.bundle = bundle;
        com.tencent.mm.opensdk.channel.MMessageActV2.send(app, args);
        Robolectric.buildActivity(com.bstoneinfo.pics.wxapi.WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(slide.getString(R.string.opensocial_share_succ), ShadowToast.getTextOfLatestToast());
    }
}
