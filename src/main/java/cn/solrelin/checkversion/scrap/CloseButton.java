/*
 * A round close button drawn entirely in code, with a fixed size of BTN_LENGTH density-independent
 * pixels. The constructor works out the pixel size, onMeasure forces it, and onDraw paints a
 * filled circle with an outline and a white cross. onTouchEvent tracks whether the finger is
 * pressing inside the button and redraws, so the fill turns lighter while pressed.
 */
package cn.solrelin.checkversion.scrap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.widget.Button;

public class CloseButton extends Button
{
    /**
     * Static, so every CloseButton shares one pixel size, rewritten by each constructor from that
     * context's density; with density 2 it is 30 * 2 = 60.
     */
    private static int MEASURE_LENGTH;
    private boolean bClick;
    private Paint paint;
    private float fDensity;

    final public static int BTN_LENGTH = 30;
    
   
    public CloseButton(Context context) {
        super(context);
        fDensity = context.getResources().getDisplayMetrics().density;
        MEASURE_LENGTH   = (int)(BTN_LENGTH * fDensity);
        setBackgroundColor(Color.TRANSPARENT);
        paint = new Paint();
        bClick = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	
        // Ignores the parent's specs and always asks for exactly MEASURE_LENGTH by MEASURE_LENGTH
        // pixels, so layout params cannot resize the button.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MEASURE_LENGTH, MeasureSpec.EXACTLY), 
        		MeasureSpec.makeMeasureSpec(MEASURE_LENGTH, MeasureSpec.EXACTLY));
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The pressed fill 0x40000000 is a more transparent black than the idle fill 0xB4000000,
        // so a press makes the disc look lighter.
        if(bClick) {
            paint.setColor(0x40000000);
        } else {
            paint.setColor(0xB4000000);
        }
        
        paint.setStyle(Style.FILL);
        // Integer maths on the shared size: with 60 px the centre is (30, 30) and the radius
        // 60*2/5 = 24, leaving room for the stroke drawn next.
        canvas.drawCircle(MEASURE_LENGTH/2, MEASURE_LENGTH/2 , MEASURE_LENGTH*2/5 , paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2*fDensity);
        paint.setStyle(Style.STROKE);
        canvas.drawCircle(MEASURE_LENGTH/2, MEASURE_LENGTH/2 , MEASURE_LENGTH*2/5 , paint);
        
        paint.setColor(0xD2FFFFFF);
        paint.setStrokeWidth(3*fDensity);
        paint.setStyle(Style.FILL);
        // The two diagonals of the cross run from a third to two thirds of the size, e.g. 20 to 40
        // at 60 px.
        canvas.drawLine(MEASURE_LENGTH/3, MEASURE_LENGTH/3, MEASURE_LENGTH*2/3, MEASURE_LENGTH*2/3, paint);
        canvas.drawLine(MEASURE_LENGTH/3, MEASURE_LENGTH*2/3, MEASURE_LENGTH*2/3, MEASURE_LENGTH/3, paint);

       
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            
            bClick = true;
        }  else if (event.getAction() == MotionEvent.ACTION_UP) {
           
            bClick = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
           
            float fX, fY;
            fX = event.getX();
            fY = event.getY();
            // Bounds are strict, so a finger exactly on an edge at 0 or MEASURE_LENGTH counts as
            // outside and drops the pressed look.
            if(fX < MEASURE_LENGTH && fX > 0 && fY < MEASURE_LENGTH && fY > 0) {
            
                bClick = true;
            } else {
            
                bClick = false;
            }
        }
        // Redraws after every event so the fill follows bClick; the super call keeps the Button's
        // normal click handling.
        invalidate();
        return super.onTouchEvent(event);
        
    }
    
}
