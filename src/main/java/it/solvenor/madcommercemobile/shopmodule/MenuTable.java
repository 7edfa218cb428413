/*
 * Shows the expandable shop menu as a ListView inside this layout. The host Context must be a
 * ShopActivity. setupMenuTable must run first because it creates menuList and menuHandler, and
 * setSourceArray builds the adapter over a copy of the given rows. A tap on a brand node opens the
 * brand. A tap on a node with children inserts those children right after it or collapses them,
 * closing any expanded siblings first. A tap on a childless node asks syncManager for products, so
 * setSyncManager must have been called. String rows at the end of the list open fixed screens.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.solvenor.madcommercemobile.MadCommerceMobileAPIClient;
import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuTable extends LinearLayout {

	private Context context;
	private ListView menuList;
	private ListView staticMenu;
	private MadMenuListAdapter adapter;
	public  MadMenu menuHandler;
	private List<Object> sourceArray;
	private ShopActivity parentActivity;
	private ShopSynchro syncManager;
	
	public MenuTable(Context cntx) {
		super(cntx);
		context = cntx;
		// Casting here means inflating this view from any Context other than a ShopActivity throws
		// ClassCastException.
		parentActivity = (ShopActivity) context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.menu_table_layout, this);
	}
	
	public MenuTable(Context cntx, AttributeSet attrs) {
		super(cntx, attrs);
		context = cntx;
		parentActivity = (ShopActivity) context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.menu_table_layout, this);
	}
	
	public void setSyncManager(ShopSynchro sm) {
		syncManager = sm;
	}
	
	/**
	 * The click listener reads sourceArray and menuHandler lazily, so setSourceArray may follow
	 * this call, but it must happen before the first tap.
	 */
	public void setupMenuTable() {
		menuHandler = new MadMenu(context);
		
		menuList = (ListView) findViewById(R.id.menuTableListView);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				
				Object obEl = sourceArray.get(pos);
				if(obEl instanceof MenuNode) {
					MenuNode mEl = (MenuNode) obEl;
					if(mEl.isBrand) {
						Log.d("menu_debug", "Gender is: " + mEl.genderType);
						parentActivity.showBrandElement(mEl.nodeElement.pId, mEl.genderType);
					} else {
						updateSourceArrayFromRoot(mEl);
					}
				} else if(obEl instanceof String) {
					// The last getStaticSize() rows are treated as the static entries. Example: 10
					// rows with 3 static, so a tap on position 8 gives index 1.
					int staticIndex = pos - (sourceArray.size() - menuHandler.getStaticSize());
					switch(staticIndex) {
					case 0:
						parentActivity.showShortcutsView(false);
						break;
					case 1:
						// Goes to the dashboard when the blocking login succeeds. Otherwise it
						// opens the login screen with "pop_after" set.
						if(MadCommerceMobileAPIClient.synchronousLogin()) {
							Intent dIntent = new Intent(getContext(), DashboardActivity.class);
							getContext().startActivity(dIntent);
						} else {
							Intent lIntent = new Intent(getContext(), LoginActivity.class);
							lIntent.putExtra("pop_after", true);
							getContext().startActivity(lIntent);	
						}
						
						break;
					case 2:
						Intent lIntent = new Intent(getContext(), WebBasedActivity.class);
						lIntent.putExtra("page_url", MadCommerceMobileAPIClient.sharedClient().getAbsoluteUrl(McmApplication.context.getResources().getString(R.string.help_url)));
						getContext().startActivity(lIntent);
						break;
					}
					
					parentActivity.resetTopView();
				}
				 
			}
			
		});
	}
	
	public void reloadData() {
		menuList.invalidate();
		adapter.notifyDataSetChanged();
	}
	
	public void setSourceArray(List<Object> array) {
		sourceArray = new ArrayList<Object>(array);
		// The ArrayAdapter keeps this same list, so adapter.insert and adapter.remove also change
		// sourceArray. Later indexOf calls rely on that.
		adapter = new MadMenuListAdapter(context, R.layout.menu_cell_layout, sourceArray);
		menuList.setAdapter(adapter);
	}
	
	/**
	 * Gathers every visible descendant row of node, deepest first, and then the child itself.
	 * Brand children are taken whole, without checking whether they are shown. MenuNode children
	 * are only followed when they are currently in sourceArray.
	 */
	private List<Object> closeMenuRecursively(MenuNode node)  {
		List<Object> indexesToRemove = new ArrayList<Object>();
		
		List<Object> nArray = menuHandler.getMenuChildrenForRootNode(node);
		if(nArray.size() > 0 && nArray.get(0) instanceof BrandElement) {
			indexesToRemove.addAll(nArray);
		} else {
			if(nArray.size() > 0) {
				for(Object o : nArray) {
					if(sourceArray.contains(o)) {
						indexesToRemove.addAll(closeMenuRecursively((MenuNode)o));
						indexesToRemove.add(o);
					}
				}
			}
		}
		
		return indexesToRemove;
	}
	
	public void updateSourceArrayFromRoot(MenuNode root) {
		MenuNode sourceRoot = root;
		List<Object> menuChildren = menuHandler.getMenuChildrenForRootNode(sourceRoot);
		
		if(sourceArray != null && menuChildren.size() > 0 && root != null) {
			// If the first child is not in the list, the node is collapsed and gets expanded.
			// Otherwise it is open and gets collapsed.
			if(sourceArray.indexOf(menuChildren.get(0)) == -1) {
				
				//ADD NEW ENTRIES FROM THE SOURCE MENU, CLOSING THE OPEN SIBLINGS FIRST
				MenuNode parentNode = sourceRoot.parentElement;
				// For every other sibling whose first child is visible, the sibling's open subtree
				// is closed so only one branch stays expanded.
				if(parentNode != null) {
					for(Object child : parentNode.nodeChildren) {
						if(child instanceof MenuNode) {
							MenuNode mChild = (MenuNode) child;
							List<Object> cousins = menuHandler.getMenuChildrenForRootNode(mChild);
							if(child != sourceRoot && cousins.size() > 0 && sourceArray.indexOf(cousins.get(0)) != -1) {
								sourceArray.removeAll(closeMenuRecursively(mChild));
								List<Object> indexesToRemove = closeMenuRecursively(mChild);
								
								for(Object o : indexesToRemove) {
									adapter.remove(o);
								}								
							}
						}
					}
					
					//Scroll the menu list to the root element position
					Log.d("menu_debug", "root:" + sourceArray.indexOf(root) + " " + menuList.getFirstVisiblePosition() + " " + menuList.getLastVisiblePosition());
					// The list scrolls only when the root row is outside the visible range.
					if(sourceArray.indexOf(root) < menuList.getFirstVisiblePosition() || sourceArray.indexOf(root) > menuList.getLastVisiblePosition()) {
						menuList.smoothScrollToPosition(sourceArray.indexOf(root));
					}
					
					
				}
				
				List<Object> insList = new ArrayList<Object>(menuChildren);
				// Each child goes in right after root, so inserting in reverse restores the order.
				// Children A,B,C are inserted as C, then B, then A, which gives root,A,B,C.
				Collections.reverse(insList);
				for(Object toAdd : insList) {
					adapter.insert(toAdd, sourceArray.indexOf(root) + 1);
				}
			} else {
				
				//REMOVE ALL ENTRIES FROM THE ROOT POSITION BY CHECKING RECURSIVELY VISIBLE CHILDREN
				List<Object> indexesToRemove = closeMenuRecursively(root);
				
				for(Object o : indexesToRemove) {
					adapter.remove(o);
				}
				
			}
		} else if(sourceArray == null) {
			this.setSourceArray(menuChildren);
		} else if((menuChildren.size() == 0 || root == null) && root != null) {
			parentActivity.cleanUpFilters();
			parentActivity.cleanUpBrandFilters();
			
			if(root.nodeElement.ptLink.indexOf("show=all") != -1) {
				parentActivity.showAll = true;
				String link = root.nodeElement.ptLink;
				// The page id is parsed from the text after the last hyphen in the trimmed link.
				// The request then uses the stored page size, or PAGE_SIZE by default, with offset
				// 1.
				link = link.substring(0, link.indexOf("?") - 1);
				int pageId = Integer.parseInt(link.substring(link.lastIndexOf("-") + 1, link.length()));
				
				SharedPreferences prefs = parentActivity.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
				int limit = prefs.getInt("page_size", McmApplication.PAGE_SIZE);
				
				String params = "limit=" + limit + "&offset=1&show=all";
				syncManager.getProductsForPageWithParams(pageId, params, true, null);
			} else {
				parentActivity.showAll = false;
				syncManager.getProductsForPageWithParams(root.nodeElement.pId, null, true, null);
			}
		}
		
		reloadData();
	}
}
