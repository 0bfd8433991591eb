/*
 * Static UI helpers for an app that shows users, pictures and native ads. They bind native ad
 * content into inflated layouts, format counts and text for the device locale, build request
 * parameter maps for gender and category, and show or dismiss dialogs. The two native ad binders
 * work differently: bindNativeAd gives a layout to ESNativeAdView and fills it later through
 * callbacks, while bindNativeAdItem fills the layout at once from an already loaded ESNativeAdItem
 * and replaces the parent's children. The only shared state is the keyword suffix list, which is
 * loaded on first use.
 */
package ads.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.ad.ESAdListener;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdView;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.panel.dialog.ESReminderPanel;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.User;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

public class AdViewHelper
{
    /**
     * Returns an Observer that passes the notified User to every adapter item's assign. It
     * refreshes the adapter only once, and only when at least one assign returned true, so updates
     * that change nothing cause no redraw. The data argument must be a User or the cast fails.
     */
    public static Observer createUserObserver(final ESRecyclerView.Adapter<User> adapter)
    {
        return (observable, data) -> {
            boolean change = false;
            for(User u : adapter.getItems())
            {
                if(u.assign((User) data))
                    change = true;
            }
            if(change)
            {
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Dismisses only a dialog that is showing and whose activity is not finishing. On API 17 and
     * later, where isDestroyed exists, the activity must also not be destroyed. Any exception
     * thrown along the way is caught and ignored, so the caller gets no error back.
     */
    public static void dismissDialogSafely(Activity activity, Dialog dialog)
    {
        try
        {
            if (dialog != null && dialog.isShowing() && !activity.isFinishing())
            {
                if (Build.VERSION.SDK_INT >= 17)
                {
                    if (!activity.isDestroyed())
                        dialog.dismiss();
                }
                else
                    dialog.dismiss();
            }
        }
        catch(Exception ee)
        {
        }
    }

    /**
     * Writes the launcher icon drawable to a cached file on first use and returns that path. Later
     * calls find the file and skip the write, so the existing file is kept as is.
     */
    public static String getLauncherIconPath()
    {
        String path = ESFileUtils.getCachePath(ESApplicationHelper.getContext().getFilesDir() + "/ic_launcher");
        if(!new File(path).exists())
        {
            ESFileUtils.saveResDrawableToFile(R.drawable.ic_launcher, path);
        }
        return path;
    }

    /**
     * Builds a new single-entry map with the current user's gender under "Gender", read from a
     * fresh ESCurrentUser on each call.
     */
    public static Map<String, String> getGenderParams()
    {
        Map<String, String> params = new HashMap<String, String>();

        //性别信息
        ESCurrentUser currentUser = new ESCurrentUser();
        params.put("Gender", currentUser.getGender().toString());
        return params;
    }

    /**
     * Counts below 10000 stay plain digits, so 9999 gives "9999". Above that, Chinese-language
     * devices get tens of thousands with one decimal plus the localized wan string, so 12345 gives
     * "1.2" followed by that string. Other locales get whole thousands, so 12345 gives 12345/1000
     * = 12, shown as "12K".
     */
    public static String formatCount(int count)
    {
        if(count < 10000)
            return String.valueOf(count);

        if (TextUtils.equals(Locale.getDefault().getLanguage(), "zh"))
            return String.format("%.1f", count / 10000.0) + ESApplicationHelper.getContext().getString(R.string.chinese_wan);
        else
            return (count / 1000) + "K";
    }

    public static float measureTextWidth(TextView textView, String text)
    {
        return textView.getPaint().measureText(text);
    }

    /**
     * Inflates the layout and passes it to nativeAdView.loadAd. The ad content arrives later
     * through the BindListener callbacks, which fill the title, body, image and logo views found
     * here. Title, body and logo are null-checked and skipped when the layout lacks them.
     */
    public static void bindNativeAd(ESNativeAdView nativeAdView, final String level, final String sceneKey, int layout, ESAdListener adListener)
    {
        View adView = LayoutInflater.from(nativeAdView.getContext()).inflate(layout, null);

        final TextView title = (TextView)adView.findViewById(R.id.ad_title);
        final TextView body = (TextView)adView.findViewById(R.id.ad_body);
        final ESImageView image = (ESImageView)adView.findViewById(R.id.ad_image);
        final ImageView logo = (ImageView)adView.findViewById(R.id.ad_logo);
        nativeAdView.loadAd(level, sceneKey, adView, adListener, new ESNativeAdView.BindListener()
        {
            @Override
            public void onBindTitle(String text)
            {
                if(title != null)
                    title.setText(text);
            }

            // Icon paths are ignored; no view receives them.
            @Override
            public void onBindIcon(String iconPath)
            {

            }

            @Override
            public void onBindBody(String modelText)
            {
                if(body != null)
                    body.setText(modelText);
            }

            @Override
            public void onBindImage(String imagePath, int width, int height)
            {
                image.setImageLocal(imagePath);
            }

            @Override
            public void onBindLogo(Bitmap logoBitmap)
            {
                if(logo != null)
                {
                    if(logoBitmap != null)
                    {
                        logo.setVisibility(View.VISIBLE);
                        logo.setImageBitmap(logoBitmap);
                        int w = logoBitmap.getWidth();
                        int h = logoBitmap.getHeight();
                        ViewGroup.LayoutParams params = logo.getLayoutParams();
                        // Keeps the layout's logo height, or 16dp if none is set, and scales the
                        // width to the bitmap's aspect ratio. For example, a 60x20 bitmap at 48px
                        // height gets a width of 48*60/20 = 144px.
                        if(params.height <= 0)
                            params.height = ESUtils.dip2px(16.0f);
                        params.width = params.height * w / h;
                        logo.setLayoutParams(params);
                    }
                    else
                        logo.setVisibility(View.GONE);
                }
            }

            // The root view and image are always clickable; title, body and logo are added only
            // when the layout has them.
            @Override
            public List<View> onGetClickableViews()
            {
                List<View> clickableViews = new ArrayList<View>();
                clickableViews.add(adView);
                clickableViews.add(image);
                if(title != null)
                    clickableViews.add(title);
                if(body != null)
                    clickableViews.add(body);
                if(logo != null)
                    clickableViews.add(logo);
                return clickableViews;
            }

            // Null when the layout has no ad_close view.
            @Override
            public View onGetCloseButton()
            {
                return adView.findViewById(R.id.ad_close);
            }
        });
    }

    /**
     * Adds nothing for a null or empty id. Otherwise it records the category and sets
     * IsPersonalized to "No" for "pictures" and "categories" and to "Yes" for every other id.
     */
    public static void addCategoryParams(Map<String, String> params, String currentCategoryId)
    {
        if(!TextUtils.isEmpty(currentCategoryId))
        {
            params.put("category", currentCategoryId);
            if(TextUtils.equals(currentCategoryId, "pictures") || TextUtils.equals(currentCategoryId, "categories"))
                params.put("IsPersonalized", "No");
            else
                params.put("IsPersonalized", "Yes");
        }
    }

    /**
     * Read once from config key search.keyword_suffix and kept in this static field; a missing
     * list becomes an empty one.
     */
    private static List<String> keywordSuffixes;

    /**
     * Removes the first suffix, in list order, that the keyword ends with, then stops, so at most
     * one suffix is stripped. A keyword equal to the matching suffix is returned unchanged, since
     * nothing would be left.
     */
    public static String stripKeywordSuffix(String keyword)
    {
        if(keywordSuffixes == null)
        {
            keywordSuffixes = ESUtils.ifNull(ESConfig.getList("search.keyword_suffix"), new ArrayList<>());
        }

        for(String suffix : keywordSuffixes)
        {
            if(keyword.endsWith(suffix))
            {
                int len = keyword.length();
                int suffixLen = suffix.length();
                if(len > suffixLen)
                    keyword = keyword.substring(0, len - suffixLen);
                break;
            }
        }

        return keyword;
    }

    /**
     * Fills the optional title and body, sizes the image, collects the clickable views and logo,
     * then lets the item bind itself. The view that bindAdView returns replaces all children of
     * parentView. The method returns the inflated layout, which can differ from the view added to
     * the parent.
     */
    public static View bindNativeAdItem(ViewGroup parentView, ESNativeAdItem adItem, int templateId, int width, int height, String position)
    {
        View adView = LayoutInflater.from(parentView.getContext()).inflate(templateId, null);
        TextView adTitle = (TextView)adView.findViewById(R.id.ad_title);
        if(adTitle != null)
            adTitle.setText(adItem.getTitle());
        TextView adBody = (TextView)adView.findViewById(R.id.ad_body);
        if(adBody != null)
            adBody.setText(adItem.getBody());
        ESImageView adImage = (ESImageView)adView.findViewById(R.id.ad_image);
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)adImage.getLayoutParams();
            // A width of zero or less, such as MATCH_PARENT (-1), means the screen width minus the
            // image margins. For example, a 1080px screen with 16px margins on each side gives
            // 1048px.
            if(width <= 0)
            {
                width = parentView.getResources().getDisplayMetrics().widthPixels - (params.leftMargin + params.rightMargin);
            }
            params.width = width;
            // A height of zero or less, such as WRAP_CONTENT, follows the image's aspect ratio.
            // For example, a width of 1048px with a 600x300 image gives 1048*300/600 = 524px.
            if(height > 0)
                params.height = height;
            else
                params.height = width * adItem.getImageHeight() / adItem.getImageWidth();
            adImage.setLayoutParams(params);
        }
        adImage.setImageLocal(adItem.getImagePath());

        ESNativeAdItem.BindParam bindParam = new ESNativeAdItem.BindParam();
        if(adTitle != null)
            bindParam.clickableViews.add(adTitle);
        if(adBody != null)
            bindParam.clickableViews.add(adBody);
        bindParam.clickableViews.add(adImage);
        bindParam.clickableViews.add(adView);
        // Null when the template has no ad_close view.
        bindParam.closeButton = adView.findViewById(R.id.ad_close);

        ImageView adLogo = (ImageView)adView.findViewById(R.id.ad_logo);
        if(adLogo != null)
        {
            Bitmap logoBitmap = adItem.getAdLogo();
            if(logoBitmap != null)
            {
                adLogo.setVisibility(View.VISIBLE);
                adLogo.setImageBitmap(logoBitmap);
                int w = logoBitmap.getWidth();
                int h = logoBitmap.getHeight();
                ViewGroup.LayoutParams params = adLogo.getLayoutParams();
                // Uses the same logo sizing as bindNativeAd, but here the logo becomes clickable
                // only when a bitmap exists.
                if(params.height <= 0)
                    params.height = ESUtils.dip2px(16.0f);
                params.width = params.height * w / h;
                adLogo.setLayoutParams(params);

                bindParam.clickableViews.add(adLogo);
            }
            else
                adLogo.setVisibility(View.GONE);
        }

        View clickInfoView = adItem.bindAdView(adView, position, bindParam);

        // The parent is shown and cleared before the add, so a new bind replaces the previous ad
        // instead of stacking on it.
        parentView.setVisibility(View.VISIBLE);
        parentView.removeAllViews();
        parentView.addView(clickInfoView);

        return adView;
    }

    /**
     * Passes WRAP_CONTENT as the height, which is not positive, so the height comes from the
     * image's aspect ratio.
     */
    public static View bindNativeAdItemWithWidth(ViewGroup parentView, ESNativeAdItem adItem, int templateId, int width, String position)
    {
        return bindNativeAdItem(parentView, adItem, templateId, width, ViewGroup.LayoutParams.WRAP_CONTENT, position);
    }

    /**
     * MATCH_PARENT makes the image span the screen width minus its margins, and the height comes
     * from the aspect ratio.
     */
    public static View bindNativeAdItemFullWidth(ViewGroup parentView, ESNativeAdItem adItem, int templateId, String position)
    {
        return bindNativeAdItem(parentView, adItem, templateId, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);
    }

    public static void setVisibilityAll(int visible, View... views)
    {
        for(View view : views)
        {
            if(view != null)
                view.setVisibility(visible);
        }
    }

    /**
     * Returns false and shows nothing when there is no parent panel. Otherwise it returns the
     * result of ESReminderPanel.show, with the message read from config
     * app.PictureCopyRightReminder.
     */
    public static boolean showCopyrightReminder(ESPanel parent, Runnable completeRunnable, ESReminderPanel.Listener listener)
    {
        if(parent == null)
            return false;

        return ESReminderPanel.show(parent, "PictureCopyrightReminder", parent.getContext().getString(R.string.warm_reminder),
                ESConfig.getString("app.PictureCopyRightReminder"), true, completeRunnable, listener);
    }

    /**
     * Neither the back key nor an outside touch can cancel this dialog, so the caller must dismiss
     * it, for example with dismissDialogSafely.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String message)
    {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Converts text to Traditional Chinese only for zh locales in Taiwan or Hong Kong; text for
     * any other locale is returned unchanged.
     */
    public static String toTraditionalIfTaiwanOrHongKong(String text)
    {
        if(TextUtils.equals(Locale.getDefault().getLanguage(), "zh"))
        {
            if(TextUtils.equals(Locale.getDefault().getCountry(), "TW") || TextUtils.equals(Locale.getDefault().getCountry(), "HK"))
            {
                text = ZhConverterUtil.toTraditional(text);
            }
        }
        return text;
    }
}
