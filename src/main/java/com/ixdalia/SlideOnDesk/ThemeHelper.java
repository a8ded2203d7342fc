/*
 * Finds, installs and loads the skins used to theme the app. Zip archives in a themes folder on
 * external storage are extracted into subfolders and listed as SkinInfo entries, alongside a
 * built-in default and, when one is loaded, the current skin. Choosing a skin copies its folder
 * into the app's private files. loadLocalTheme then decodes each image named in SKIN_FILE_NAMES
 * from that copy into skinBitmaps, which getSkinDrawable serves by INDEX_ constant.
 * getSkinDrawable returns null for every index until loadLocalTheme has run over a non-empty
 * private skin folder.
 */
package com.ixdalia.SlideOnDesk;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ThemeHelper {
	private static final String EXTERNAL_PATH=Environment.getExternalStorageDirectory().getPath();
	static final String THEME_FOLDER="sod_themes";
	static final String[] ZIP_FILE_ENDINGS=new String[]{".zip"};
	/**
	 * Theme archives are searched for in this folder under the external storage root and extracted
	 * into it.
	 */
	static final String path=EXTERNAL_PATH+File.separator+THEME_FOLDER;
	/**
	 * Used as fileName and fullFileName for the built-in default and the currently applied skin,
	 * neither of which has an extracted folder.
	 */
	static final String TAG_DEFAULT="#default";
	static final String TAG_CURRENT="#current";
	/**
	 * Suffixes are tried in this order and the first existing file wins, so a .9.png is chosen
	 * over a .png or .jpg with the same base name; the suffix at index 0 also decides the
	 * nine-patch flag.
	 */
	static final String[] SKIN_FILE_ENDINGS=new String[]{".9.png", ".png", ".jpg"};
	/**
	 * Base names of the skin images; a name's position in this array is the index used by the
	 * INDEX_ constants, skinBitmaps and skinIsNinePatchSuffix, so reordering it requires changing
	 * those constants too.
	 */
	static final String[] SKIN_FILE_NAMES=new String[]{
		"preview",
		"wallpaper",
		"btn_default",
		"btn_pressed",
		"mainbtn_default",
		"mainbtn_pressed",
		"taskbtn_default",
		"taskbtn_pressed",
		"icon_default",
		"icon_pressed",
		"menuitem_default",
		"menuitem_pressed",
		"quicktoolitem_default",
		"quicktoolitem_pressed",
		"pagepreviewitem_default",
		"pagepreviewitem_pressed",
		"sidebar_bg_port",
		"sidebar_bg_land",
		"applist_bg",
		"topbar_bg",
		"window_bg",
		"menu_bg",
		"quicktool_bg",
		"component_bg",
		"search_bg",
		"floatbar_bg",
		"pagepreview_bg",
		"folder_bg",
		"borderline_4port",
		"borderline_4land",
		"slider_bg_port",
		"slider_bg_land",
		"foldericon"
	};
	
	final static int INDEX_PREVIEW=0;
	final static int INDEX_WALLPAPER=1;
	final static int INDEX_BUTTON_DEFAULT=2;
	final static int INDEX_BUTTON_PRESSED=3;
	final static int INDEX_MAINBTN_DEFAULT=4;
	final static int INDEX_MAINBTN_PRESSED=5;
	final static int INDEX_TASKBTN_DEFAULT=6;
	final static int INDEX_TASKBTN_PRESSED=7;
	final static int INDEX_ICON_DEFAULT=8;
	final static int INDEX_ICON_PRESSED=9;
	final static int INDEX_MENUITEM_DEFAULT=10;
	final static int INDEX_MENUITEM_PRESSED=11;
	final static int INDEX_QUICKTOOLITEM_DEFAULT=12;
	final static int INDEX_QUICKTOOLITEM_PRESSED=13;
	final static int INDEX_PAGEPREVIEWITEM_DEFAULT=14;
	final static int INDEX_PAGEPREVIEWITEM_PRESSED=15;
	final static int INDEX_SIDEBAR_PORT=16;
	final static int INDEX_SIDEBAR_LAND=17;
	final static int INDEX_APPLIST=18;
	final static int INDEX_TOPBAR=19;
	final static int INDEX_WINDOW=20;
	final static int INDEX_MENU=21;
	final static int INDEX_QUICKTOOL=22;
	final static int INDEX_COMPONENT=23;
	final static int INDEX_SEARCH=24;
	final static int INDEX_FLOATBAR=25;
	final static int INDEX_PAGEPREVIEW=26;
	final static int INDEX_FOLDER=27;
	final static int INDEX_BORDERLINE_4PORT=28;
	final static int INDEX_BORDERLINE_4LAND=29;
	final static int INDEX_SLIDER_PORT=30;
	final static int INDEX_SLIDER_LAND=31;
	final static int INDEX_FOLDERICON=32;
	
	private ArrayList<SkinInfo> skins = null;
	private SkinInfo defaultSkin = null;
	private SkinInfo currentSkin = null;
	private Context mContext = null;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor = null;
    private WallpaperManager wpManager = null;
    private boolean themeChanged = false;
    private boolean themeLoaded = false;
    private boolean hasInit = false;
    private Drawable noPreview = null;
    private Drawable noPreviewThumb = null;
    /**
     * Height in pixels of gallery thumbnails; the constructor replaces it with the
     * themegallery_height dimension.
     */
    private int previewThumbnailHeight = 61;
    private String LOCAL_PATH = null;
    private String LOCAL_SKIN_PATH = null;
	/**
	 * Decoded images in SKIN_FILE_NAMES order, with null for any image the skin lacks so that
	 * positions stay aligned.
	 */
	ArrayList<Bitmap> skinBitmaps = null;
	/**
	 * Records, per index, whether the loaded file ended in .9.png; getSkinDrawable needs this
	 * together with a valid chunk to build a nine-patch.
	 */
	boolean[] skinIsNinePatchSuffix = new boolean[SKIN_FILE_NAMES.length];
	
	ThemeHelper(Context pContext){
		mContext=pContext;
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = pref.edit();
		wpManager = (WallpaperManager)(mContext.getSystemService(Context.WALLPAPER_SERVICE));
		LOCAL_PATH = mContext.getFilesDir().getAbsolutePath();
		// Private copy of the applied skin, which loadLocalTheme reads from.
		LOCAL_SKIN_PATH = LOCAL_PATH + File.separator + "skin";
		
		noPreview = getDrawable(R.drawable.theme_no_preview);
		previewThumbnailHeight = (int)getDimension(R.dimen.themegallery_height);
		// Thumbnails keep the aspect ratio at a fixed height: a 200x100 image with a 61-pixel
		// height gives a ratio of 2.0 and a 122x61 thumbnail.
		float ratio = (float)noPreview.getIntrinsicWidth() / (float)noPreview.getIntrinsicHeight();
		noPreviewThumb = PicUtil.zoomDrawable(noPreview, (int)(previewThumbnailHeight * ratio), previewThumbnailHeight);
		
		skins = null;
	}
	
	/**
	 * These helpers return null or 0 instead of failing when no context was given.
	 */
	private String getString(int resId){
		if(mContext==null) return null;
		return mContext.getResources().getString(resId);
	}
	
	private Drawable getDrawable(int resId){
		if(mContext==null) return null;
		return mContext.getResources().getDrawable(resId);
	}
	
	private float getDimension(int resId){
		if(mContext==null) return 0;
		return mContext.getResources().getDimension(resId);
	}
	
	/**
	 * Rebuilds the list in place with the current skin first, when a theme is loaded, followed by
	 * the default; the same list object is returned each time and later receives the archive
	 * skins.
	 */
	public ArrayList<SkinInfo> initSkinsList(){
		if(defaultSkin==null){
			defaultSkin = new SkinInfo();
			defaultSkin.title = getString(R.string.theme_default_name);
			defaultSkin.fullFileName = TAG_DEFAULT;
			defaultSkin.fileName = TAG_DEFAULT;
			defaultSkin.preview = getDrawable(R.drawable.theme_preview);
			float ratio = (float)defaultSkin.preview.getIntrinsicWidth() / (float)defaultSkin.preview.getIntrinsicHeight();
			defaultSkin.previewThumb = PicUtil.zoomDrawable(defaultSkin.preview, (int)(previewThumbnailHeight * ratio), previewThumbnailHeight);
		}
		
		// The current-skin entry is built only once, from the loaded preview image; later theme
		// loads do not refresh it.
		if(currentSkin==null&&isThemeLoaded()){
			currentSkin = new SkinInfo();
			currentSkin.title = getString(R.string.theme_current_name);
			currentSkin.fullFileName = TAG_CURRENT;
			currentSkin.fileName = TAG_CURRENT;
			currentSkin.preview = getSkinDrawable(INDEX_PREVIEW);
			
			if(currentSkin.preview!=null){
				float ratio = (float)currentSkin.preview.getIntrinsicWidth() / (float)currentSkin.preview.getIntrinsicHeight();
				currentSkin.previewThumb = PicUtil.zoomDrawable(currentSkin.preview, (int)(previewThumbnailHeight * ratio), previewThumbnailHeight);
			}else{
				currentSkin.preview = noPreview;
				currentSkin.previewThumb = noPreviewThumb;
			}
		}
		
		if(skins==null) skins = new ArrayList<SkinInfo>();
		skins.clear();
		
		if(currentSkin!=null) skins.add(currentSkin);
		skins.add(defaultSkin);
		hasInit = true;
		
		return skins;
	}

	public ArrayList<SkinInfo> loadSkinFromSdcard() {
		// Makes sure the list already holds the current and default entries before archive skins
		// are appended to it.
		if(!hasInit) initSkinsList();
		String sdState = Environment.getExternalStorageState();
		
		if(sdState.equals(Environment.MEDIA_MOUNTED)){
			File _path;
			
			System.out.println("themes dir path="+path);
			_path=new File(path);
			// A plain file occupying the themes path is deleted so the directory can be created in
			// its place.
			if(!_path.exists()||(_path.exists()&&!_path.isDirectory())){
				if(_path.exists()) _path.delete();
				
				boolean mkdFlag=_path.mkdir();
				
				System.out.println("make themes dir: "+mkdFlag);
			}
			
			ArrayList<File> files = FileHelper.FilesArrayToFilesArrayList(
					FileHelper.getFiles(path), 
					ZIP_FILE_ENDINGS
			);
			
			System.out.println("files num (include dirs): "+files.size());
			
			for(File f : files){
				if(!f.isDirectory()){
					// Each archive is extracted into a subfolder named by FileDigest.getFileMD5 of
					// the archive; if that folder already exists, the archive is not extracted
					// again.
					String s = FileDigest.getFileMD5(f);
					
					File dir=new File(path+File.separator+s);
					
					System.out.println("file name: "+f.getName()+", dir="+dir.getAbsolutePath());
					if(!dir.exists()||(dir.exists()&&!dir.isDirectory())){
						if(dir.exists())
							dir.delete();
						
						System.out.println("performing unzip file: "+f.getName());
						ZipUtil.unZipFile(f.getAbsolutePath(), dir.getAbsolutePath());
					}
					
					SkinInfo info = new SkinInfo();
					info.fileName = f.getName();
					info.fullFileName = dir.getAbsolutePath();
					// The title drops the last four characters, the length of ".zip", so
					// "ocean.zip" becomes "ocean".
					info.title = info.fileName.subSequence(0, info.fileName.length() - ZIP_FILE_ENDINGS[0].length()).toString();
					//!!!!!!!!!!!!start load preview!!!!!!!!!!!!!!!!!!!
					String previewFilePath = dir + File.separator + SKIN_FILE_NAMES[0];
					String previewFile = null;
					
					for(String suffix : SKIN_FILE_ENDINGS){
						File pf = new File(previewFilePath + suffix);
						if(pf.exists() && pf.isFile()){
							previewFile = pf.getAbsolutePath();
							break;
						}
					}
					Drawable p = null;
					
					if(previewFile!=null){
						System.out.println("load preview from: "+previewFile);
						p = Drawable.createFromPath(previewFile);
					}
					
					// When no preview file exists or it cannot be decoded, the shared placeholder
					// and its thumbnail are used.
					if(p!=null){
						info.preview = p;
						float ratio = (float)info.preview.getIntrinsicWidth() / (float)info.preview.getIntrinsicHeight();
						info.previewThumb = PicUtil.zoomDrawable(info.preview, (int)(previewThumbnailHeight * ratio), previewThumbnailHeight);
					}else{
						info.preview = noPreview;
						info.previewThumb = noPreviewThumb;
					}
					//!!!!!!!!!!!!end load preview!!!!!!!!!!!!!!!!!!!!!!!
					
					skins.add(info);
				}
			}
		}else{
			System.out.println("external storage error!");
			// called on a loader thread: the toast is shown on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, R.string.error_externalstorage, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		// When storage is not mounted, only the entries from initSkinsList are returned.
		return skins;
	}
	
	public boolean isThemeChanged(){
		return themeChanged;
	}
	
	/**
	 * Replaces the private skin folder with a copy of the chosen skin's extracted folder; returns
	 * false if the source is missing, clearing fails, the folder cannot be made or copying throws.
	 */
	public boolean copySkinFilesToInternal(SkinInfo skin){
		boolean flag = false;
		File skinDir = new File(skin.fullFileName);
		
		if(!skinDir.exists()){
			System.out.println("theme dir not exists!");
			return false;
		}
		
		// Clearing must come first, because mkdirs returns false when the folder already exists
		// and that would be reported as a failure.
		if(!clearSkinFilesInInternal()){
			System.out.println("clear local skin files failed!");
			return false;
		}
		
		//copy files to private folder
		File dir = new File(LOCAL_SKIN_PATH);
		flag = dir.mkdirs();
		
		if(flag){
			try{
				System.out.println("copy dir: src="+skinDir.getAbsolutePath()+", dest="+dir.getAbsolutePath());
				FileHelper.copyDirectory(skinDir.getAbsolutePath(), dir.getAbsolutePath());
				// themeChanged is set only after a successful copy and is reset when copying
				// throws; a failed clear or mkdirs leaves it unchanged.
				themeChanged = true;
				flag = true;
			}catch(IOException e){
				themeChanged = false;
				flag = false;
			}
		}else{
			System.out.println("make local theme dir failed!");
		}
		
		return flag;
	}
	
	public boolean clearSkinFilesInInternal(){
		boolean flag = true;
		File dir = new File(LOCAL_SKIN_PATH);
		
		// An absent folder counts as already cleared.
		if(!dir.exists())
			return true;
		else{
			if(dir.isFile())
				flag = dir.delete();
			else if(dir.isDirectory())
				flag = FileHelper.deleteDirectory(LOCAL_SKIN_PATH);
		}
		
		return flag;
	}
	
	public boolean checkLocalSkinFiles(){
		File dir = new File(LOCAL_SKIN_PATH);
		// An empty folder counts as no skin, so loadLocalTheme decodes nothing and leaves
		// themeLoaded as it was.
		return dir.exists()&&dir.isDirectory()&&dir.list().length>0;
	}
	
	public boolean isThemeLoaded(){
		return themeLoaded;
	}
	
	public void loadLocalTheme(){
		if(skinBitmaps == null)
			skinBitmaps = new ArrayList<Bitmap>();
		
		// The list is emptied first; if no local skin exists it stays empty, and getSkinDrawable
		// then returns null for every index.
		skinBitmaps.clear();
		
		if(checkLocalSkinFiles()){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = true;
			// Images are treated as drawn for high density (240 dpi) and scaled to the screen: on
			// a 160-dpi screen, a 240-pixel-wide image decodes 160 pixels wide.
			opts.inDensity = DisplayMetrics.DENSITY_HIGH;
			opts.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;

			// i follows the position in SKIN_FILE_NAMES so that the nine-patch flag lands at the
			// same index as the bitmap.
			int i=0;
			for(String skinName : SKIN_FILE_NAMES){
				String prefix = LOCAL_SKIN_PATH + File.separator + skinName;
				
				String path = null;
				for(String suffix : SKIN_FILE_ENDINGS){
					File sf = new File(prefix + suffix);
					if(sf.exists() && sf.isFile()){
						path = sf.getAbsolutePath();
						System.out.println("loading file: " + path);
						break;
					}
				}
				
				if(path != null){
					Bitmap b = BitmapFactory.decodeFile(path, opts);
					this.skinIsNinePatchSuffix[i] = path.endsWith(SKIN_FILE_ENDINGS[0]);
					skinBitmaps.add(b);
				}else{
					// A null slot keeps later images at their INDEX_ positions.
					skinBitmaps.add(null);
					System.out.println(skinName + "=null");
				}
				
				i++;
			}
			
			themeLoaded = true;
		}
		
		//apply the theme wallpaper once if requested
		boolean changeWallpaper = pref.getBoolean("apply_theme_wallpaper", false);
		// The preference is reset and committed before the wallpaper is set, so each request
		// applies the wallpaper at most once, even if setting it fails.
		if(changeWallpaper){
			editor.putBoolean("apply_theme_wallpaper", false);
			editor.commit();
			if(checkLocalSkinFiles() && isThemeLoaded()){
				Drawable wpDrawable = getSkinDrawable(INDEX_WALLPAPER);
				if(wpDrawable!=null){
					Bitmap wpBitmap = ((BitmapDrawable)wpDrawable).getBitmap();
					applyThemeWallpaper(wpBitmap);
				}
			}
		}
		
		System.gc();
	}
	
	public Drawable getSkinDrawable(int index){
		Drawable drawable = null;
		
		// Negative indexes and an unloaded or empty list give null; indexes past the end, or for
		// images the skin lacks, also give null.
		if(index<0 || skinBitmaps == null || skinBitmaps.size()<=0) return drawable;
		if(index<skinBitmaps.size() && skinBitmaps.get(index)!=null){
			Bitmap b = skinBitmaps.get(index);
			byte[] chunk = b.getNinePatchChunk();
			boolean isNinePatchChunk = NinePatch.isNinePatchChunk(chunk);
			// A NinePatchDrawable is built only when the file had the .9.png suffix and the bitmap
			// carries a valid nine-patch chunk; otherwise the bitmap is wrapped as a plain
			// BitmapDrawable.
			drawable = this.skinIsNinePatchSuffix[index] && isNinePatchChunk ? 
				new NinePatchDrawable(b, chunk, new Rect(), null) : new BitmapDrawable(b);
		}
		
		return drawable;
	}
	
	/**
	 * A failure to set the wallpaper is only logged, and the caller is not told.
	 */
	public void applyThemeWallpaper(Bitmap b){
		try{
			wpManager.setBitmap(b);
		}catch(IOException e){
			System.out.println("[err]set wallpaper error!");
		}
	}
}
