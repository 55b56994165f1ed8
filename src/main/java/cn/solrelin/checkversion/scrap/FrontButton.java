/*
 * A plain view that acts as a touch highlight: it is transparent at rest and tinted while a finger
 * is down inside it. onLayout caches the current size, and onTouchEvent compares move positions
 * against that size to switch the tint on or off.
 */
package cn.solrelin.checkversion.scrap;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public class FrontButton extends View
{   
    // view size, used to check whether a move stays inside
    private int MEASURE_HEIGHT;
    private int MEASURE_WIDTH;  
    
    public FrontButton(Context context) {
        super(context);
        // 0xFFFFFF has an alpha of zero, so the view starts fully transparent.
        setBackgroundColor(0xFFFFFF);
    }
    
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Caches the laid-out size here because onTouchEvent needs it for the inside test; before
        // the first layout both values are 0 and any move counts as outside.
        MEASURE_HEIGHT = getHeight();
        MEASURE_WIDTH = getWidth();
        super.onLayout(changed, left, top, right, bottom);
        
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            
            // setBackgroundColor triggers its own redraw, so unlike CloseButton this class needs
            // no invalidate call.
            setBackgroundColor(0x60FCDE7E);
        }  else if (event.getAction() == MotionEvent.ACTION_UP) {
           
            setBackgroundColor(Color.TRANSPARENT);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
           
            float fX, fY;
            fX = event.getX();
            fY = event.getY();
            if(fX < MEASURE_WIDTH && fX > 0 && fY < MEASURE_HEIGHT && fY > 0) {
            
                setBackgroundColor(0x60FCDE7E);
            } else {
            
                setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Whatever the tint, the result of View's own handling is returned, so clicks and
        // listeners behave as for any view.
        return super.onTouchEvent(event);
    }
    
}
