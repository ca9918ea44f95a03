/*
 * Builds each ViewPager page as a GridLayout filled with camera fragments. instantiateItem creates
 * an empty grid with a generated view id and attaches it to the pager. It then looks up the saved
 * layout for that position in MyApplication and hands it to setGrid, which adds one fragment per
 * cell with a transaction against the grid's id. Each fragment is tagged "page.cell" through
 * getFragmentTag, and destroyItem detaches the page and removes any fragments it finds by tag. The
 * page count is the saved view count plus one.
 */
package com.bravemex.qvpro.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

import org.json.JSONObject;

public class CustomPagerAdapter  extends PagerAdapter
{
    private FragmentManager m_fragmentManager;
    private Resources       m_resourses;

    private Context         mContext;

    /**
     * Resources is kept because setGrid reads the current orientation, and the orientation changes
     * the cell layout.
     */
    public CustomPagerAdapter(Context context, FragmentManager fm, Resources resources)
    {
        mContext            = context;
        m_fragmentManager   = fm;
        m_resourses         = resources;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        Log.i("log", "new grid requested " + position);

        // get the grid
        GridLayout grid =  getNewGrid();

        // add this grid to the collection
        collection.addView(grid);

        // detmine the conents of the grid or give it default
        JSONObject gridData = MyApplication.getApplication().getView(position);

        // A null lookup means the page has no saved layout, so it gets FourFeatured.
        if(gridData == null)
        {
            // this is a new grid so give it some default values
            grid = setGrid(MyApplication.ViewTypes.FourFeatured, false, position, grid );
        }
        else{
            try
            {
                // The stored "type" is an ordinal index into ViewTypes, so reordering that enum
                // changes which layout saved pages load. A missing or out-of-range value is
                // printed, and the grid stays attached with no cells.
                grid = setGrid( MyApplication.ViewTypes.values()[gridData.getInt("type")],  false, position, grid);
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }

        Log.i("log", "returning new grid " + position);
        return grid;
    }


    /**
     * For example, page 2 cell 3 gives the tag "2.3".
     */
    public static String getFragmentTag(int gridID, int cellID)
    {
        return gridID + "." + cellID;
    }

    private GridLayout getNewGrid()
    {
        GridLayout grid =  new GridLayout(mContext);
        // Fragment transactions use this id as their container, so each page needs its own.
        grid.setId(View.generateViewId());

        return grid;
    }

    private GridLayout setGrid(MyApplication.ViewTypes type, boolean force, int viewID, GridLayout grid)
    {
        // w is the number of columns per row. The cursor wraps to the next row when c reaches w.
        int w = 0;

        // fw and fh are the column and row span of the first cell, and they stay 1 for the uniform
        // layouts.
        int fw = 1;
        int fh = 1;

        int currentview = 0;
        Random r = new Random();

        int c = 0; // grid colum head
        int r1= 0; // grid row head
        // v is the number of cells, and so the number of fragments, the layout gets.
        int v = 0; // view count

        int orientation = m_resourses.getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, counts as landscape.
        boolean isLandscape  = (orientation == Configuration.ORIENTATION_PORTRAIT) == false;
        try
        {
            switch (type)
            {
                case One:
                {
                    v=1;
                    w=1;
                } break;
                case TwoByTwo:
                {
                    v=4;
                    w=2;
                }break;
                case ThreeByThree:
                {
                    v=9;
                    w=3;
                }break;
                case FourByFour:
                {
                    v=16;
                    w=4;
                }break;

                // The 12 cells are 4 wide by 3 rows in landscape and 3 wide by 4 rows in portrait.
                case ThreeByFour:
                {
                    v=12;
                    if (isLandscape)
                    {
                        w=4;
                    }
                    else
                    {
                        w=3;
                    }
                } break;

                // The featured cell spans 2 columns by 3 rows in landscape, which leaves column 2
                // for the three small cells. In portrait it spans 3 columns by 2 rows, which
                // leaves row 2 for them.
                case FourFeatured: // 3(4) <-> 4(3)
                {
                    v=4;
                    if(isLandscape)
                    {
                        w=3;
                        fw = 2;
                        fh = 3;
                    }
                    else
                    {
                        w=3;
                        fw = 3;
                        fh = 2;
                    }
                } break;
                // The featured cell is 2 by 2 at the top left, and cells 1 and 2 are pinned below
                // in column 2. Tracing the cursor: after cell 2 at (2,1) c becomes 3, so cell 3
                // wraps to (0,2), then cell 4 goes to (1,2) and cell 5 to (2,2).
                case SixFeatured:
                {
                    v=6;
                    w=3;
                    fw = 2;
                    fh = 2;
                } break;
            }
            // Each pass creates one fragment, positions it at (c, r1) and advances c. The wrap
            // check runs at the top of the next pass, so a cursor left at c == w first moves to
            // the next row.
            while (currentview < v)
            {
                if(c == w){r1++; c=0;}

                CameraViewFrag fragAddMe = CameraViewFrag.newInstance(viewID, currentview);

                // Only cell 0 gets the featured span. For uniform layouts fw and fh are 1, so it
                // is placed like any other cell.
                if(currentview == 0)
                {
                    fragAddMe.setGridPosition(c, r1, fh, fw);
                    Log.v("log", "f-width=" + fw + " f-height=" + fh);
                }
                else
                {
                    fragAddMe.setGridPosition(c, r1, 1,1);
                }


                // In featured layouts the plain cursor would put small cells inside the featured
                // span. Cells 1 to 3 are therefore moved to fixed slots, and the cursor is reset
                // there so later cells continue from the overridden position.
                if(type == MyApplication.ViewTypes.FourFeatured)
                {
                    if(isLandscape)
                    {
                        if(currentview == 1)
                        {
                            c=2;
                            r1=0;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                        else if(currentview == 2)
                        {
                            c=2;
                            r1=1;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                        else if(currentview == 3)
                        {
                            c=2;
                            r1=2;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                    }
                    else
                    {
                        // Portrait puts the small cells across row 2 at columns 0, 1 and 2, below
                        // the featured block in rows 0 and 1.
                        if(currentview==1)
                        {
                            c=0;
                            r1=2;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                        else if(currentview==2)
                        {
                            c=1;
                            r1=2;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                        else if(currentview==3)
                        {
                            c=2;
                            r1=2;
                            fragAddMe.setGridPosition(c, r1, 1,1);
                        }
                    }
                }//end oif type Four Featured

                else if(type == MyApplication.ViewTypes.SixFeatured)
                {
                    if(currentview == 1)
                    {
                        c=2;
                        r1=0;
                        fragAddMe.setGridPosition(c, r1, 1,1);
                    }
                    else if(currentview == 2)
                    {
                        c=2;
                        r1=1;
                        fragAddMe.setGridPosition(c, r1, 1,1);
                    }
                } //end oif type Six Featured

                Log.v("log", "c=" + c + " r=" + r1);
                // commitAllowingStateLoss lets the add go through even after the host's state was
                // saved. The add is only queued here and runs with the others in
                // executePendingTransactions below.
                m_fragmentManager.beginTransaction().add(grid.getId(), fragAddMe , getFragmentTag(viewID, currentview)).commitAllowingStateLoss();

                currentview ++;
                c++;

            } // end while currentview < n

        }
        catch (Exception err) // should not happen
        {
            // An exception ends the loop, so the grid keeps only the fragments committed before
            // the failure.
            err.printStackTrace();
            Log.v("log", "could not set grid");
            Log.v("log", String.valueOf(err.getMessage()));
        }

        // Runs the queued adds now, so the fragments are attached before the grid goes back to the
        // pager.
        m_fragmentManager.executePendingTransactions();

        // set the background for debuging
        CameraControl.getInstance();
        grid.setBackgroundColor(0X0000ff00 );

        return grid;
    }

    @Override
    public void destroyItem (ViewGroup collection, int position, Object view)
    {

        // The page is detached first. The loop below still reads children from the detached group.
        collection.removeView((View) view);

        for (int i = 0; i  < ((ViewGroup) view).getChildCount(); i ++)
        {
            View  aCell = ((ViewGroup)view).getChildAt(i);
            // Each child view's tag is used as the fragment tag. Children with no matching
            // fragment are skipped.
            Fragment current = m_fragmentManager.findFragmentByTag((String) aCell.getTag());
            if(current != null)
                m_fragmentManager.beginTransaction().remove(current).commit();

        }

        // Runs the queued removals immediately.
        m_fragmentManager.executePendingTransactions();
    }


    @Override
    public int getCount()
    {
        // Adds one page beyond the views MyApplication holds.
        return MyApplication.getApplication().getViewCount() + 1;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        // Pages are the GridLayouts themselves, so identity comparison is enough.
        return arg0 == arg1;
    }

    /**
     * Every page gets an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position)
    {
        // generate the title for the view pager
        return "";

    }

}
