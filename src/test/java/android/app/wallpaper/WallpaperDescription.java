// Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager refers to this Android 16 (SDK 36)
// class, which android-all 15 (SDK 35) lacks, so any WallpaperManager call failed with
// NoClassDefFoundError. The shadow only touches it on SDK 36 paths; on SDK 35 it needs the name.
package android.app.wallpaper;

public final class WallpaperDescription {
}
