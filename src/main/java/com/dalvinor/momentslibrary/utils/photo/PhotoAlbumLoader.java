/*
 * Builds a list of photo albums from the device's external MediaStore. One shared instance is
 * obtained with getInstance and given a Context once through init. It keeps its results in public
 * fields: thumbnails maps image ids to thumbnail file paths, and albums holds a recent-photos
 * album followed by one album per bucket. loadAlbums and loadAlbumList run the same two queries,
 * first the thumbnail table through readThumbnails, then the images sorted newest-taken first, and
 * both set loaded; loadAlbumList also returns the list. Neither clears the collections first, so
 * each call appends to what earlier calls left; reset is what empties them.
 */
package com.dalvinor.momentslibrary.utils.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相册加载器
 */
public final class PhotoAlbumLoader {

	final String tag = getClass().getSimpleName();
	/**
	 * 单例
	 */
	private static PhotoAlbumLoader instance;

	Context context;

	ContentResolver resolver;

	/**
	 * 缓存一下缩略图
	 */
	public HashMap<String, String> thumbnails = new HashMap<String, String>();

	public List<HashMap<String, String>> imagePaths = new ArrayList<HashMap<String, String>>();

	/**
	 * Once a load finds any image, index 0 is the recent-photos album; later entries are buckets
	 * in the order their newest image appears.
	 */
	public List<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();
	/**
	 * Becomes true when a load finishes, even if either query returned no cursor.
	 */
	public boolean loaded = false;

	private PhotoAlbumLoader() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later one.
	 */
	public static PhotoAlbumLoader getInstance() {
		if (instance == null) {
			instance = new PhotoAlbumLoader();
		}
		return instance;
	}

	/**
	 * Only the first Context is kept; later calls change nothing even with a different Context.
	 * Queries need init first, because resolver stays null until then.
	 */
	public final void init(Context context) {
		if (this.context == null) {
			this.context = context;
			this.resolver = context.getContentResolver();
		}
	}

	/**
	 * 重置加载器状态
	 */
	private void reset() {
		// Clears the id-to-thumbnail map, both lists and the loaded flag together.
		thumbnails.clear();
		imagePaths.clear();
		albums.clear();
		loaded = false;
	}

