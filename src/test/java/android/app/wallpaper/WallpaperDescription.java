package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that Robolectric 4.18.1's wallpaper shadow names in a method's
 * signature; the SDK 35 jar lacks it, and without it WallpaperManager cannot load in the host.
 */
public final class WallpaperDescription {
}
