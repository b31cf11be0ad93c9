/*
 * Keeps an in-memory list of collage entries built from installed asset items, and installs,
 * exports and uninstalls user-made collage packages. getInstance syncs the internal package folder
 * and calls loadCollage, which rebuilds the list from overlay items plus three collage-package
 * categories. Every read or change of the list is guarded by m_collageEntryLock, except the
 * unmodifiable view from getAssetCollages(). Install and uninstall each write or delete package
 * files, then unregister the folder, sync it again and reload the list, so lookups that follow see
 * the new state. Export copies the referenced bitmaps into a staging package, rewrites their paths
 * in the JSON save data and zips the result.
 */
package com.lanlaza.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageReader;
import com.lanlaza.app.common.nexasset.assetpackage.IconHelper;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.util.CloseUtil;
import com.lanlaza.collage.impl.SaveDataFormat;
import com.lanlaza.collage.utils.MakeAssetPackage;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager.AssetInstallType;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager.Category;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager.Item;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager.ItemEnt;
import com.lanlaza.nexeditorsdk.nexAssetPackageManager.ItemMethodType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AssetCollageManager {
	/**
	 * Static, so every instance and the static JSON loader share the context from the most recent
	 * construction.
	 */
	private static final String TAG = "AssetCollageMan";
	private static Context mAppContext;

	/**
	 * A collage entry has one of two shapes. Overlay collage items carry JSON save data, which
	 * gives their frame count and style. Collage-package items get the kStyle_nexAsset style, and
	 * their save data is generated from the package asset id.
	 */
	public static class AssetCollage extends ItemEnt {
		private String data;
		/**
		 * Cleared only when an overlay collage has no readable save data; list builders drop such
		 * entries.
		 */
		private boolean isOk = true;
		private int frameCount;
		private int style;
		private boolean userSavedData;

		AssetCollage(Item item) {
			super(item);
			// getData() runs here before style is assigned, so it normally reads and caches the
			// JSON from the installed item.
			if (item.category() == Category.overlay && item.type() == ItemMethodType.ItemCollage) {
				data = getData();
				if (data != null) {
					Gson mGson = new Gson();
					SaveDataFormat saved = mGson.fromJson(data, SaveDataFormat.class);
					frameCount = saved.collageLayoutOf.frameOfList.size();
					// A stored style of 0 is taken as the frame style.
					if (saved.collageLayoutOf.style == 0) {
						style = CollageLayout.kStyle_Frame;
					} else {
						style = saved.collageLayoutOf.style;
					}
					// Ids with the "user." prefix come from installPackageFromInternal, which
					// marks the entry deletable and routes its uninstall to the internal folder.
					if (id.startsWith("user.")) {
						userSavedData = true;
					}
				} else {
					isOk = false;
				}
			} else if (item.category() == Category.collage ||
					   item.category() == Category.staticcollage ||
					   item.category() == Category.dynamiccollage ) {
				// frameCount is left at 0 on this path; promote sets it to 9.
				style = CollageLayout.kStyle_nexAsset;
				userSavedData = false;
			}
		}

		/**
		 * Builds the entry through the constructor, then sets frame count and style again from the
		 * save data. For collage-package categories it also sets frameCount to 9.
		 */
		public static AssetCollage promote(Item item) {
			AssetCollage collage = new AssetCollage(item);
			if (item.category() == Category.overlay && item.type() == ItemMethodType.ItemCollage) {
				String data = collage.getData();
				if (data != null) {
					Gson mGson = new Gson();
					SaveDataFormat saved = mGson.fromJson(data, SaveDataFormat.class);
					collage.frameCount = saved.collageLayoutOf.frameOfList.size();
					if (saved.collageLayoutOf.style == 0) {
						collage.style = CollageLayout.kStyle_Frame;
					} else {
						collage.style = saved.collageLayoutOf.style;
					}
				} else {
					collage.isOk = false;
				}
			} else if (item.category() == Category.collage ||
					item.category() == Category.staticcollage ||
					item.category() == Category.dynamiccollage ) {
				collage.style = CollageLayout.kStyle_nexAsset;
				collage.frameCount = 9;
				collage.userSavedData = false;
			}
			return collage;
		}

		public String getData() {
			// For package collages the save string is generated on every call, never cached. It
			// holds only the package asset id and a fixed style value.
			if (style == CollageLayout.kStyle_nexAsset) { // collage asset package
				return "{\n" +
						"\"nexSaveDataFormatVersion\":\"0\",\"collageLayoutOf\":{\n" +
						"\"assetId\":\""+ this.packageInfo().assetId() +"\",\"style\":\"5\"}}";
			}
			if (data != null) {
				return data;
			}
			// The first call loads the JSON text from the installed item and caches it. A null
			// result, caused by a missing or expired item or a read failure, is not cached, so a
			// later call tries again.
			data = AssetPackageJsonToString(id);
			return data;
		}

		public int getStyle() {
			return style;
		}

		public boolean isUserSavedData() {
			return userSavedData;
		}

		public int getFrameCount() {
			return frameCount;
		}

		@Override
		public boolean isDelete() {
			// User-saved collages report themselves deletable whatever the base item says.
			if (userSavedData) {
				return true;
			}
			return super.isDelete();
		}

		@Override
		public String id() {
			// Package collages are identified by their package asset id rather than the item id.
			// Lookups by id therefore match this value, and resolveCollage keeps one entry per
			// asset id for these categories.
			if (style == CollageLayout.kStyle_nexAsset) {
				return this.packageInfo().assetId();
			}
			return super.id();
		}

		@Override
		public ItemMethodType type() {
			return super.type();
		}
	}

	private static AssetCollageManager sSingleton;
	private List<AssetCollage> collageEntries = new ArrayList<AssetCollageManager.AssetCollage>();
	/**
	 * Created lazily as an unmodifiable view of collageEntries, so it reflects later clears and
	 * additions to that list.
	 */
	private List<AssetCollage> externalView_collageEntries = null;

	public static AssetCollageManager getInstance(Context context) {
		// A caller from a different application package throws away the cached instance, and a new
		// one is built for that context.
		if(sSingleton != null ) {
			if( mAppContext.getPackageName().equals( context.getPackageName() ) == false ) {
				sSingleton = null;
			}
		}

		if(sSingleton == null ) {
			sSingleton = new AssetCollageManager(context);
			File InternalPackagePath = new File(sSingleton.getInternalPackagePath());
			AssetPackageManager.getInstance().unregisterPackagesLoadedFromFolder(InternalPackagePath);
			// If the sync throws, the instance is still returned but its list stays empty until a
			// later load.
			try {
				AssetPackageManager.getInstance().syncPackagesFromFolder(InternalPackagePath);
				sSingleton.loadCollage(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sSingleton;
	}

	private Object m_collageEntryLock = new Object();

	private AssetCollageManager(Context context) {
		mAppContext = context;
	}
	
	/**
	 * Clears and refills the list in a fixed order: visible, unexpired overlay collage items
	 * first, then dynamiccollage, staticcollage and collage items. For the last three, only the
	 * first item of each package asset id is kept. Entries whose isOk flag is false are skipped.
	 */
	private void resolveCollage(boolean checkExpire) {
		synchronized (m_collageEntryLock) {
			collageEntries.clear();

			nexAssetPackageManager assetPackageManager = nexAssetPackageManager.getAssetPackageManager(mAppContext);
			List<Item> itemList = assetPackageManager.getInstalledAssetItems(Category.overlay);

			for (Item item : itemList) {
				Log.d(TAG, "resolveCollage() id=" + item.id() );
				if (item.hidden()) {
					continue;
				}
				// The expiry check applies only to overlay items; package-category items are added
				// without it.
				if (checkExpire && assetPackageManager.checkExpireAsset(item.packageInfo())) {
					continue;
				}

				if (item.type() == ItemMethodType.ItemCollage) {
					AssetCollage collage = new AssetCollage(item);
					if (collage.isOk) {
						collageEntries.add(collage);
					}
				}
			}

			// Holds the asset ids already seen within one category. It is cleared between
			// categories, so the same asset id may appear once per category.
			List<String> idEntries = new ArrayList<String>();
			List<Item> dynamicItems = nexAssetPackageManager.getAssetPackageManager(mAppContext).getInstalledAssetItems(Category.dynamiccollage);

			for (Item item : dynamicItems) {

				boolean bFind = false;
				// Linear scan of the ids already seen. Example: two dynamiccollage items from
				// package "A" give only one entry, built from the first item.
				for (String id : idEntries) {
					if (id.compareTo(item.packageInfo().assetId()) == 0) {
						bFind = true;
						break;
					}
				}
				if (!bFind) {
					idEntries.add(item.packageInfo().assetId());
					AssetCollage collage = new AssetCollage(item);
					if (collage.isOk) {
						collageEntries.add(collage);
					}
				}
			}



			idEntries.clear();

			List<Item> staticCollage = nexAssetPackageManager.getAssetPackageManager(mAppContext).getInstalledAssetItems(Category.staticcollage);

			for (Item item : staticCollage) {

				boolean bFind = false;
				for (String id : idEntries) {
					if (id.compareTo(item.packageInfo().assetId()) == 0) {
						bFind = true;
						break;
					}
				}
				if (!bFind) {
					idEntries.add(item.packageInfo().assetId());
					AssetCollage collage = new AssetCollage(item);
					if (collage.isOk) {
						collageEntries.add(collage);
					}
				}
			}


			idEntries.clear();

			List<Item> collageItems = nexAssetPackageManager.getAssetPackageManager(mAppContext).getInstalledAssetItems(Category.collage);

			for (Item item : collageItems) {

				boolean bFind = false;
				for (String id : idEntries) {
					if (id.compareTo(item.packageInfo().assetId()) == 0) {
						bFind = true;
						break;
					}
				}
				if (!bFind) {
					idEntries.add(item.packageInfo().assetId());
					AssetCollage collage = new AssetCollage(item);
					if (collage.isOk) {
						collageEntries.add(collage);
					}
				}
			}


		}
	}
	
	public void loadCollage(boolean checkExpire) {
		resolveCollage(checkExpire);
	}

	/**
	 * Returns the ids of entries whose style equals the argument, in list order. If none match,
	 * the array is empty.
	 */
	public String[] getAssetCollages(int style) {
		synchronized (m_collageEntryLock) {
			List<String> assetRoot = new ArrayList<String>();
			for(AssetCollage collage: collageEntries) {
				if(collage.getStyle() == style) {
					assetRoot.add(collage.id());
				}
			}
			int size = assetRoot.size();
			String assetCollages[] = new String[size];
			for(int i = 0; i < size; i++) {
				assetCollages[i] = assetRoot.get(i);
			}
			return assetCollages;
		}
	}

    /**
     * Returns the first entry whose id() equals the argument. For package collages that is the
     * package asset id, not the item id. Returns null when nothing matches.
     */
    public AssetCollage getAssetCollage(String id) {
        synchronized (m_collageEntryLock) {
            for (AssetCollage collage : collageEntries) {
                if (collage.id().compareTo(id) == 0) {
                    return collage;
                }
            }
            return null;
        }
    }

	/**
	 * Reads are not synchronized; the view shares its backing list with resolveCollage and the
	 * update methods.
	 */
	public List<AssetCollage> getAssetCollages() {
		if(externalView_collageEntries == null) {
			externalView_collageEntries = Collections.unmodifiableList(collageEntries);
		}
		return externalView_collageEntries;
	}

	/**
	 * Same filter as getAssetCollages(int), but returns the entries rather than their ids.
	 */
	public AssetCollage[] getAssetCollages1(int style) {
		synchronized (m_collageEntryLock) {
			List<AssetCollage> assetRoot = new ArrayList<AssetCollage>();
			for(AssetCollage collage: collageEntries) {
				if(collage.getStyle() == style) {
					assetRoot.add(collage);
				}
			}
			int size = assetRoot.size();
			AssetCollage assetCollages[] = new AssetCollage[size];
			for(int i = 0; i < size; i++) {
				assetCollages[i] = assetRoot.get(i);
			}
			return assetCollages;
		}
	}

	public void applyCollageView(CollageView cv, String id) {
        AssetCollage ac = getAssetCollage(id);
		if (ac != null) {
			// Unknown or expired ids leave the view unchanged.
			if (nexAssetPackageManager.checkExpireAsset(ac.packageInfo())) {
				Log.d(TAG, "applyCollageView expire Id=" + id );
				return;
			}
            cv.loadFromSaveString(ac.getData());
		}
	}
	
	public String getInternalPackagePath() {
		return mAppContext.getFilesDir().getAbsolutePath() + File.separator + "overlayCollage";
	}

	/**
	 * Takes overlays of type 2 or 4 out of overlayTextOf and turns each into a ResourceOf entry
	 * with type 4. The bitmap comes from the overlay's external file or from the installed item's
	 * icon, and is copied into the package as "R<index>". The index only advances when a bitmap
	 * was obtained, so names stay contiguous; for example, three overlays where the second fails
	 * give R0 and R1. Overlays without a bitmap are still removed. Always returns 0.
	 */
	private int moveResource(String baseDirectory, String InDirectory, SaveDataFormat saved) {
		if(saved.overlayTextOf != null) {
			// overlayResources is replaced, not appended to, so earlier resources in the save data
			// are dropped.
			saved.overlayResources = new ArrayList<SaveDataFormat.ResourceOf>();

			List<SaveDataFormat.OverlaysOf> remove_overlayTextOf = new ArrayList<SaveDataFormat.OverlaysOf>();
			int index = 0;
			for(SaveDataFormat.OverlaysOf overlay : saved.overlayTextOf) {
				Log.d(TAG, "moveResource() saved.overlayTextOf find=" + overlay.type);
				if(overlay.type == 2 || overlay.type == 4) {
					SaveDataFormat.ResourceOf resourceOf = new SaveDataFormat.ResourceOf();
					Log.d(TAG, "moveResource() saved.overlayTextOf start");
					resourceOf.rotateDegree = overlay.rotateDegree;
					resourceOf.scale = overlay.scaleX;
					resourceOf.x = overlay.translateX;
					resourceOf.y= overlay.translateY;
					Bitmap bitmap = null;
					if(overlay.externalPath != null) {
						bitmap = BitmapFactory.decodeFile(overlay.externalPath);
					} else {
						ItemInfo itemInfo = AssetPackageManager.getInstance(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).getInstalledItemById(overlay.id);
						try {
							bitmap = IconHelper.getAssetItemBitmap(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), itemInfo);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(bitmap != null) {
						Log.d(TAG, "moveResource() saved.overlayTextOf set!!! index=" + index);
						String makeId = "R" + index;
						MakeAssetPackage.copyResource(baseDirectory, InDirectory, bitmap, makeId );
						resourceOf.path = InDirectory + "@" + makeId;
						resourceOf.type = 4;
						saved.overlayResources.add(resourceOf);
						index++;
					}
					remove_overlayTextOf.add(overlay);
				}
			}
			// Removal happens after the loop because removing while iterating over the same list
			// would fail.
			for(SaveDataFormat.OverlaysOf removedOverlay : remove_overlayTextOf) {
				saved.overlayTextOf.remove(removedOverlay);
			}
		}

		return 0;
	}

	/**
	 * Parses the save JSON, copies the background bitmap (read from a file path or a content URI)
	 * into the package as "BG", and switches its source to an asset-item path. Overlay resources
	 * are then moved, and the updated JSON is returned. A null input gives null.
	 */
	private String copyResource(String baseDirectory, String InDirectory, String saveData) {
		if (saveData == null) {
			return null;
		}
		Gson mGson = new Gson();
		SaveDataFormat saved = mGson.fromJson(saveData, SaveDataFormat.class);
		Bitmap collageBitmap = null;
		if(saved.collageLayoutOf.bgSource != null) {
			Log.d(TAG, "copyResource() collageLayoutOf.bgSource start");
			if(saved.collageLayoutOf.bgSource.sourceType == Source.SourceType_FILE) {
				collageBitmap = BitmapFactory.decodeFile(saved.collageLayoutOf.bgSource.path);
			} else if(saved.collageLayoutOf.bgSource.sourceType == Source.SourceType_URI) {
				try {
					ParcelFileDescriptor parcelFileDescriptor = KineMasterSingleTon.getApplicationInstance().getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(saved.collageLayoutOf.bgSource.path), "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					collageBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(collageBitmap != null) {
				Log.d(TAG, "copyResource() collageLayoutOf.bgSource set!!!");
				String makeId = "BG";
				MakeAssetPackage.copyResource(baseDirectory, InDirectory, collageBitmap, makeId );
				// The new path form is "<package dir>@<resource id>", the same form moveResource
				// uses.
				saved.collageLayoutOf.bgSource.path = InDirectory + "@" + makeId;
				saved.collageLayoutOf.bgSource.sourceType = Source.SourceType_ASSET_ITEM;
			}
		}
		moveResource(baseDirectory, InDirectory, saved);
		return mGson.toJson(saved);
	}
	
	/**
	 * The package id is "user.<name>.<random UUID>", so every install gets a distinct id.
	 * Returns null if the sync fails, or if the new id is not in the reloaded list.
	 */
	public AssetCollage installPackageFromInternal(Bitmap bitmap, String name, String data ) {
		File InternalPackagePath = new File(getInternalPackagePath());
		
		String dirname = UUID.randomUUID().toString();
		String packageID = "user." + name + "." + dirname;
		MakeAssetPackage.makeSingleCollagePackage(InternalPackagePath.getAbsolutePath(), name, packageID, bitmap, data);

		// Unregistering before the sync makes the folder's package list be rebuilt from what is on
		// disk, including the package just written.
		AssetPackageManager.getInstance().unregisterPackagesLoadedFromFolder(InternalPackagePath);
		boolean synced = false;
		try {
			AssetPackageManager.getInstance().syncPackagesFromFolder(InternalPackagePath);
			loadCollage(true);
			synced = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

	    if(synced) {
			Log.d(TAG, "installPackageFromInternal id=" + packageID );
	    	return getAssetCollage(packageID);
	    }
	    return null;
	}

	/**
	 * Only "user." ids of non-package collages with package info and SHARE install type are
	 * exported. Each other case logs and returns false.
	 */
	public boolean exportPackage(String Id, File OutFile) {
		AssetCollage collage = getAssetCollage( Id );
		if(!Id.startsWith("user.") ) {
			Log.d(TAG, "exportPackage is not user id=" + Id );
			return false;
		}
		if(collage == null || collage.getStyle() ==  CollageLayout.kStyle_nexAsset) {
			Log.d(TAG, "exportPackage is asset id=" + Id );
			return false;
		}
		if( collage.packageInfo() == null ) {
			Log.d(TAG, "exportPackage packageInfo null id=" + Id );
			return false;
		}
		if( collage.packageInfo().installedType() == AssetInstallType.SHARE) {
			String strCollageSaveData = collage.getData();

			// The files are staged under files/package/<Id> with copied resources and rewritten
			// paths. The package is then zipped to OutFile, and the whole staging base directory
			// is removed whatever the zip result.
			String baseDirectory = mAppContext.getFilesDir().getAbsolutePath() + File.separator + "package";
			String saveData = copyResource(baseDirectory, Id, strCollageSaveData );

			File zipFolder = new File(baseDirectory + File.separator + Id );

			zipFolder.mkdirs();
			MakeAssetPackage.makeSingleCollagePackage(baseDirectory,collage.name(null), Id, collage.icon(), saveData);
			boolean result = MakeAssetPackage.makeSingleZipPackage(zipFolder, OutFile );
			MakeAssetPackage.removeInternalPackage(baseDirectory);
			return result;
		} else {
			Log.d(TAG, "exportPackage is not internal id=" + Id );
		}
		return false;
	}
	
	/**
	 * Deletes the package directory named by instanceID under the internal folder, then resyncs
	 * and reloads the list the same way install does.
	 */
	public void uninstallPackageFromInternal(String instanceID ) {
		File InternalPackagePath = new File(getInternalPackagePath());
		MakeAssetPackage.removeInternalPackage( InternalPackagePath.getAbsolutePath() + File.separator + instanceID );
		
		AssetPackageManager.getInstance().unregisterPackagesLoadedFromFolder(InternalPackagePath);
		try {
			AssetPackageManager.getInstance().syncPackagesFromFolder(InternalPackagePath);
			loadCollage(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Unknown ids are ignored. User-saved collages are removed from disk and the list is reloaded.
	 * Any other collage is uninstalled through the SDK manager and only that entry is dropped from
	 * the list.
	 */
	public void uninstallPackageById(String id) {
		AssetCollage collage = getAssetCollage(id);
		if(collage == null) return;
		if(collage.userSavedData) {
			uninstallPackageFromInternal(id);
			return;
		}
		nexAssetPackageManager.getAssetPackageManager(KineMasterSingleTon.getApplicationInstance().getApplicationContext()).uninstallPackageById(id);
		synchronized (m_collageEntryLock) {
			collageEntries.remove(collage);
		}
	}

	/**
	 * Incremental update for a single item. When add is false, the first entry with a matching id
	 * is removed. When add is true, a visible item becomes a new entry without a duplicate or
	 * expiry check. oldIndex is only logged, and the result is always false.
	 */
	boolean updateCollage(boolean add, int oldIndex, Item item ) {
        synchronized (m_collageEntryLock) {
            Log.d(TAG, "updateMedia(" + add + "," + oldIndex + "," + item.packageInfo().assetIdx() + ")");
            if (!add) {
                Iterator<AssetCollage> iterator = collageEntries.iterator();
                while (iterator.hasNext()) {
                    AssetCollage collage = iterator.next();
                    if (collage.id().compareTo(item.id()) == 0) {
                        // Removing directly from the list is safe here only because the loop
                        // breaks right after, so the iterator is not used again.
                        collageEntries.remove(collage);
                        break;
                    }
                }
                return false;
            }

            if (!item.hidden()) {
                AssetCollage collage = new AssetCollage(item);
                if (collage.isOk) {
                    collageEntries.add(collage);
                }
            }
            return false;
        }
    }

	/**
	 * Resolves the installed item, opens its package and reads the item file as text. Each line
	 * gets a trailing "\n", so "a", "b" becomes "a\nb\n". Returns null for a missing or expired
	 * item, a reader failure, a missing stream or a read error. The reader is closed in every case
	 * once it has been opened.
	 */
	private static String AssetPackageJsonToString(String id) {
		ItemInfo activeItem = AssetPackageManager.getInstance().getInstalledItemById(id);
		if( activeItem == null ) {
			Log.e(TAG, "AssetPackageJsonToString info fail=" + id );
			return null;
		}

		if (AssetPackageManager.getInstance().checkExpireAsset(activeItem.getAssetPackage())) {
			Log.e(TAG, "AssetPackageJsonToString expire id=" + id );
			return null;
		}

		AssetPackageReader reader = null;
		try {
			reader = AssetPackageReader.readerForPackageURI(KineMasterSingleTon.getApplicationInstance().getApplicationContext(), activeItem.getPackageURI(), activeItem.getAssetPackage().getAssetId());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			InputStream is = reader.openFile(activeItem.getFilePath());
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader brd = new BufferedReader(isr);
				String read;
				StringBuilder sb = new StringBuilder();
				while ((read = brd.readLine()) != null) {
					sb.append(read);
					sb.append("\n");
				}
				is.close();
				return sb.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CloseUtil.closeSilently( reader );
		}
		return null;
	}
}
