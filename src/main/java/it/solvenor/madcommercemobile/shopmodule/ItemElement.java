package it.solvenor.madcommercemobile.shopmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain product record, filled from the product list, product detail, featured, wishlist and
 * cart replies; it is never stored in the database. The lists start empty, since some parsers
 * only add to them.
 */
public class ItemElement
{
	public int productId;
	public int brandId;
	// Discount in percent, printed with %d.
	public int dis1;
	public int likes;
	public String productName;
	public String brandName;
	public String abstractText;
	public String text;
	public String pers1, pers2, pers3;
	public String shareUrl;
	
	public double finalPrice;
	public double finalWVat;
	public double price;
	public double priceWVat;
	public double vat;
	
	public List<String> availSizes = new ArrayList<String>();
	public List<String> imgArray = new ArrayList<String>();
	public List<String> extensions = new ArrayList<String>();
	// Kept an ArrayList: the gallery passes it on as a string array list extra.
	public ArrayList<String> zoomImagesArray = new ArrayList<String>();
	// Same order as availSizes.
	public List<Integer> availSKUs = new ArrayList<Integer>();
	
	// Cart rows only
	public int skuId;
	public int cartId;
	public int cartRowId;
	public int productQty;
	public String productSize;
	
	public ItemElement() {}
}
