/*
 * Shows a shared, static list of input types as swipeable pages of icon grids and reports which
 * one the user taps. setInputTypes must run before onCreateView, because the pages are built only
 * when the list is non-null. Each page gets its own GridView and InputTypeGridAdapter over an
 * eight-item slice from getPageItems. ViewPagerAdapter hosts these prebuilt grids, and PagePoints
 * dots stay in step with the pager in both directions. Every grid shares this fragment as its
 * item-click listener, which passes the tapped InputType to listener when one is set.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class MoreInputTypeFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Each page holds GRID_ROW * GRID_COL = 8 items.
	 */
	private static final int GRID_ROW = 2;
	private static final int GRID_COL = 4;
	/**
	 * Converted to pixels into itemHeightPx whenever the pages are built.
	 */
	private static final int GRID_SIZE_DP = 80;
	
	ViewPager pager;
	PagePoints pagePoints;
	
	OnInputTypeSelectedListener listener;
	int currentPage = 0;
	
	private int itemHeightPx;
	private ArrayList<View> pageViews;
	private ArrayList<InputTypeGridAdapter> gridAdapters;
	
	/**
	 * Static, so every instance of this fragment sees the same list. getPageItems copies
	 * references into per-page lists at build time, so later changes to this list reach the screen
	 * only after the pages are built again.
	 */
	private static ArrayList<InputType> inputTypes;
	private static ArrayList<InputType> getInputTypes() {
		return inputTypes;
	}
	public static void setInputTypes(ArrayList<InputType> inputTypes) {
		MoreInputTypeFragment.inputTypes = inputTypes;
	}

	/**
	 * Grid cells draw only icon and label; description is carried along for the listener.
	 */
	public static final class InputType{
		Drawable icon;
		String label;
		public String description;
		private Drawable getIcon() {
			return icon;
		}
		private void setIcon(Drawable icon) {
			this.icon = icon;
		}
		private String getLabel() {
			return label;
		}
		private void setLabel(String label) {
			this.label = label;
		}
		private String getDescription() {
			return description;
		}
		private void setDescription(String description) {
			this.description = description;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every grid here uses an InputTypeGridAdapter, so the cast holds; the bound check stops a
		// tap past the page's last item from reaching the listener.
		if(listener != null && position < ((InputTypeGridAdapter)parent.getAdapter()).items.size())
			listener.onInputTypeSelected((InputType)(parent.getAdapter().getItem(position)));
	}
	
	public interface OnInputTypeSelectedListener {
		void onInputTypeSelected(InputType item);
	}
	
	private OnInputTypeSelectedListener getListener() {
		return listener;
	}
	private void setListener(OnInputTypeSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_more_input_type,container,false);

		pager = (ViewPager)view.findViewById(R.id.more_input_type_pager);
		pagePoints = (PagePoints)view.findViewById(R.id.more_input_type_points);
		
		if(inputTypes != null)
		{
			
			itemHeightPx = DisplayUtils.dip2px(getActivity().getBaseContext(), GRID_SIZE_DP);
			
			
			int pageNum = 0;
			
			// Ceiling division: 9 types gives 9 % 8 = 1, so 9 / 8 + 1 = 2 pages; 16 gives exactly
			// 2. An empty list gives 0 pages, which falls into the multi-page branch below.
			if(inputTypes.size() % (GRID_ROW*GRID_COL) == 0)
				pageNum = inputTypes.size()/(GRID_ROW*GRID_COL);
			else
				pageNum = inputTypes.size()/(GRID_ROW*GRID_COL) +1;
				
			
			pageViews = new ArrayList<View>();
			gridAdapters = new ArrayList<InputTypeGridAdapter>();
			
			for(int i = 0;i<pageNum;i++)
			{
				// Needs the fragment attached, since getActivity() supplies the context for every
				// page.
				GridView grid = new GridView(getActivity().getBaseContext());
				InputTypeGridAdapter adapter = new InputTypeGridAdapter(getActivity().getBaseContext(),getPageItems(i));
				grid.setAdapter(adapter);
				gridAdapters.add(adapter);
				// One shared listener for all pages; onItemClick tells pages apart through the
				// parent's adapter.
				grid.setOnItemClickListener(this);
				grid.setNumColumns(GRID_COL);
				grid.setHorizontalSpacing(0);
				grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				grid.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,GridView.LayoutParams.WRAP_CONTENT));
				grid.setGravity(Gravity.CENTER);
				pageViews.add(grid);
			}
			final ViewPagerAdapter adapter = new ViewPagerAdapter(pageViews);
			// A single page hides the dots with INVISIBLE, so the space they use is kept.
			if (pageNum == 1) {
				pagePoints.setVisibility(View.INVISIBLE);
			} else {
				pagePoints.setVisibility(View.VISIBLE);
				pagePoints.setPageCount(pageNum);
				pagePoints.setPageIndex(0);
				// Tapping a dot moves the pager, and the page-change listener below moves the dot,
				// keeping both in step.
				pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
					@Override
					public void onPointClick(int index) {
						pager.setCurrentItem(index);
					}
				});
			}
			pager.setAdapter(adapter);
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					pagePoints.setPageIndex(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
		return view;
	}
	
	/**
	 * Repeats the page build from onCreateView on the existing pager and dots, so it can only run
	 * after onCreateView has assigned them. A null list leaves the current pages in place.
	 */
	private void rebuildPages()
	{
		int pageNum = 0;
		if(inputTypes != null)
		{
			
			itemHeightPx = DisplayUtils.dip2px(getActivity().getBaseContext(), GRID_SIZE_DP);
			
			
			if(inputTypes.size() % (GRID_ROW*GRID_COL) == 0)
				pageNum = inputTypes.size()/(GRID_ROW*GRID_COL);
			else
				pageNum = inputTypes.size()/(GRID_ROW*GRID_COL) +1;
				
			
			pageViews = new ArrayList<View>();
			gridAdapters = new ArrayList<InputTypeGridAdapter>();
			
			for(int i = 0;i<pageNum;i++)
			{
				GridView grid = new GridView(getActivity().getBaseContext());
				InputTypeGridAdapter adapter = new InputTypeGridAdapter(getActivity().getBaseContext(),getPageItems(i));
				grid.setAdapter(adapter);
				gridAdapters.add(adapter);
				grid.setOnItemClickListener(this);
				grid.setNumColumns(GRID_COL);
				grid.setHorizontalSpacing(0);
				grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				grid.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,GridView.LayoutParams.WRAP_CONTENT));
				grid.setGravity(Gravity.CENTER);
				pageViews.add(grid);
			}
			final ViewPagerAdapter adapter = new ViewPagerAdapter(pageViews);
			if (pageNum == 1) {
				pagePoints.setVisibility(View.INVISIBLE);
			} else {
				pagePoints.setVisibility(View.VISIBLE);
				pagePoints.setPageCount(pageNum);
				pagePoints.setPageIndex(0);
				pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
					@Override
					public void onPointClick(int index) {
						pager.setCurrentItem(index);
					}
				});
			}
			pager.setAdapter(adapter);
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					pagePoints.setPageIndex(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}
	 
	
    /**
     * Pages are prebuilt views, so instantiateItem adds the stored view and returns that same view
     * as the page key, and isViewFromObject compares by identity. getItemPosition keeps
     * PagerAdapter's default, so pages are replaced by setting a new adapter rather than by
     * notifying this one.
     */
    public class ViewPagerAdapter extends PagerAdapter {  
        
        private List<View> views;
        
        public ViewPagerAdapter (ArrayList<View> views){  
            this.views = views;  
        }  
          
        @Override    
        public void destroyItem(ViewGroup container, int position, Object object) {     
               container.removeView(views.get(position));     
        }    
      
        @Override  
        public int getCount() {  
            return views.size();  
        }  
  
        @Override    
        public Object instantiateItem(ViewGroup container, int position) {      
               container.addView(views.get(position));     
               return views.get(position);    
        }
  
        @Override    
        public boolean isViewFromObject(View view, Object object) {     
               return view == object;
        }
        
        @Override
        public int getItemPosition(Object object) {
        	return super.getItemPosition(object);
        }
        
    }
        
  
	/**
	 * Page p covers indices p*8 up to the smaller of (p+1)*8 and the list size; with 10 types,
	 * page 1 gets indices 8 and 9. Reads the static list directly, so it must be non-null.
	 */
	private static ArrayList<InputType> getPageItems(int page_no)
	{
		ArrayList<InputType> pageItems = new ArrayList<InputType>();
		for(int i = page_no*GRID_COL*GRID_ROW;i<inputTypes.size()&&i<(page_no+1)*GRID_COL*GRID_ROW;i++)
		{
			pageItems.add(inputTypes.get(i));
		}
		return pageItems;
	}
	
	/**
	 * Caches a cell's icon and label views in the cell's tag so recycled cells skip findViewById.
	 */
	public final class GridItemHolder{
		ImageView icon;
		TextView label;
	}
	
	public final class InputTypeGridAdapter extends BaseAdapter{
		
		private Context context;
		private ArrayList<InputType> items;
		LayoutInflater inflater;
		
		public InputTypeGridAdapter(Context context,ArrayList<InputType> items)
		{
			this.context = context;
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A cell is inflated and its holder attached only when there is no recycled view; a
			// recycled view already carries its holder in its tag.
			if(convertView == null)
			{
				convertView=inflater.inflate(R.layout.grid_list_input_type, null);
				GridItemHolder holder=new GridItemHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.image_action);                            
				holder.label = (TextView)convertView.findViewById(R.id.text_action);
				convertView.setTag(holder);
			}
			
			final InputType item = (InputType) getItem(position);
			final GridItemHolder holder=(GridItemHolder)convertView.getTag();
			
			holder.icon.setImageDrawable(item.icon);
			holder.label.setText(item.label);
			
			
			return convertView;
		}
		
	}

	/**
	 * Only stores the index; the pager's shown page is not changed here.
	 */
	private void setCurrentPage(int page) {
		currentPage = page;
	}
}