	/**
	 * 加载K-V的图片缩略图
	 */
	private void loadThumbnails() {

		String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		// A null cursor leaves the map unchanged; the finally block closes the cursor even if
		// reading throws.
		Cursor cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					readThumbnails(cursor);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * 读取缩略图信息
	 * 
	 * @param cursor
	 */
	private void readThumbnails(Cursor cursor) {

		// Rewinds the cursor itself, so callers need not position it first.
		if (cursor.moveToFirst()) {
			int thumbnailsIDColumn = cursor.getColumnIndex(Thumbnails._ID);
			int thumbnailsImageIDColumn = cursor.getColumnIndex(Thumbnails.IMAGE_ID);
			int thumbnailsDataColumn = cursor.getColumnIndex(Thumbnails.DATA);

			int thumbnailsImageID;
			String thumbnailsData;

			do {
				// The thumbnail row id is read but not stored.
				cursor.getInt(thumbnailsIDColumn);
				thumbnailsImageID = cursor.getInt(thumbnailsImageIDColumn);
				thumbnailsData = cursor.getString(thumbnailsDataColumn);
				// Keyed by String.valueOf of the int id so it matches the image _ID strings later
				// read with getString; a later row for the same image overwrites an earlier one.
				thumbnails.put(String.valueOf(thumbnailsImageID), thumbnailsData);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * 加载图片数据
	 */
	final void loadAlbums() {
		long startTime = System.currentTimeMillis();

		// 加载缩略图
		String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		// Fills thumbnails first so each PhotoItem built below can look up its thumbnail path.
		Cursor cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					readThumbnails(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		// 加载图片
		String[] thumbColumns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		// Newest photos come first, which is what makes the first 100 rows the recent album.
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC ";
		cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns, null, null, sortOrder);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent
					// from the result.
					int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
					int count = cursor.getCount();

					// 记录最近照片，最多100张
					PhotoAlbum recentAlbum = new PhotoAlbum();
					// Added before the loop so it sits at index 0, and only when at least one
					// image row exists. Its bucketId is the empty string because the lookup below
					// calls equals on every album's bucketId, this one included.
					albums.add(recentAlbum);
					recentAlbum.bucketId = "";
					recentAlbum.images = new ArrayList<PhotoItem>();
					recentAlbum.bucketName = context.getString(R.string.text_recent_photos);

					do {
						String imageId = cursor.getString(idColumn);
						String path = cursor.getString(dataColumn);
						String bucketName = cursor.getString(bucketNameColumn);
						String bucketId = cursor.getString(bucketIdColumn);

						PhotoAlbum album = null;

						// Linear search over albums built so far, so the work grows with rows
						// times buckets; an image joins the first album whose bucketId equals its
						// own.
						for (int i = 0; i < albums.size(); i++) {
							PhotoAlbum temp = albums.get(i);
							if (temp.bucketId.equals(bucketId)) {
								album = albums.get(i);
								break;
							}
						}

						// The first image seen from a bucket creates its album, named from that
						// row's BUCKET_DISPLAY_NAME.
						if (album == null) {
							album = new PhotoAlbum();
							albums.add(album);
							album.bucketId = bucketId;
							album.images = new ArrayList<PhotoItem>();
							album.bucketName = bucketName;
						}

						// count tracks the number of PhotoItems added to this album.
						album.count++;

						PhotoItem image = new PhotoItem();
						image.imageId = imageId;
						image.imagePath = path;
						// Null when the thumbnail table had no row for this image; ImageLoader
						// then decodes the full image instead.
						image.thumbnailPath = thumbnails.get(imageId);
						album.images.add(image);

						// 记录最近照片，最多100张
						if (recentAlbum.count < 100) {
							recentAlbum.count++;
							PhotoItem recentImage = new PhotoItem();
							recentImage.imageId = imageId;
							recentImage.imagePath = path;
							recentImage.thumbnailPath = thumbnails.get(imageId);
							recentAlbum.images.add(recentImage);
						}

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		// Set after both cursors are closed, whatever the queries returned.
		loaded = true;

		long endTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("use time: ");
		sb.append(endTime - startTime);
		sb.append(" ms");
		Logger2.shutdown();
	}

	/**
	 * 查询所有照片目录
	 * 
	 * @return 相册列表
	 */
	public List<PhotoAlbum> loadAlbumList() {
		// Runs the same thumbnail and image passes as loadAlbums, appending to the same shared
		// fields.
		long startTime = System.currentTimeMillis();

		// 加载缩略图
		String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					readThumbnails(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		// 加载图片
		String[] thumbColumns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC ";
		cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns, null, null, sortOrder);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
					int count = cursor.getCount();

					// 记录最近照片，最多100张
					PhotoAlbum recentAlbum = new PhotoAlbum();
					albums.add(recentAlbum);
					recentAlbum.bucketId = "";
					recentAlbum.images = new ArrayList<PhotoItem>();
					// Needs the Context from init, like the resolver calls above.
					recentAlbum.bucketName = context.getString(R.string.text_recent_photos);

					do {
						String imageId = cursor.getString(idColumn);
						String path = cursor.getString(dataColumn);
						String bucketName = cursor.getString(bucketNameColumn);
						String bucketId = cursor.getString(bucketIdColumn);

						PhotoAlbum album = null;

						for (int i = 0; i < albums.size(); i++) {
							PhotoAlbum temp = albums.get(i);
							if (temp.bucketId.equals(bucketId)) {
								album = albums.get(i);
								break;
							}
						}

						if (album == null) {
							album = new PhotoAlbum();
							albums.add(album);
							album.bucketId = bucketId;
							album.images = new ArrayList<PhotoItem>();
							album.bucketName = bucketName;
						}

						album.count++;

						PhotoItem image = new PhotoItem();
						image.imageId = imageId;
						image.imagePath = path;
						image.thumbnailPath = thumbnails.get(imageId);
						album.images.add(image);

						// 记录最近照片，最多100张
						if (recentAlbum.count < 100) {
							recentAlbum.count++;
							PhotoItem recentImage = new PhotoItem();
							recentImage.imageId = imageId;
							recentImage.imagePath = path;
							recentImage.thumbnailPath = thumbnails.get(imageId);
							recentAlbum.images.add(recentImage);
						}

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		// Set even when either query returned null, so it means a load ran, not that images were
		// found.
		loaded = true;

		long endTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("use time: ");
		sb.append(endTime - startTime);
		sb.append(" ms");
		Logger2.shutdown();

		// Returns the loader's own list object, so a caller holding it sees anything a later load
		// appends.
		return albums;
	}
}
