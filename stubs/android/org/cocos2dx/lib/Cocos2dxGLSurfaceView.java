// Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView with no renderer, since the
// native game that would draw into it is not here.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Unlike the engine's view, this one passes no touches to native code.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
