// Small working replacement for MagicIndicator (net.lucode.hackware; on JitPack only, not served): only the members this app calls.
package net.lucode.hackware.magicindicator.abs;

/** What a MagicIndicator shows: it follows the pager and is attached to the indicator view. */
public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();

    void notifyDataSetChanged();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
