/*
 * Holds one process-wide instance that reads face entries from the faces XML resource and decodes
 * their images from assets. The context field must be set before any getter or loader runs,
 * because loadFaces reads resources through it and loadFaceBitmap reads assets through it. The
 * catalogue is parsed lazily on first use into an ordered list and a map keyed by mark. Scaled
 * bitmaps are stored in bitmapCache under a key made of the mark and the size.
 */
package com.beltatra.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import kxh.vstyle.cn.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.beltatra.utils.BitmapUtils;

public final class FaceManager {
	public static final int SYSTEM_FACE_SIZE_DP = 30;
	
	private static FaceManager instance = new FaceManager();
	public static FaceManager getInstance() {
		return instance;
	}
	
	public Context context;
	private void setContext(Context context) {
		this.context = context;
	}
	
	private FaceManager() {
		this.bitmapCache = new HashMap<String, Bitmap>();
	}

	public HashMap<String, Bitmap> bitmapCache;
	
	private ArrayList<FaceEntry> faces;

	public final ArrayList<FaceEntry> getFaces() {
		// Both faces and facesByMark are filled by the same loadFaces call, so either getter
		// triggers the parse for both.
		if (faces == null) {
			loadFaces();
		}
		return faces;
	}
	
	private HashMap<String, FaceEntry> facesByMark;

	public final FaceEntry getFaceByMark(String mark) {
		if (facesByMark == null) {
			loadFaces();
		}
		// Returns null for a mark that is not in the map. If two entries share a mark, the later
		// one wins in the map while both stay in the list.
		if (facesByMark.containsKey(mark))
			return facesByMark.get(mark);
		else
			return null;
	}

	private void loadFaces() {
		faces = new ArrayList<FaceEntry>();
		facesByMark = new HashMap<String, FaceEntry>();
		
		FaceEntry face;
		
		// Only start tags at depth 2, the children of the root element, become entries. In a
		// document shaped like faces/face, each face element becomes one entry. A missing
		// attribute leaves its field null. A parse error is printed, and the entries read before
		// it are kept.
		XmlResourceParser parser = context.getResources().getXml(R.xml.faces);
		try {
			int eventType = parser.next();	
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					switch (parser.getDepth()) {
					case 2:
						face = new FaceEntry();
						
						face.mark = parser.getAttributeValue(null, "mark");
						face.key = parser.getAttributeValue(null, "key");
						face.file = parser.getAttributeValue(null, "file");
						
						faces.add(face);
						facesByMark.put(face.mark, face);
						
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}
	
	/**
	 * Reads a static int field by name from the R$xml class through reflection. Any failure, such
	 * as a missing class or field, is printed and 0 is returned.
	 */
	private static int getXmlResourceId(String inString) {
	    int id = 0;
	    try {
	        Class<?> xmls = Class.forName("com.beltatra.R$xml");
	        Field idField = xmls.getDeclaredField(inString);
	        if (idField != null) {
	            id = idField.getInt(xmls);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return id;
	} 

	/**
	 * Opens the asset path held in face.file and decodes it. The result is null on an IOException
	 * or when BitmapFactory cannot decode the data.
	 */
	public final Bitmap loadFaceBitmap(FaceEntry face) {
		InputStream file;
		Bitmap bitmap = null;
			
		AssetManager mr = context.getAssets();

		try {
			file = mr.open(face.getFile());
			bitmap = BitmapFactory.decodeStream(file);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	private Bitmap getScaledFaceBitmap(FaceEntry face, int size) {
		// The cache key joins mark and size; mark "smile" at size 60 gives "smile_60", so each
		// size is cached separately. A failed load is not cached, so the next call tries again.
		String key = face.getMark() + "_" + size;
		Bitmap bitmap;
		
		if (bitmapCache.containsKey(key)) {
			bitmap = bitmapCache.get(key);
		}
		else {
			bitmap = null;
			Bitmap scaled;
			Bitmap source = loadFaceBitmap(face);
			
			if (source != null) {
				scaled = BitmapUtils.scaleBitmap(source, size, size);
				bitmapCache.put(key, scaled);
				bitmap = scaled;
			}
		}
		
		return bitmap;
	}
	
	public final class FaceEntry {
		public String mark;

		private String getMark() {
			return mark;
		}

		public String key;
		
		private String getKey() {
			return key;
		}

		public String file;
		
		private String getFile() {
			return file;
		}
	}
}
