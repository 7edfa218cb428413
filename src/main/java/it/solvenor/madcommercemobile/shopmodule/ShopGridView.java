/*
 * Wraps the shop's GridView in a LinearLayout inflated from shop_grid_layout and holds the item
 * list it shows. Callers run setupGridView, then setSourceArray, and set rootActivity before the
 * user scrolls, taps or nears the end. The adapter calls lazyLoad near the end, which shows a
 * spinner and asks the activity for more items. New items come through updateSrc and appear after
 * reloadData.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

public class ShopGridView extends LinearLayout{

	/**
	 * The adapter reads isEnd and isLoading before requesting a page. This class only sets
	 * isLoading to true and never sets isEnd.
	 */
	public int currentPage=0;
	public Boolean isEnd = false;
	public Boolean isLoading = false;
	
	public ShopGridView(Context context) {
		super(context);
		this.context=context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shop_grid_layout, this);
	}
	
	public ShopGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context=context;
		LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shop_grid_layout, this);
	}
	
	public ShopActivity rootActivity;
	public GridView gridView;
	private ShopGridAdapter adapter;
	private List<ItemElement> sourceArray;
	private Context context;
	private int lastScrollY;
	
	/**
	 * Throws NullPointerException until setSourceArray has run, since sourceArray starts null.
	 */
	public int getCount(){
		return sourceArray.size();
	}
	
	public List<ItemElement> getSourceArray(){
		return sourceArray;
	}
	
	public void setupGridView(){
		
		gridView = (GridView)findViewById(R.id.shopGrid);
		//show or hide the search bar depending on the scroll direction
		AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
		    
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        switch (scrollState) {
		            // If flinging
		            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
		            	// The current offset is compared with the offset saved at the previous
		            	// state change: a fling whose offset has grown hides the search bar, and
		            	// any other fling shows it.
		            	Boolean scrollingDown = (lastScrollY<getGridScrollY());
		            	if(scrollingDown)
		            		rootActivity.hideSearchBar();
		            	 else	
		            		rootActivity.showSearchBar();
		              break;
		            }
		         }
		         lastScrollY=getGridScrollY();
		      }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
		// PauseOnScrollListener pauses image loading while the grid scrolls or flings, and it
		// forwards each event to the listener above.
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true,true,listener));
		
		//setup on click listener
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("shop_grid","tap on item"+position);
				Intent itemIntent = new Intent(getContext(), ItemDetailActivity.class);
				// position indexes sourceArray directly because the adapter was built on this same
				// list object.
				itemIntent.putExtra("product_id", sourceArray.get(position).productId);
				rootActivity.startActivity(itemIntent);
			}
		});
	}
	
	/**
	 * Pixels the grid is scrolled: the rows above the first visible one, each a child's height
	 * plus the spacing, and what the first visible child sits above the grid's top. With the
	 * first row visible a top of -120 gives 120, and an empty grid gives 0.
	 */
	private int getGridScrollY() {
	    int firstPosition = gridView.getFirstVisiblePosition();
	    int scrollY=0;
		View v = gridView.getChildAt(0);
	     if (v != null){
	    	scrollY = firstPosition / gridView.getNumColumns() * (v.getHeight() + gridView.getVerticalSpacing()) - v.getTop();
	     }              
	         return scrollY;
	}
	
	public void setSourceArray(List<ItemElement> sArray){
		// A null argument becomes an empty list. Each call builds a new adapter over the list
		// object that sourceArray keeps.
		sourceArray = (sArray==null?new ArrayList<ItemElement>():sArray);
		adapter = new ShopGridAdapter(context, R.layout.item_cell_layout, sourceArray);
		adapter.setGridView(this);
		gridView.setAdapter(adapter);
	}
	
	public void reloadData(){
		// Needed after updateSrc, which only appends. notifyDataSetChanged makes the grid rebind
		// to the new count.
		gridView.invalidate();
		adapter.notifyDataSetChanged();
	}
	
	public void lazyLoad(){
		//Show spinner
		isLoading = true;
		// The spinner is in the activity's layout, not this view's, so rootActivity must be set
		// first.
		ProgressBar pBar = (ProgressBar)rootActivity.findViewById(R.id.lazyActivity);
		pBar.setVisibility(ProgressBar.VISIBLE);
		pBar.bringToFront();
		//load the next page starting after the items already shown
		rootActivity.refreshProductsWithParams(sourceArray.size());
	}
	
	public void updateSrc(List<ItemElement> src){
		Log.d("lazy_debug","pre"+sourceArray.size());
		// This appends to the list the adapter holds, so the new items appear only once reloadData
		// is called.
		sourceArray.addAll(src);
		Log.d("lazy_debug","post"+sourceArray.size());
	}
}
