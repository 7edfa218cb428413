/*
 * Builds a tree of MenuNode objects from a flat list of PageElement records linked by parentId,
 * rooted at the page whose pId equals the "menu_root" preference. Callers set the public
 * sourceArray and brandsArray before calling buildTree, which attaches pages recursively, adds a
 * "Brands" node holding one node per brand with gender sub-nodes, and then appends the static menu
 * strings. The root's children therefore mix MenuNode objects and plain Strings, and getStaticSize
 * tells how many trailing Strings there are. getMenuChildrenForRoot filters the flat list directly
 * and does not use the tree.
 */
package it.solvenor.madcommercemobile.shopmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.solvenor.madcommercemobile.McmApplication;
import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

public class MadMenu
{
    private MenuNode root;
    public List<PageElement>    sourceArray;
    public List<Object>         brandsArray;

    private int                 root_id;

    /**
     * A node whose pId equals this gets brandsArray returned by getMenuChildrenForRootNode instead
     * of its own children.
     */
    private static final int BRANDS_NODE                = -20;

    //STATIC MENU
    private static final String [] lisStaticMenu = {McmApplication.context.getResources().getString(R.string.shop),McmApplication.context.getResources().getString(R.string.dashboard),McmApplication.context.getResources().getString(R.string.help)};

    public MadMenu(Context ctx)
    {
        SharedPreferences mPrefs = ctx.getSharedPreferences("madcommercemobile", Context.MODE_PRIVATE);
        // Without a stored menu_root, root_id is 0.
        root_id = mPrefs.getInt("menu_root",0);
    }

    public List<PageElement> getMenuChildrenForRoot(int nodeId)
    {
        // 0 stands for the configured root, e.g. with menu_root 5 a call with 0 returns the pages
        // whose parentId is 5.
        if(nodeId==0) nodeId = root_id;
        List<PageElement> results = new ArrayList<PageElement>();

        for (PageElement currPage : sourceArray)
        {
            if (currPage.parentId == nodeId)
            {
                results.add(currPage);
            }
        }

        return results;
    }

    public List<Object> getMenuChildrenForRootNode(MenuNode node)
    {
        // A null node means the root, which only exists after buildTree has run.
        if(node == null) node = root;

        if(node.nodeElement.pId==BRANDS_NODE)
        {
            return brandsArray;
        }
        else
        {
            return node.nodeChildren;
        }
    }

    /**
     * Runs last in buildTree, so the root's children end with the pages, then Brands, then these
     * strings.
     */
    private void appendStaticComponent(){
        List<Object> objLisStatic = new ArrayList<Object>();
        for(String s : lisStaticMenu)
        {
            objLisStatic.add(s);
        }

        this.root.nodeChildren.addAll(objLisStatic);
    }

    public void buildTree()
    {
        // With no source pages the tree is not built and root stays unset.
        if (sourceArray == null || sourceArray.size() == 0) return;

        // The first page whose pId matches root_id becomes the root; later matches are ignored.
        for (PageElement rootPage : sourceArray)//find root component
        {
            if (rootPage.pId == root_id)
            {
                root = new MenuNode();
                root.nodeElement = rootPage;
                root.parentElement = null;
                break;
            }
        }

        buildTreeFromParent(root);

        // This is the same list buildTreeFromParent stored on the root, so adding brandsNode to it
        // changes the root's children directly.
        List<Object> childrens = root.nodeChildren;
        MenuNode brandsNode = new MenuNode();
        brandsNode.nodeElement = new PageElement();
        brandsNode.parentElement = this.root;
        brandsNode.nodeElement.pTitle = "Brands";
        brandsNode.nodeElement.pId = -2;

        List<Object> brandNodes = new ArrayList<Object>();
        for(Object bObject : brandsArray)
        {
            BrandElement brand = (BrandElement)bObject;

            // Brands with none of the three flags get no node at all.
            if(!brand.hasMen && !brand.hasWoman && !brand.hasJedi) continue;

            MenuNode bNode = new MenuNode();
            bNode.nodeElement = new PageElement();
            bNode.nodeElement.pTitle = brand.bName;
            bNode.nodeElement.pId = brand.bId;
            bNode.parentElement = brandsNode;

            bNode.nodeChildren = new ArrayList<Object>();

            // Sub-nodes are added in the order woman, man, Home & Design; each keeps the brand id
            // as pId, so genderType is what tells them apart.
            if(brand.hasWoman)
            {
                MenuNode fNode = new MenuNode();
                fNode.nodeElement = new PageElement();
                fNode.nodeElement.pTitle = McmApplication.context.getResources().getString(R.string.woman);
                fNode.nodeElement.pId = brand.bId;
                fNode.parentElement = bNode;
                fNode.isBrand = true;
                fNode.genderType = MenuNode.MENU_NODE_GENDER_FEMALE;
                bNode.nodeChildren.add(fNode);
            }

            if(brand.hasMen)
            {
                MenuNode mNode = new MenuNode();
                mNode.nodeElement = new PageElement();
                mNode.nodeElement.pTitle = McmApplication.context.getResources().getString(R.string.man);
                mNode.nodeElement.pId = brand.bId;
                mNode.parentElement = bNode;
                mNode.isBrand = true;
                mNode.genderType = MenuNode.MENU_NODE_GENDER_MALE;
                bNode.nodeChildren.add(mNode);
            }

            if(brand.hasJedi)
            {
                MenuNode jNone = new MenuNode();
                jNone.nodeElement = new PageElement();
                jNone.nodeElement.pTitle = "Home & Design";
                jNone.nodeElement.pId = brand.bId;
                jNone.parentElement = bNode;
                jNone.isBrand = true;
                jNone.genderType = MenuNode.MENU_NODE_GENDER_JEDI;
                bNode.nodeChildren.add(jNone);
            }

            brandNodes.add(bNode);
        }

        brandsNode.nodeChildren = brandNodes;
        childrens.add(brandsNode);

        this.root.nodeChildren = childrens;

        Log.d("mad_menu","tree built");
        appendStaticComponent();
    }

    public int getStaticSize(){
        return lisStaticMenu.length;
    }

    /**
     * Depth-first: for each page whose parentId equals this node's pId, a child is created and its
     * own children are built before the next sibling, scanning the whole list at every node; e.g.
     * pages 7 and 9 with parentId 5 under root 5 become its children, in list order.
     */
    private void buildTreeFromParent(MenuNode parentNode)
    {
        List<Object> childrenArray = new ArrayList<Object>();

        for (PageElement currentPage : sourceArray)
        {
            if (currentPage.parentId == parentNode.nodeElement.pId)
            {
                MenuNode newNode = new MenuNode();
                newNode.nodeElement = currentPage;
                newNode.parentElement = parentNode;

                childrenArray.add(newNode);

                buildTreeFromParent(newNode);
            }
        }

        parentNode.nodeChildren = childrenArray;
    }
}
