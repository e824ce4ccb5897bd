/*
 * Builds a paged face picker: the faces held by FaceManager are cut into pages of 20, and each
 * page is shown as a 7-column GridView inside a ViewPager. PagePoints dots are kept in step with
 * the pager in both directions. Every grid reports taps to this fragment, which turns cell 20 into
 * a delete event and a filled cell into a face selection. It forwards those events, and
 * send-button taps, to a FaceSelectListener. setInputHeight may be called before or after the view
 * exists, because padding is applied only once both the height and the pages are present.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.beltatra.model.FaceManager;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class ChooseFaceFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Seven columns over the 21 cells each grid reports give exactly three rows.
	 */
	private final static int FACE_GRID_COL = 7;
	private final static int FACE_GRID_ROW = 3;
	public static final int FACE_GRID_PADDING = 10;
	/**
	 * Cell edge length in dp, converted to pixels into faceSize each time pages are built.
	 */
	public static final int FACE_GRID_SIZE_DP = 50;
	
	ViewPager viewPager;
	PagePoints pagePoints;
	/**
	 * Pixel edge of every cell, set before any adapter is created so getView can size new cells
	 * with it.
	 */
	private int faceSize;
	
	/**
	 * One GridView per page, in page order; the same list backs the pager adapter and is walked by
	 * updatePagePadding.
	 */
	private ArrayList<View> pageViews;
	private ArrayList<FaceGridAdapter> adapters;
	private Button sendButton;

	FaceSelectListener listener;
	
	private FaceSelectListener getListener() {
		return listener;
	}

	private void setListener(FaceSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_choose_face, group, false);
		viewPager = (ViewPager) view.findViewById(R.id.faces_pager);
		pagePoints = (PagePoints) view.findViewById(R.id.faces_points);
		sendButton = (Button) view.findViewById(R.id.faces_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the tap is dropped.
				if(getListener() != null) {
					getListener().onSendClick();
				}
			}
		});
        
		
		faceSize = DisplayUtils.dip2px(getActivity().getBaseContext(), FACE_GRID_SIZE_DP);
		int cnt = FaceManager.getInstance().getFaces().size();
		// Ceiling of cnt/20: 45 faces give 45/20 = 2 with remainder 5, so 3 pages; 40 give exactly
		// 2; 0 faces give 0 pages and an empty pager.
		int pageCnt;
		if(cnt%20==0) {
			pageCnt = cnt/20;
		} else {
			pageCnt = cnt/20 + 1;
		}
		pageViews = new ArrayList<View>();
		adapters = new ArrayList<ChooseFaceFragment.FaceGridAdapter>();
		
		for(int i=0; i<pageCnt; i++) {
			GridView gridView = new GridView(getActivity().getBaseContext());
			// getPageFaces(i) builds a new list of up to 20 faces for this page; the last page may
			// hold fewer.
			FaceGridAdapter adapter = new FaceGridAdapter(getActivity().getBaseContext(), getPageFaces(i));
			gridView.setAdapter(adapter);
			adapters.add(adapter);
			// All pages share this fragment as click listener; onItemClick tells pages apart
			// through the adapter of the clicked grid.
			gridView.setOnItemClickListener(this);
			gridView.setNumColumns(FACE_GRID_COL);
			gridView.setBackgroundColor(Color.TRANSPARENT);
			gridView.setCacheColorHint(Color.TRANSPARENT);
	        // A transparent selector hides the press highlight on cells.
	        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	        gridView.setHorizontalSpacing((0));  
	        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);  
	        gridView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        gridView.setGravity(Gravity.CENTER);
	        pageViews.add(gridView);
		}
		// Applies a height that setInputHeight stored earlier; until pageViews existed, that call
		// could only keep the value.
		updatePagePadding();
		ViewPagerAdapter faceAdapter = new ViewPagerAdapter(pageViews);
		
		// Dots and pager start on page 0 and stay in sync both ways: a dot click moves the pager,
		// and a page change moves the dot.
		pagePoints.setPageCount(pageCnt);
		pagePoints.setPageIndex(0);
		pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
			@Override
			public void onPointClick(int page) {
				viewPager.setCurrentItem(page);
			}
		});
        
        viewPager.setAdapter(faceAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float percentage, int dist) {
			}
			@Override
			public void onPageSelected(int index) {
				pagePoints.setPageIndex(index);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
        });
        
        return view;
	}
	
	/**
	 * Height of the input area in pixels; 0 or less means unknown, and no padding is applied.
	 */
	private int inputHeight = 0;
	
	/**
	 * Safe to call before onCreateView, since updatePagePadding returns early while pageViews is
	 * null.
	 */
	public final void setInputHeight(int height) {
		inputHeight = height;
		updatePagePadding();
	}
	
	private void updatePagePadding() {
		if(inputHeight<=0 || pageViews==null)
			return;
		
		for(int i=0; i<pageViews.size(); i++) {
			GridView gv = (GridView)pageViews.get(i);
			// The extra height over the faces area is halved, then halved again minus 1, so top,
			// bottom and the two row gaps share it; e.g. inputHeight 400 and a 300 px dimension
			// give (400-300)/2 = 50, then 50/2-1 = 24 px each, 96 px in all.
			int margin = (inputHeight - getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)) / 2;
			if(margin>0) {
				margin = margin/2-1;
			} else {
				margin = 0;
			}
			gv.setPadding(0, margin, 0, margin);
			gv.setVerticalSpacing(margin);
		}
		
	}

	
	/**
	 * Rebuilds every page, the dots and a new pager adapter from the current face list, with the
	 * same steps as onCreateView; it needs viewPager and pagePoints to be set already.
	 */
	private void buildPages() {
		faceSize = DisplayUtils.dip2px(getActivity().getBaseContext(), FACE_GRID_SIZE_DP);
		int cnt = FaceManager.getInstance().getFaces().size();
		int pageCnt;
		if(cnt%20==0) {
			pageCnt = cnt/20;
		} else {
			pageCnt = cnt/20 + 1;
		}
		pageViews = new ArrayList<View>();
		adapters = new ArrayList<ChooseFaceFragment.FaceGridAdapter>();
		
		for(int i=0; i<pageCnt; i++) {
			GridView gridView = new GridView(getActivity().getBaseContext());
			FaceGridAdapter adapter = new FaceGridAdapter(getActivity().getBaseContext(), getPageFaces(i));
			gridView.setAdapter(adapter);
			adapters.add(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setNumColumns(FACE_GRID_COL);
			gridView.setBackgroundColor(Color.TRANSPARENT);
			gridView.setCacheColorHint(Color.TRANSPARENT);
	        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	        gridView.setHorizontalSpacing((0));  
	        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);  
	        gridView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        gridView.setGravity(Gravity.CENTER);
	        pageViews.add(gridView);
		}
		updatePagePadding();
		ViewPagerAdapter faceAdapter = new ViewPagerAdapter(pageViews);
		
		pagePoints.setPageCount(pageCnt);
		pagePoints.setPageIndex(0);
		pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
			@Override
			public void onPointClick(int page) {
				viewPager.setCurrentItem(page);
			}
		});
        
        viewPager.setAdapter(faceAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float percentage, int dist) {
			}
			@Override
			public void onPageSelected(int index) {
				pagePoints.setPageIndex(index);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
        });
		
	}
	
	// 20 faces per page; the last grid cell is the delete button
	private static ArrayList<FaceManager.FaceEntry> getPageFaces(int page) {
		// Page p takes indices 20p to 20p+19, clipped to the list size; with 45 faces, page 2 gets
		// indices 40 to 44.
		ArrayList<FaceManager.FaceEntry> faces = new ArrayList<FaceManager.FaceEntry>();
		for(int i=page*20; i<FaceManager.getInstance().getFaces().size() && i < (page+1)*20; i++) {
			faces.add(FaceManager.getInstance().getFaces().get(i));
		}
		return faces;
	}

	/**
	 * Serves the prebuilt page views: instantiateItem adds the stored view and returns it as the
	 * page key, and isViewFromObject matches keys by identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter{    

		//界面列表   
		private List<View> views;  

		public ViewPagerAdapter (ArrayList<View> views){  
			this.views = views;     
		}  

		@Override   
		public int getCount() {              
			return views.size();  
		}  

		@Override   
		public boolean isViewFromObject(View view, Object object) {        
			return (view == object);       
		}       

		@Override   
		public int getItemPosition(Object object) {                 
			return super.getItemPosition(object);    
		}

		@Override   
		public void destroyItem(ViewGroup container, int position, Object object) {      
			// Only detaches the view; it stays in the list and is added again when the page comes
			// back.
			container.removeView(views.get(position));                 
		}

		@Override   
		public Object instantiateItem(ViewGroup container, int position) {           			
			container.addView(views.get(position));   
			return views.get(position);              
		}   
	}

	/**
	 * Host callbacks, invoked only while a listener is set.
	 */
	public interface FaceSelectListener {
		public void onFaceSelected(FaceManager.FaceEntry face);
		public void onFaceDeleteClick();
		public void onSendClick();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listener!=null) {
			// Cell 20 is the delete cell on every page because each grid reports 21 cells; blank
			// cells between a short page's last face and cell 20 fail both checks and are ignored.
			if(position==20) {
				listener.onFaceDeleteClick();
			} else if(position < ((FaceGridAdapter)parent.getAdapter()).faces.size()){
				listener.onFaceSelected((FaceManager.FaceEntry)parent.getAdapter().getItem(position));
			}
		}
	}

	/**
	 * Shows a fixed 21 cells per page: faces first, blank cells after them, and the delete icon in
	 * the last cell.
	 */
	public final class FaceGridAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<FaceManager.FaceEntry> faces;
		public FaceGridAdapter(Context context, ArrayList<FaceManager.FaceEntry> faces) {
			this.context = context;
			this.faces = faces;
		}

		@Override
		public final int getCount() {
			// 20 face slots plus the delete cell, even when the page has fewer faces.
			return 21;
		}

		@Override
		public final Object getItem(int position) {
			// Blank cells and the delete cell have no item and return null.
			if(position<faces.size()) {
				return faces.get(position);
			} else {
				return null;
			}
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled cell keeps its size and padding, so only its image is reset below.
			if (convertView == null) { 
				imageView = new ImageView(getActivity().getBaseContext()); 
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				int p = DisplayUtils.dip2px(getActivity().getBaseContext(), FACE_GRID_PADDING);
				imageView.setPadding(p,p,p,p);
				imageView.setLayoutParams(new  GridView.LayoutParams(faceSize,faceSize)); 
			} else {
				imageView = (ImageView) convertView; 
			}
			if(position<faces.size()) {
				imageView.setImageBitmap(FaceManager.getInstance().loadFaceBitmap(faces.get(position)));
			} else if(position == getCount()-1) {
				imageView.setImageResource(R.drawable.chat_face_delete_no);
			} else {
				// Clears the image so that a recycled cell which showed a face appears empty.
				imageView.setImageDrawable(null);
			}
			return imageView;
		}

	}
}
