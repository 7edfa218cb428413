/*
 * Adapts a mixed list of menu rows to cells in a ListView. Each row is a MenuNode, a BrandElement
 * or a String, and getView styles it by that type. MenuNode rows get a background from a base
 * color. getNodeGender chooses that base color by walking up the node's ancestors for a matching
 * page id or brand gender. The color is then lightened by getLevel, the node's depth in the tree.
 * Brand rows and plain String rows use the bar background, lightened by a fixed level.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solvenor.madcommercemobile.CommonUtilities;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class MadMenuListAdapter extends ArrayAdapter<Object> {
	
	private LayoutInflater inflater;
	private int resId;
	private Context mContext;
	List<Object> insertContainer = new ArrayList<Object>();
	

	public MadMenuListAdapter(Context context, int textViewResourceId, List<Object> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
		inflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	/**
	 * A recycled cell keeps the padding, size and color of the row it last showed. Every branch
	 * therefore sets all three again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = (RelativeLayout) inflater.inflate(resId, parent, false);
		}

		Object mEl = getItem(position);
		AutofitTextView titleView = (AutofitTextView) convertView.findViewById(R.id.SizeCellTextLabel);
		Typeface font = CommonUtilities.noveFont;
		titleView.setTypeface(font);
		
		if(mEl instanceof MenuNode) {
			MenuNode menEl = (MenuNode) mEl;
			// Depth counts ancestors, so a child of a top-level node has level 1 and gets num 0,
			// which is the unshifted base color. A node without a parent gets num -1, which lowers
			// each channel by 19.
			setLevelColor(convertView, getLevel(menEl) - 1, menEl);
			indentTextLabel(titleView, 0);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleView.setText(menEl.nodeElement.pTitle);
		} else if(mEl instanceof BrandElement) {
			BrandElement bEl = (BrandElement) mEl;
			titleView.setText(bEl.bName);
			// Brand rows sit one indentation level in, with the bar background lightened by one
			// step and a smaller 16sp font.
			setLevelColor(convertView, 1);
			indentTextLabel(titleView, 1);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			// Any item that is not a MenuNode or a BrandElement must be a String, or this cast
			// throws ClassCastException.
			String sEl = (String) mEl;
			indentTextLabel(titleView, 0);
			titleView.setText(sEl);
			setLevelColor(convertView, 0);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		return convertView;
	}
	
	
	public void clearInsertions() {
		insertContainer.clear();
	}
	
	@Override
	public void insert(Object object, int index) {
		super.insert(object, index);
	}
	
	/**
	 * Returns the number of parentElement links up to the root: 0 for a root, 2 for a grandchild.
	 */
	private int getLevel(MenuNode node) {
		MenuNode sk = node;
		int level = 0;
		
		while(sk.parentElement != null) {
			sk = sk.parentElement;
			level++;
		}
		
		return level;
	}
	
	private void indentTextLabel(TextView tv, int num) {
		tv.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.cellIndentationLevel)*num, 0, 0, 0);
	}
	
	/**
	 * Adds num*25 to each channel of the bar background and caps each at 230. For example, a
	 * channel of 100 with num 1 becomes 125, and 220 becomes 230.
	 */
	private void setLevelColor(View v, int num) {
		int baseColor = getContext().getResources().getColor(R.color.bar_background);
		
		int r = Color.red(baseColor) + num * 25;
		if(r > 230) r = 230;
		int g = Color.green(baseColor) + num * 25;
		if(g > 230) g = 230;
		int b = Color.blue(baseColor) + num * 25;
		if(b > 230) b = 230;
		
		int levelColor = Color.rgb(r, g, b);
		
		v.setBackgroundColor(levelColor);
	}
	
	/**
	 * Same lightening as the two-argument version, but the step is 19 and the base color comes
	 * from the node's section code. An unmatched code 0 falls back to the bar background. Example:
	 * a channel of 200 with num 2 becomes 238, which is capped to 230.
	 */
	private void setLevelColor(View v, int num, MenuNode rootNode) {
		int baseColor;
		
		int gender = getNodeGender(rootNode);
		if(gender == 1) {
			baseColor = getContext().getResources().getColor(R.color.woman_base_color);
		} else if(gender == 2) {
			baseColor = getContext().getResources().getColor(R.color.man_base_color);
		} else if(gender == 3) {
			baseColor = getContext().getResources().getColor(R.color.jedi_base_color);
		} else if(gender == 4) {
			baseColor = getContext().getResources().getColor(R.color.new_collection_base_color);
		} else if(gender == 5) {
			baseColor = getContext().getResources().getColor(R.color.sales_base_color);
		} else if(gender == 6) {
			baseColor = getContext().getResources().getColor(R.color.brands_base_color);
		} else {
			baseColor = getContext().getResources().getColor(R.color.bar_background);
		}
		
		int r = Color.red(baseColor) + num * 19;
		if(r > 230) r = 230;
		int g = Color.green(baseColor) + num * 19;
		if(g > 230) g = 230;
		int b = Color.blue(baseColor) + num * 19;
		if(b > 230) b = 230;
		
		int levelColor = Color.rgb(r, g, b);
		
		v.setBackgroundColor(levelColor);
	}
	
	// Walks up the ancestors (root excluded) looking for a known section page; 0 when none matches
	private int getNodeGender(MenuNode rootNode) {
		MenuNode sk = rootNode;
		
		while(sk.parentElement != null) {
			// Tests run in this order for each node before moving to its parent, so the nearest
			// ancestor that matches decides the code. Within one node, codes 1 to 6 are tried in
			// that order.
			if(sk.nodeElement.pId == 13 || sk.nodeElement.pId == 15 || (sk.isBrand && sk.genderType == MenuNode.MENU_NODE_GENDER_FEMALE)) {
				return 1;
			}
			if(sk.nodeElement.pId == 14 || sk.nodeElement.pId == 16 || (sk.isBrand && sk.genderType == MenuNode.MENU_NODE_GENDER_MALE)) {
				return 2;
			}
			if(sk.nodeElement.pId == 316 || sk.nodeElement.pId == 736 || (sk.isBrand && sk.genderType == MenuNode.MENU_NODE_GENDER_JEDI)) {
				return 3;
			}
			if(sk.nodeElement.pId == 11) {
				return 4;
			}
			if(sk.nodeElement.pId == 12) {
				return 5;
			}
			if(sk.nodeElement.pId == -2) {
				return 6;
			}
			sk = sk.parentElement;
		}
		
		return 0;
	}
}
